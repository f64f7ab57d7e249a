/*
 * Identifies a fragment by a tag plus a detail string; closeDrawerLayout defaults to false.
 */
package pl.rennero.mspeed.interfaces;

public interface FragmentTag {
    String getFragmentTag();
    String getFragmentDetail();
    default boolean closeDrawerLayout() { return false; }
}
