/*
 * Shows the app's main desktop: a centred Flexbox grid of items read from a database cursor picked
 * by the current request and request type, beside a side drawer whose header and menu are bound
 * from a navigation configuration. configuration(JSONObject) sets the request, the previous
 * request and the alias before the view is built. onCreateView then binds the toolbar title, the
 * grid and the drawer, and onStart registers a broadcast receiver that onStop unregisters. Grid
 * clicks store a tag through DataProvider and go on to DataUtils. Drawer menu clicks close the
 * drawer and run their action after a delay, and any failure there is shown through an error
 * fragment pushed on the back stack.
 */
package pl.rennero.mspeed.desktop;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataClickListener;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * DesktopFragment the main view of application.
 * Users can start other application view traversing menu items
 */
@SuppressWarnings("squid:S1192")
public class DesktopFragment extends Fragment implements FragmentTag, FragemntDataProvider, OnTaskCompleted,
                                                         DesktopRecyclerViewAdapter.ItemListener, DataClickListener {
	/**
	 * Returned by getFragmentTag, so the host can find this fragment by tag.
	 */
	public static final String FRAGMENT_TAG = "DESKTOP_FRAGMENT"; //$NON-NLS-1$

	/**
	 * Set by newInstance, or filled from the activity in onCreate when the fragment is recreated
	 * without it. It is cast to BackStackNavigator and DataProvider, so the host must implement
	 * both.
	 */
	private Context mContext = null;
	/**
	 * When empty, getFragmentDetail and fragmentData report "DesktopTab" instead. It is set from
	 * "alias" in configuration and cleared by activateBackFragment.
	 */
	private String FRAGMENT_DETAIL = ""; //$NON-NLS-1$
	private RecyclerView mDesktopRecyclerView;
	/**
	 * A new receiver is created and registered in every onStart and unregistered in onStop.
	 */
	private desktopBroadcastReceiver receiver = null;

	/**
	 * mRequest and mRequestType pick the rows that desktopConfiguration returns. mPreviousRequest
	 * is the request replayed once by activateBackFragment, and INTEGER_EMPTY means none.
	 */
	private int mRequest;
	private int mRequestType;
	private int mPreviousRequest;
	/**
	 * Public flag set from outside. onResume clears it and rebuilds the grid once.
	 */
	public boolean mRefreshDesktop = false;
	/**
	 * publishError does nothing while this is empty.
	 */
	private String mLastError = ""; //$NON-NLS-1$

	/**
	 * Read from the activity on the first onCreateView, then handed back on every later one, so
	 * recreating the view restores the same back target.
	 */
	private Fragment mBackFragment = null;


	/**
	 * Defaults to an empty request of the desktop configuration type; configuration can override
	 * both before the view is built.
	 */
	public static DesktopFragment newInstance(Context context) {
		DesktopFragment fragment = new DesktopFragment();
		fragment.mContext = context;
		fragment.mRequest = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
		fragment.mRequestType = context.getResources().getInteger(R.integer.DESKTOP_CONFIGURATION_TYPE);
		return fragment;
	}

	/**
	 * Reuses an error fragment already known under "ERROR_FRAGMENT" or creates one, points its
	 * back tag here, and puts it on the back stack so Back returns to the desktop.
	 */
	public void publishError() {
        if (mLastError.isEmpty()) {
            return;
        }

        Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("ERROR_FRAGMENT");

        if (fragment == null) {
            fragment = ErrorFragment.newInstance(this.mContext, mLastError, "");
        }
        
        ErrorFragment ef = (ErrorFragment) fragment;
        ef.backTag = FRAGMENT_TAG;
        ef.mError = mLastError;
        
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        
        fragmentTransaction.replace(R.id.containerFrameLayout, fragment, "ERROR_FRAGMENT");
        fragmentTransaction.addToBackStack("ERROR_FRAGMENT");
        fragmentTransaction.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After system recreation newInstance is not run, so the activity is the only context
		// available.
		if (mContext == null) mContext = getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_desktop, container, false);
		
		if (this.mContext != null) {
			((BackStackNavigator) mContext).setCurrentFragment(this);
		}

		
		if (Build.VERSION.SDK_INT < 21) {
		    rootView.findViewById(R.id.desktopToolbarShadow).setVisibility(View.VISIBLE);
		}
		
		DrawerLayout layout = rootView.findViewById(R.id.desktopDrawerLayout);
		layout.setScrimColor(Color.TRANSPARENT);

		DictionaryTextProvider tp = new DictionaryTextProvider(mContext);
		int languageID = ((DataProvider)getActivity()).getCurrentLanguage();
		
		// Toolbar title is text entry 11 of the system dictionary in the activity's current
		// language.
		String header = tp.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), languageID, 11, null);
		TextView toolbarTitle = rootView.findViewById(R.id.desktopToolbarTitle);
		toolbarTitle.setText(header);
		
		Toolbar toolbar = rootView.findViewById(R.id.desktopToolbar);  
		// Looks the drawer up through getView at click time rather than holding the local layout
		// reference.
		toolbar.setNavigationOnClickListener(v -> ((DrawerLayout)getView().findViewById(R.id.desktopDrawerLayout)).openDrawer(Gravity.START));

		// The grid is built before the drawer; each step catches and logs its own failures.
		prepareDesktop(rootView);
		prepareNavigationView(rootView);

		if (mBackFragment == null) {
		    mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
		}
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRefreshDesktop) {
		    // Cleared before rebuilding, so one request causes exactly one refresh.
		    mRefreshDesktop = false;
            prepareDesktop(getView());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Tablets are locked to landscape, others to portrait; a host that is not a
			// DataProvider only logs the error.
			int orientation = ((DataProvider)this.mContext).getTablet() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			getActivity().setRequestedOrientation(orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resets the stored desktop circle tag each time the fragment starts, dropping any tag
		// stored by an earlier grid click.
		int tag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
		((DataProvider)this.mContext).setDesktopCircleTag(tag);

		try {
			if (this.mContext != null) {
				IntentFilter filter = new IntentFilter();
				// Listens for the app's package name as the action, and RECEIVER_NOT_EXPORTED
				// keeps other apps from delivering to it.
				filter.addAction(mContext.getPackageName());
				receiver = new desktopBroadcastReceiver(DesktopFragment.this);
				ContextCompat.registerReceiver(mContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			// Unregistering a receiver that was never registered throws, and that is only logged
			// here.
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public String getFragmentDetail() {
		if ("".equalsIgnoreCase(FRAGMENT_DETAIL)) {
			return "DesktopTab";
		} else {
			return FRAGMENT_DETAIL;
		}
	}

	/**
	 * Returns true only when an open start drawer was closed, so the caller can treat the back
	 * press as handled.
	 */
	@Override
	public boolean closeDrawerLayout() {
		
		DrawerLayout layout = getView().findViewById(R.id.desktopDrawerLayout);
		
		if (layout.isDrawerOpen(Gravity.START)) {
			layout.closeDrawer(Gravity.START);
			return true;
		} else {
	    	return false;
	    }
	}

	@Override
	public void onItemClick(DesktopDataModel data) {

		// An item carrying "Tag" stores it as the desktop circle tag before the click is
		// dispatched; the value must be an Integer for the cast.
		if (JSONUtils.has(data.getJsonObject(), "Tag")) {
			int t = (int) JSONUtils.get(data.getJsonObject(), "Tag");
			((DataProvider) mContext).setDesktopCircleTag(t);
		}

		View view = getView();

		// Skips dispatch once the fragment's view has been destroyed.
		if (view != null) {
			DataUtils.desktopCircleClick(mContext, view, data);
		}

	}



	public void activateBackFragment() {
		FRAGMENT_DETAIL = "";
	    int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
	    // Replays the previous request after clearing the navigator, then resets it so the replay
	    // happens only once.
	    if (mPreviousRequest != empty) {
        	((BackStackNavigator)mContext).clear();
        	DataUtils.perform(mContext, null, mPreviousRequest, empty);
            mPreviousRequest = empty;
	    }
	}

	/**
	 * The nested try blocks decide what survives a failure: a cursor error still binds the
	 * standard menu, a getData error skips both menus, and the outer block covers missing views.
	 */
	@SuppressWarnings("squid:S3776")
	void prepareNavigationView(View v) {
		Toolbar navigationToolbar;
		
		try {
			NavigationView navigationView = (NavigationView) v.findViewById(R.id.desktopNavigationView);
			navigationView.setItemIconTintList(null);			

			View headerView = navigationView.inflateHeaderView(R.layout.navigation_header);
			navigationToolbar = headerView.findViewById(R.id.navigationToolbar);
			navigationToolbar.setTitle(getActivity().getTitle());

			try {
				JSONObject configuration = ((DataProvider) mContext).getData();
				
				try (@SuppressWarnings("squid:S1874")
				Cursor cursor = DatabaseHelper.self(mContext).navigationViewConfiguration(this.mContext, configuration)) {
					// Only the first row is read: its Detail object is bound to the header toolbar
					// and its Items array to the drawer menu with this as listener.
					if (cursor.moveToFirst()) {
						String detail = cursor.getString(cursor.getColumnIndex("Detail"));
						JSONObject dj = new JSONObject(detail);
						BindUtils.bind(mContext, navigationToolbar, v, dj);

						String itemsJson = cursor.getString(cursor.getColumnIndex("Items"));
						JSONArray itemsJA = new JSONArray(itemsJson);
						
						Menu menu = navigationView.getMenu();
						BindUtils.bind(mContext, menu, this, itemsJA);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Menu menu = navigationView.getMenu();
				// The standard entries are added whether or not a configuration row was found.
				BindUtils.bindStandardMenu(mContext, menu, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Restores the activity title if binding left the header title empty.
			if (navigationToolbar.getTitle().toString().isEmpty()) {
    			navigationToolbar.setTitle(getActivity().getTitle());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("squid:S3776")
	public void prepareDesktop(View v) {
		// Called with getView(), which is null when no view exists yet.
		if (v == null) {
			return;
		} 
		
		try {
		    int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
			ArrayList<DesktopDataModel> items = new ArrayList<>();

			try (@SuppressWarnings("squid:S1874") Cursor cursor = DatabaseHelper.self(mContext).desktopConfiguration(mContext, mRequest, mRequestType)) {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
						    
                            int index = cursor.getColumnIndex("ItemLabel");
                            // Every row with these columns rebinds the same toolbar title and
                            // badge views, so the last such row sets them.
                            if (index > empty) {
                                String itemJson = cursor.getString(index);
                                JSONObject jo = new JSONObject(itemJson);
                                TextView itemTitle = v.findViewById(R.id.desktopToolbarTitle);
                                BindUtils.bind(mContext, itemTitle, v, jo);
                            }

                            index = cursor.getColumnIndex("DesktopBadge");
                            if (index > empty) {
                                String itemJson = cursor.getString(index);
                                JSONObject badgeJa = new JSONObject(itemJson);
                                FancyButton infoBadge = (FancyButton) v.findViewById(R.id.desktopInfoBadge);
                                BindUtils.bind(mContext, infoBadge, v, badgeJa);
                            }

							DesktopDataModel model = new DesktopDataModel(mContext);
							model.fromCursor(cursor);
							// Rows whose model is not visible are left out of the grid.
							if (model.getVisible()) {
								items.add(model);
							}

							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A fresh adapter is set on every call, even with an empty list after a cursor error,
			// so stale items are replaced.
			DesktopRecyclerViewAdapter adapter = new DesktopRecyclerViewAdapter(mContext, items, this::onItemClick);
			mDesktopRecyclerView = v.findViewById(R.id.desktopRecyclerView);
			mDesktopRecyclerView.setAdapter(adapter);

			// Items wrap in centred rows instead of a fixed column count.
			FlexboxLayoutManager lm = new FlexboxLayoutManager(mContext);
			lm.setFlexDirection(FlexDirection.ROW);
			lm.setJustifyContent(JustifyContent.CENTER);
			mDesktopRecyclerView.setLayoutManager(lm);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	public JSONObject fragmentData(JSONObject data) {
		try {
			String key = getResources().getString(R.string.JSON_DATA_ACTIVE_TAB);
			if ("".equalsIgnoreCase(FRAGMENT_DETAIL)) {
				data.put(key, "DesktopTab");
			} else { 
				data.put(key, FRAGMENT_DETAIL);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public void refreshFragment(boolean refresh, View view) {
		if (refresh) {
			prepareDesktop(view);
		}
	}

	@Override
	public void configuration(JSONObject data) {
		// Resets all three requests first, so keys missing from new data do not carry over; the
		// alias keeps its old value when absent. For {"NextTabTag":5}, mRequest becomes 5 and the
		// other two take their defaults.
		mRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
		mRequestType = mContext.getResources().getInteger(R.integer.DESKTOP_CONFIGURATION_TYPE);
		mPreviousRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

		if (JSONUtils.has(data, "NextTabTag")) {
			mRequest = (int) JSONUtils.get(data, "NextTabTag");
		}		
		if (JSONUtils.has(data, "PreviousRequest")) {
		    mPreviousRequest = (int) JSONUtils.get(data, "PreviousRequest");
		}
		if (JSONUtils.has(data, "alias")) {
			FRAGMENT_DETAIL = (String) JSONUtils.get(data, "alias");
		}
	}

	@Override
	public void onClick(Object item, JSONObject data) {
		try {
			// Only menu items are handled. The drawer starts closing first and the action runs
			// CLICK_SLEEP_TIME milliseconds later, reading the view at that time.
			if (item instanceof MenuItem) {
				((DrawerLayout) getView().findViewById(R.id.desktopDrawerLayout)).closeDrawer(Gravity.START);
				Handler handler = new Handler();
				Runnable r = () -> DataUtils.menuItemClick(mContext, getView(), data);
				handler.postDelayed(r, getResources().getInteger(R.integer.CLICK_SLEEP_TIME));
			}
		} catch (Exception e) {
			// The exception text becomes the error published to the error fragment.
			mLastError= e.toString();
			e.printStackTrace();
			publishError();
		}
	}

	/**
	 * Task callbacks are accepted but ignored by this fragment.
	 */
	@Override
	public void onTaskFinish() {
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public void onTaskFinish(JSONObject result) {
	}

	@Override
	public void onProgress(JSONObject result) {
	}


}
