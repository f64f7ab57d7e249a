/*
 * Contract for an activity that tracks a current fragment and a back fragment, looks fragments up
 * by tag and optional detail, and can block back navigation.
 */
package pl.rennero.mspeed.interfaces;

import androidx.fragment.app.Fragment;

public interface BackStackNavigator {
    void setCurrentFragment(Fragment f);
    Fragment getCurrentFragment();
    void setBackFragment(Fragment f);
    /**
     * The default returns null, so callers such as ErrorFragment treat the back fragment as
     * unresolved unless an implementer overrides this method.
     */
    default Fragment getBackFragment() {
        return null;
    };
    void setBackFragment(String id);
    void activateBackFragment();
    void clear();
    Fragment getFragment(String tag);
    Fragment getFragment(String tag, String fragmentDetail);
    void setBackStackBlocked(boolean blocked);
}
