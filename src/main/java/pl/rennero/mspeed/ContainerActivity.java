/*
 * Hosts every screen of the app in one container layout and swaps them with fragment transactions,
 * while also serving as the shared state store that fragments reach through the navigator and
 * data-provider interfaces. On creation it compares the stored database version with the built-in
 * one: when they match it calls initialize at once, otherwise it shows a progress screen.
 * initialize resets the shared identifiers to the empty marker, creates the fragment list,
 * registers for back-stack changes and passes through the permission gate before
 * initializeFragment picks the first screen from the database and deployment versions. Forward
 * navigation goes through replaceFragment, which maps an alias to a tag and reuses a recorded
 * fragment or builds a new one. Backward navigation goes through onBackPressed and
 * activateBackFragment, using the single back-fragment reference. getData merges the current
 * fragment's data, the device location and all shared fields into one JSON object.
 */
package pl.rennero.mspeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.anomaly.AnomalyFragment;
import pl.rennero.mspeed.attachment.AttachmentFragment;
import pl.rennero.mspeed.cashOnDelivery.CashOnDeliveryFragment;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentFragment;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.deployment.EndpointConfigurationFragment;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.detail.DetailScanner;
import pl.rennero.mspeed.dispatcher.DispatcherFragment;
import pl.rennero.mspeed.interfaces.ActivityResultReceiver;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.PermisionResultReceiver;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.ListFragment;
import pl.rennero.mspeed.login.LoginFragment;
import pl.rennero.mspeed.message.MessageDetailFragment;
import pl.rennero.mspeed.message.MessageListFragment;
import pl.rennero.mspeed.message.NewMessageFragment;
import pl.rennero.mspeed.pallets.ReturnOfPalletsFragment;
import pl.rennero.mspeed.permission.PermissionFragment;
import pl.rennero.mspeed.printer.PrinterFragment;
import pl.rennero.mspeed.progress.ProgressFragment;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.returnservice.ReturnOfServiceFragment;
import pl.rennero.mspeed.scanner.BarcodeScannerFragment;
import pl.rennero.mspeed.scanner.InventoryScannerFragment;
import pl.rennero.mspeed.scanner.ParametrisationFragment;
import pl.rennero.mspeed.scanner.ScannerAnomayFragment;
import pl.rennero.mspeed.scanner.ToolboxFragment;
import pl.rennero.mspeed.service.DataService;
import pl.rennero.mspeed.service.GeofenceService;
import pl.rennero.mspeed.service.LocationService;
import pl.rennero.mspeed.settings.SettingsFragment;
import pl.rennero.mspeed.signature.SignatureFragment;
import pl.rennero.mspeed.structure.CreateStructureHelper;
import pl.rennero.mspeed.structure.StructureFragment;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;
import pl.rennero.mspeed.vehicle.VehicleConfirmFragment;
import pl.rennero.mspeed.vehicle.VehicleFragment;
import pl.rennero.mspeed.vehicle.VehicleScanFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides hosting fragments, the activity answers every callback of the navigator, data-provider
 * and result-receiver interfaces itself, so fragments share state only through the fields below
 * and never directly with each other.
 */
public class ContainerActivity extends AppCompatActivity	implements BackStackNavigator, FragmentNavigator, DataProvider, ActivityResultReceiver, PermisionResultReceiver, FragmentManager.OnBackStackChangedListener
{
	/**
	 * Request code matched both by the EasyPermissions annotation on AfterPermissionGranted and by
	 * onRequestPermissionsResult; both paths re-run initializePermission and schedule
	 * initializeFragment only once nothing is missing.
	 */
	public static final int REQUEST_PERMISSION = 100;
	/**
	 * Request code of the document picker that the REMOTE_CONFIGURATION dialog opens;
	 * onActivityResult turns a picked file into either the deployment screen or the endpoint
	 * screen.
	 */
	private final int REQUEST_CONFIGURATION_FILE = 5000;
	/**
	 * When a result arrives with this code, onActivityResult posts initializeFragment after the
	 * configured delay and returns without forwarding the result to any receiver.
	 */
	private static final int REQUEST_MANAGE_FILES = 9000;

	/**
	 * initializeFragment assigns one of these values from the version checks and then switches on
	 * it; NONE and RESET_PASSWORD fall through without showing anything.
	 */
	public enum viewType
	{
		NONE, CREATE_STRUCTURE, UPDATE_STRUCTURE, REMOTE_CONFIGURATION, LOGIN, RESET_PASSWORD
	}
	/**
	 * mView is not reset by initializeFragment, so when none of its checks match, a later call
	 * keeps whatever value an earlier call chose.
	 */
	public viewType mView = viewType.NONE;
	/**
	 * Single back target shared by onBackPressed and activateBackFragment; replaceFragment points
	 * it at the fragment being left, and when it is null activateBackFragment does nothing and
	 * onBackPressed finishes the activity.
	 */
	private Fragment mBackFragment = null;
	/**
	 * Changed only through setCurrentFragment; replaceFragment compares it with the target
	 * fragment to decide whether to record a back link or refresh in place.
	 */
	private Fragment mCurrentFragment = null;
	/**
	 * While true, both onBackPressed and activateBackFragment return immediately, so neither the
	 * system back key nor programmatic back navigation can leave the screen.
	 */
	private boolean mBackStackBlocked = false;
	/**
	 * Recorded before each navigation and exported by getData as the enum name, for example NEXT
	 * or BACK.
	 */
	public enum directionType
	{
		NULL, BACK, NEXT
	}
	/**
	 * Starts as NEXT; activateBackFragment sets BACK and replaceFragment sets NEXT, so the value
	 * always reflects the most recent navigation call.
	 */
	private directionType mDirection = directionType.NEXT;
	/**
	 * The eight detail identifiers are written by fragments through their setters, reset to
	 * INTEGER_EMPTY by initialize and exported one by one by getData under their own resource
	 * keys.
	 */
	private int mDetail1;
	private int mDetail2;
	private int mDetail3;
	private int mDetail4;
	private int mDetail5;
	private int mDetail6;
	private int mDetail7;
	private int mDetail8;
	/**
	 * Inventory and position identifiers follow the same pattern as the detail fields: reset by
	 * initialize, set by fragments, exported by getData.
	 */
	private int mInventory;
	private int mInventoryPosition;
	/**
	 * onBackPressed compares this with INTEGER_EMPTY; any other value sends the back key to the
	 * desktop fragment instead of the normal back target.
	 */
	private int mDesktopCircleTag;
	private int mDynamicItem;
	/**
	 * INTEGER_EMPTY here means the language is not yet resolved; getCurrentLanguage fills it
	 * lazily from three sources in turn.
	 */
	private int mCurrentLanguage;
	/**
	 * Language map loaded once from the database by getLanguage; a failed load leaves it null and
	 * the next call tries again.
	 */
	private Map<String, Integer> mLanguage = null;
	/**
	 * Lazily loaded from the database while it equals INTEGER_EMPTY; setting it back to empty also
	 * clears the cached login and user name.
	 */
	private int mCurrentUserId;
	/**
	 * An empty string means not yet loaded, so getCurrentUser queries the database again on every
	 * call until a non-empty value is returned.
	 */
	private String mCurrentUser = "";
	private String mCurrentUserName = "";
	private int mMobileOperatorId;
	/**
	 * Operator map cached by getMobileOperator; getMobileOperatorId falls back to its first value
	 * when no operator is stored.
	 */
	private Map<String, Integer> mMobileOperator = null;
	/**
	 * Overwritten with View.VISIBLE or View.GONE by getMobileOperatorState; when the setting
	 * cannot be read, the last value, initially this one, is returned unchanged.
	 */
	private int mMobileOperatorState = 1;
	/**
	 * Empty means not loaded; getFingerprint keeps querying the database on every call while it
	 * stays empty.
	 */
	private String mFingerprint = "";
	/**
	 * Holds the InputType flags derived from the keyboard setting; if the setting cannot be read,
	 * the previous value is returned as is.
	 */
	private int mUserKeyboard = 1;
	private int mPasswordKeyboard = 1;
	/**
	 * Every transaction in this class checks this flag before adding slide animations; the LOGIN
	 * branch of initializeFragment loads it from the stored configuration.
	 */
	private boolean mSystemAnimations = true;
	/**
	 * Combined with DataUtils.isTablet in getTablet, so the stored flag can only turn tablet mode
	 * on, never off.
	 */
	private boolean mTablet = false;
	private int mMailIndex;
	private int mMailboxId;
	/**
	 * Opaque strings that fragments pass to one another; getData exports both unchanged under
	 * their resource keys.
	 */
	private String mFragmentData;
	private String mFragmentResponse;
	/**
	 * May be null; getWarehouseData then returns a fresh empty object, so callers never receive
	 * null.
	 */
	private JSONObject mWarehouseData;
	private String mScanner;
	private String mBarcode;
	private String mPopupActiveTab;
	private String mMultiviewClickActiveTab;
	private String mClickActiveTab;
	/**
	 * Cached logo stream that getLogo rewinds before each return, so each caller reads it from the
	 * start.
	 */
	private InputStream mLogo = null;
	private InputStream mResetPasswordLogo = null;
	/**
	 * Settings object shared by the language, operator-state and keyboard getters; each loads it
	 * only while it is null, and no method here reloads it once set.
	 */
	private JSONObject mGlobalSettings = null;
	/**
	 * The three button captions are cached after the first dictionary lookup; an empty value
	 * forces a new lookup, and replaceFragment empties the positive and negative ones when it
	 * builds a desktop fragment.
	 */
	private String mPositiveButtonText = "";
	private String mNegativeButtonText = "";
	private String mNeutralButtonText = "";

	/**
	 * Every fragment the fragment manager has held since the last clear(), kept by
	 * onBackStackChanged and searched by getFragment(tag, detail) so that screens are reused
	 * instead of rebuilt; it is created in initialize, so methods using it need that call first.
	 */
	private List<Fragment> mBackStack;

	/**
	 * Registers the broadcast receiver and restores the system-bar behaviour each time the
	 * activity becomes visible; onStop undoes the registration.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The only action accepted is the package name, and RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering broadcasts to the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction( getPackageName() );
		// A new receiver instance is created on each start, so the instance that onStop
		// unregisters is always the one registered here.
		mReceiver = new ContainerBroadcastReceiver();
		ContextCompat.registerReceiver( this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED );

		// Content is laid out inside the system bars, the navigation bar is shown, and bars that
		// get hidden come back when the user swipes.
		WindowCompat.setDecorFitsSystemWindows( getWindow(), true );
		WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController( getWindow(), getWindow().getDecorView() );

		if( insetsController != null )
		{
			insetsController.setSystemBarsBehavior( WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE );
			insetsController.show( WindowInsetsCompat.Type.navigationBars() );
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// call is guarded to let onStop finish in that case.
		try
		{
			unregisterReceiver( mReceiver );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Either initializes at once when the database is current or shows a progress screen in the
	 * container; only the matching branch runs initialize here.
	 */
	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_container );

		// The native library is loaded before DatabaseHelper is first used below.
		System.loadLibrary( "sqliteX" );

		// The app's private files directory is created if absent before any database or
		// configuration file work starts.
		this.getFilesDir().mkdirs();

		int currentVersion = getResources().getInteger( R.integer.CURRENT_VERSION );

		String databaseName = DatabaseHelper.self( this ).getDatabaseName();
		CreateStructureHelper createStructureHelper = new CreateStructureHelper( this, databaseName, currentVersion );

		// Equal versions mean no structure work is pending, so initialize runs with updateDatabase
		// false and the database update step is skipped.
		if( createStructureHelper.currentDatabaseVersion() == currentVersion )
		{
			initialize( false );
			return;
		}

		// The progress fragment replaces the container content without a back-stack entry, so the
		// back key cannot return to whatever was shown before it.
		ProgressFragment progressFragment = new ProgressFragment( this );
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.containerFrameLayout, progressFragment );
		fragmentTransaction.commit();
	}

	/**
	 * Brings the database up to date in three steps: the structure when below DATABASE_VERSION,
	 * the dictionary texts when below DICTIONARY_TEXT, and always a dictionary text update;
	 * initialize(true) posts it after the configured delay.
	 */
	private void initializeDatabase()
	{
		try
		{
			int currentVersion = getResources().getInteger( R.integer.CURRENT_VERSION );
			String databaseName = DatabaseHelper.self( this ).getDatabaseName();
			CreateStructureHelper createStructureHelper = new CreateStructureHelper( this, databaseName, currentVersion );
			int databaseVersion = getResources().getInteger( R.integer.DATABASE_VERSION );

			// The version is read again before each check, so the dictionary check sees any change
			// that createDatabaseVersion just made.
			if( createStructureHelper.currentDatabaseVersion() < databaseVersion )
				createStructureHelper.createDatabaseVersion();

			if( createStructureHelper.currentDatabaseVersion() < getResources().getInteger( R.integer.DICTIONARY_TEXT ) )
				createStructureHelper.createDictionaryText();

			// Runs on every database initialization, regardless of the two version checks above.
			createStructureHelper.updateDictionaryText();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tries the back-key handlers in a fixed order: blocked stack, drawer, expanded search,
	 * dynamic list, same report, desktop circle, hidden back fragment, and finally closing the
	 * activity; the first that applies consumes the key.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			// A blocked stack swallows the key entirely, including the drawer and search handling
			// below.
			if( mBackStackBlocked )
				return;

			Fragment currentFragment = getCurrentFragment();

			if( currentFragment != null )
			{
				// The current fragment gets the first chance to use the key by closing its drawer;
				// the cast assumes every hosted fragment implements FragmentTag, and any exception
				// ends the handler in the catch below.
				boolean isClosedDrawerLayout = ((FragmentTag)currentFragment).closeDrawerLayout();

				if( isClosedDrawerLayout )
					return;
			}

			// Orientation is unlocked before any back navigation, because fragments may have fixed
			// it.
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			Fragment backFragment = getBackFragment();

			// When going back to a list, an expanded search view on the list toolbar is collapsed
			// first and the key goes no further.
			if( backFragment instanceof ListFragment )
			{
				Toolbar toolbar = findViewById( R.id.listToolbar );

				if( toolbar != null )
				{
					// The menu is scanned from its last item; only a visible search item whose
					// view is expanded consumes the key.
					for( int i = toolbar.getMenu().size() - 1; i >= 0; i-- )
					{
						if( toolbar.getMenu().getItem( i ).getItemId() == R.id.app_bar_search &&
							toolbar.getMenu().getItem( i ).isVisible() )
						{
							SearchView searchView = (SearchView)toolbar.getMenu().getItem( i ).getActionView();

							if( searchView != null && searchView.isIconified() == false )
							{
								searchView.setIconified( true );
								searchView.onActionViewCollapsed();
								return;
							}
						}
					}
				}

				ListFragment listFragment = (ListFragment)backFragment;

				// A dynamic list runs the activity's back step and then the list's own, so two
				// levels of navigation are undone by one key press.
				if( listFragment.getFragmentDetail().equalsIgnoreCase( "DynamicList" ) )
				{
					activateBackFragment();
					listFragment.activateBackFragment();
					return;
				}
			}

			// Going back from a report to a report with the same index would only redisplay it, so
			// the desktop is made the target instead.
			if( backFragment instanceof ReportFragment && currentFragment instanceof ReportFragment )
			{
				if( ((ReportFragment)currentFragment).mReport.getIndex() == ((ReportFragment)backFragment).mReport.getIndex() )
				{
					// setBackFragment(String) looks the tag up in the fragment manager; if no
					// desktop fragment is found, the previous back target stays in place.
					setBackFragment( "DESKTOP_FRAGMENT" );
					activateBackFragment();
					return;
				}
			}

			// A desktop target with a circle tag other than INTEGER_EMPTY re-activates the desktop
			// fragment through the same tag lookup.
			if( backFragment instanceof DesktopFragment )
			{
				if( getDesktopCircleTag() != getResources().getInteger( R.integer.INTEGER_EMPTY ) )
				{
					setBackFragment( "DESKTOP_FRAGMENT" );
					activateBackFragment();
					return;
				}
			}

			// Only a back target that exists and is not already visible is activated; for example,
			// a null target or one that is already on screen leads to finish().
			if( backFragment != null && backFragment.isVisible() == false )
			{
				activateBackFragment();
				return;
			}

			finish();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * EasyPermissions calls this method once all permissions asked with REQUEST_PERMISSION are
	 * granted; initializePermission then checks the next group, and only when none is missing is
	 * the first screen scheduled.
	 */
	@AfterPermissionGranted( REQUEST_PERMISSION )
	public void AfterPermissionGranted()
	{
		try
		{
			if( initializePermission( this ) == true )
				return;

			Handler handler = new Handler( Looper.getMainLooper() );
			// The first screen is posted on the main looper after TASK_SLEEP_TIME milliseconds
			// instead of being shown inside the permission callback.
			handler.postDelayed( () -> initializeFragment(), getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void activityResult( int requestCode, int resultCode, Intent data )
	{
	}

	@Override
	public void requestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{

	}

	/**
	 * A registered permission receiver takes every result and this activity's own handling is
	 * skipped; otherwise REQUEST_PERMISSION results re-check the permission groups and continue
	 * start-up.
	 */
	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		try
		{
			// The super call passes results on to the fragment manager, and through it to
			// fragments that made their own requests.
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );

			if( getPermisionResultReceiver() != null )
			{
				getPermisionResultReceiver().requestPermissionsResult( requestCode, permissions, grantResults );
				return;
			}

			if( requestCode == REQUEST_PERMISSION )
			{
				// A true result means another permission screen has been scheduled, and start-up
				// continues only after that request is answered.
				if( initializePermission( this ) == true )
					return;

				Handler handler = new Handler( Looper.getMainLooper() );
				handler.postDelayed( () -> initializeFragment(), getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks and shows the first screen; later checks overwrite earlier ones, so precedence from
	 * lowest is CREATE_STRUCTURE, REMOTE_CONFIGURATION, LOGIN, UPDATE_STRUCTURE.
	 */
	public void initializeFragment()
	{
		String databaseName = DatabaseHelper.self( this ).getDatabaseName();
		int currentVersion = getResources().getInteger( R.integer.CURRENT_VERSION );
		int emptyDatabaseVersion = getResources().getInteger( R.integer.DATABASE_VERSION_EMPTY );
		int currentDatabaseVersion = new CreateStructureHelper( this, databaseName, currentVersion ).currentDatabaseVersion();
		ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper( this );

		// Example with empty version E and built-in version C: a database at E below C gives
		// CREATE_STRUCTURE unless a deployment version above E turns it into LOGIN.
		if( currentDatabaseVersion < currentVersion )
			mView = viewType.CREATE_STRUCTURE;

		// A database that is current and not empty, but has no deployment yet, needs the remote
		// configuration step.
		if( currentDatabaseVersion > emptyDatabaseVersion && currentDatabaseVersion == currentVersion )
			mView = viewType.REMOTE_CONFIGURATION;

		// A deployment version above the empty marker means the device is already configured, so
		// it overrides the two cases above.
		if( clientDeploymentHelper.currentDeploymentVersion() > emptyDatabaseVersion )
			mView = viewType.LOGIN;

		// A database between E and C still needs an upgrade, and this wins even over LOGIN because
		// it is checked last.
		if( currentDatabaseVersion > emptyDatabaseVersion && currentDatabaseVersion < currentVersion )
			mView = viewType.UPDATE_STRUCTURE;

		switch( mView )
		{
			case NONE:
			{
				break;
			}
			case CREATE_STRUCTURE:
			case UPDATE_STRUCTURE:
			{
				// The local JSON configuration is copied before the structure screen, so the
				// structure work can find it.
				ClientDeploymentHelper.copyLocalJsonConfiguration( this );

				try
				{
					StructureFragment structureFragment = new StructureFragment();
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace( R.id.containerFrameLayout, structureFragment );
					// Added to the back stack under its tag, unlike the progress screen that it
					// replaces.
					fragmentTransaction.addToBackStack( "STRUCTURE_FRAGMENT" );
					fragmentTransaction.commit();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				break;
			}
			case REMOTE_CONFIGURATION:
			{
				try
				{
					ClientDeploymentHelper.copyLocalJsonConfiguration( this );

					// With neither a downloaded nor a local configuration there is nothing to
					// deploy from, so the endpoint must be entered by hand.
					if( ClientDeploymentHelper.hasJsonConfiguration( this ) == false && ClientDeploymentHelper.hasLocalJsonConfiguration( this ) == false )
					{
						activateEndpointFragment();
						break;
					}

					// A local file, or an SDK below Q where shared storage is read by path, allows
					// the deployment screen directly; if no endpoint can be found it falls back to
					// manual entry.
					if( ClientDeploymentHelper.hasLocalJsonConfiguration( this ) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
					{
						if( activateDeploymentFragment( clientDeploymentHelper ) == true )
							return;

						activateEndpointFragment();
						break;
					}

					// Otherwise the user is asked to pick the configuration file; the dialog
					// cannot be cancelled, so one of its two buttons decides the next screen.
					int languageId = getCurrentLanguage();
					int dictionaryId = getResources().getInteger( R.integer.SYSTEM_DICTIONARY );
					String text = new DictionaryTextProvider( this ).text( dictionaryId, languageId, -796, null );

					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					builder.setTitle( "mspeed configuration file" );
					builder.setMessage( text );
					builder.setCancelable( false );
					builder.setPositiveButton( android.R.string.ok, ( builder1, i ) ->
					{
						String configurationFileName = getResources().getString( R.string.JSON_CONFIGURATION_FILE );

						// The picker is asked to open at the expected file in the public Downloads
						// folder; EXTRA_INITIAL_URI is only a hint to the document picker.
						File path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
						File file = new File( path, configurationFileName );
						Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
						intent.addCategory( Intent.CATEGORY_OPENABLE );
						intent.setType( MimeTypeMap.getSingleton().getMimeTypeFromExtension( "json" ) );
						intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile( file ) );
						// The result returns through onActivityResult with
						// REQUEST_CONFIGURATION_FILE.
						startActivityForResult( intent, REQUEST_CONFIGURATION_FILE );
					} );
					// Declining the file picker leads to the manual endpoint screen.
					builder.setNegativeButton( android.R.string.cancel, ( builder1, i ) ->
					{
						activateEndpointFragment();
					} );
					builder.show();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				break;
			}
			case LOGIN:
			{
				try
				{
					// The tablet flag is on only when the stored configuration value is exactly
					// "1", compared case-insensitively.
					String tabletName = getResources().getString( R.string.TABLET_NAME );
					String tablet = DatabaseHelper.self( this ).configurationValue( this, tabletName );
					setTablet( String.valueOf( 1 ).equalsIgnoreCase( tablet ) ? true : false );

					LoginFragment loginFragment = LoginFragment.newInstance( this );
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace( R.id.containerFrameLayout, loginFragment, "LOGIN_FRAGMENT" );
					fragmentTransaction.addToBackStack( "LOGIN_FRAGMENT" );
					fragmentTransaction.commit();
					// The login fragment becomes the back target, so later back navigation toward
					// it triggers the logout confirmation in activateBackFragment.
					setBackFragment( loginFragment );

					// Background services start only on the login path, after the login screen has
					// been committed.
					schedulerServices();

					String animationsName = getResources().getString( R.string.ANIMATIONS_NAME );
					String animations = DatabaseHelper.self( this ).configurationValue( this, animationsName );
					// Animations are loaded after the login transaction, so that transaction uses
					// the previous flag value.
					setSystemAnimations( String.valueOf( 1 ).equalsIgnoreCase( animations ) ? true : false );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				break;
			}
			case RESET_PASSWORD:
			{
				break;
			}
		}
	}

	/**
	 * Returns true only when a deployment screen was shown: the endpoint comes from the JSON file,
	 * falling back to the SMS endpoint when that is null or empty; no endpoint or any exception
	 * gives false.
	 */
	private boolean activateDeploymentFragment( ClientDeploymentHelper clientDeploymentHelper )
	{
		try
		{
			String endpoint = clientDeploymentHelper.jsonFileEndpoint();
			boolean acceptedHost = clientDeploymentHelper.jsonFileAcceptHost();

			if( endpoint == null || endpoint.isEmpty() )
				endpoint = clientDeploymentHelper.smsEndpoint();

			if( endpoint != null && endpoint.isEmpty() == false )
			{
				ClientDeploymentFragment clientDeploymentFragment = ClientDeploymentFragment.newInstance( acceptedHost, endpoint, null );
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

				if( getSystemAnimations() )
					fragmentTransaction.setCustomAnimations( android.R.anim.slide_in_left, android.R.anim.slide_out_right );

				// The deployment screen is not added to the back stack.
				fragmentTransaction.replace( R.id.containerFrameLayout, clientDeploymentFragment );
				fragmentTransaction.commit();
				return true;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Shows the manual endpoint screen, records it in the back stack under its tag and makes it
	 * the back target.
	 */
	private void activateEndpointFragment()
	{
		EndpointConfigurationFragment endpointConfigurationFragment = new EndpointConfigurationFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.containerFrameLayout, endpointConfigurationFragment, "ENDPOINT_CONFIGURATION_FRAGMENT" );
		fragmentTransaction.addToBackStack( "ENDPOINT_CONFIGURATION_FRAGMENT" );
		fragmentTransaction.commit();
		setBackFragment( endpointConfigurationFragment );
	}

	/**
	 * Starts the data service as a foreground service from a new thread; the try covers creating
	 * and starting the thread, while the service start runs on that thread.
	 */
	public void scheduleDataJob( Context context )
	{
		try
		{
			Thread thread = new Thread( () ->
			{
				ContextCompat.startForegroundService( context, new Intent( context, DataService.class ) );
			} );

			thread.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as scheduleDataJob, for the location service.
	 */
	public void scheduleLocationJob( Context context )
	{
		try
		{
			Thread thread = new Thread( () ->
			{
				ContextCompat.startForegroundService( context, new Intent( context, LocationService.class ) );
			} );

			thread.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts each service whose name appears in the stored service list, comparing names
	 * case-insensitively against the three resource names; a name listed twice starts its service
	 * twice.
	 */
	public void schedulerServices()
	{
		try
		{
			int emptyValue = getResources().getInteger( R.integer.INTEGER_EMPTY );
			List<String> services = DatabaseHelper.self( this ).services( this );

			for( int i = 0; i < services.size(); i++ )
			{
				String service = services.get( i );

				if( service.equalsIgnoreCase( getResources().getString( R.string.DATA_SERVICE ) ) )
				{
					scheduleDataJob( this );
				}

				if( service.equalsIgnoreCase( getResources().getString( R.string.LOCATION_SERVICE ) ) )
				{
					scheduleLocationJob( this );
				}

				if( service.equalsIgnoreCase( getResources().getString( R.string.GEOFENCE_SERVICE ) ) )
				{
					scheduleGeofenceJob( this );
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as scheduleDataJob, for the geofence service.
	 */
	private void scheduleGeofenceJob( Context context )
	{
		try
		{
			Thread thread = new Thread( () ->
			{
				ContextCompat.startForegroundService( context, new Intent( context, GeofenceService.class ) );
			} );

			thread.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void setBackStackBlocked( boolean blocked )
	{
		mBackStackBlocked = blocked;
	}

	@Override
	public Fragment getBackFragment()
	{
		return mBackFragment;
	}

	@Override
	public void setBackFragment( Fragment backFragment )
	{
		mBackFragment = backFragment;
	}

	/**
	 * Looks the tag up among fragments the fragment manager currently holds; an unknown tag leaves
	 * the current back target unchanged.
	 */
	@Override
	public void setBackFragment( String fragmentTag )
	{
		Fragment fragment = getFragment( fragmentTag );

		if( fragment != null )
			setBackFragment( fragment );
	}

	@Override
	public Fragment getCurrentFragment()
	{
		return mCurrentFragment;
	}

	@Override
	public void setCurrentFragment( Fragment currentFragment )
	{
		mCurrentFragment = currentFragment;
	}

	/**
	 * Shows the back target with a reverse slide and no back-stack entry, after applying the
	 * desktop-to-login and report-cleanup rules; leaving the desktop for login asks for
	 * confirmation first.
	 */
	@Override
	public void activateBackFragment()
	{
		try
		{
			if( mBackStackBlocked )
				return;

			// Direction and orientation are set even when there turns out to be no back target.
			setDirection( directionType.BACK );
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			Fragment fragment = getBackFragment();

			if( fragment == null )
				return;

			Fragment currentFragment = getCurrentFragment();

			// When the current screen is the desktop and the target is not a desktop fragment, the
			// target becomes the login fragment, except that a circle-configuration desktop
			// delegates to the main desktop's own back handling.
			if( currentFragment != null && fragment instanceof DesktopFragment == false )
			{
				if( ((FragmentTag)currentFragment).getFragmentTag() == "DESKTOP_FRAGMENT" )
				{
					fragment = getFragment( "LOGIN_FRAGMENT" );
					String alias = ((FragmentTag)currentFragment).getFragmentDetail();

					if( "CircleConfiguration".equalsIgnoreCase( alias ) )
					{
						DesktopFragment desktopFragment = (DesktopFragment)getFragment( "DESKTOP_FRAGMENT" );
						desktopFragment.activateBackFragment();
						return;
					}
				}
			}

			// A report being left has its content cleared first.
			if( getCurrentFragment() != null && getCurrentFragment().getTag() != null && getCurrentFragment().getTag().equalsIgnoreCase( "REPORT" ) )
			{
				ReportFragment reportFragment = (ReportFragment)getCurrentFragment();
				reportFragment.clearContent( true );
			}

			// Returning from the desktop to login needs confirmation; the confirm button shows the
			// login fragment and clears the back target, and the cancel button only dismisses the
			// dialog.
			if( ((FragmentTag)fragment).getFragmentTag().equals( "LOGIN_FRAGMENT" ) && getCurrentFragment() != null &&
				((FragmentTag)getCurrentFragment()).getFragmentTag().equalsIgnoreCase( "DESKTOP_FRAGMENT" ) )
			{
				int languageId = getCurrentLanguage();
				int dictionaryId = getResources().getInteger( R.integer.SYSTEM_DICTIONARY );
				String text = new DictionaryTextProvider( this ).text( dictionaryId, languageId, -973, null );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( getTitle() );
				builder.setMessage( text );
				builder.setCancelable( false );

				final Fragment fragmentParameter = fragment;
				builder.setPositiveButton( getPositiveButtonText(), ( builder1, i ) ->
				{
					Fragment savedFragment = fragmentParameter;
					String fragmentTag = ((FragmentTag)savedFragment).getFragmentTag();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					if( getSystemAnimations() )
						ft.setCustomAnimations( android.R.anim.slide_in_left, android.R.anim.slide_out_right );

					ft.replace( R.id.containerFrameLayout, savedFragment, fragmentTag );
					ft.commit();
					// With the back target null, a later back key on the login screen reaches
					// finish() in onBackPressed.
					setBackFragment( (Fragment)null );
				} );
				builder.setNegativeButton( getNegativeButtonText(), ( builder1, i ) ->
				{
					builder1.dismiss();
				} );

				AlertDialog alert = builder.create();
				alert.show();
				return;
			}

			// The ordinary case replaces the container with the back target under its own tag,
			// without adding a back-stack entry.
			String fragmentTag = ((FragmentTag)fragment).getFragmentTag();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			if( getSystemAnimations() )
				ft.setCustomAnimations( android.R.anim.slide_in_left, android.R.anim.slide_out_right );

			ft.replace( R.id.containerFrameLayout, fragment, fragmentTag );
			ft.commit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Forgets every recorded fragment, so the next replaceFragment builds new instances;
	 * replaceFragment calls this before showing a desktop.
	 */
	@Override
	public void clear()
	{
		mBackStack.clear();
	}

	/**
	 * Finds only fragments that the fragment manager currently holds under that tag, unlike the
	 * two-argument overload, which searches the recorded list.
	 */
	@Override
	public Fragment getFragment( String fragment )
	{
		return getSupportFragmentManager().findFragmentByTag( fragment );
	}

	/**
	 * Returns the first recorded fragment, in insertion order, whose tag and detail both match
	 * case-insensitively, or whose detail alone matches when the tag is empty; any exception, such
	 * as a fragment not implementing FragmentTag, yields null.
	 */
	@Override
	public Fragment getFragment( String fragmentTag, String fragmentDetail )
	{
		try
		{
			for( int i = 0; i < mBackStack.size(); i++ )
			{
				Fragment fragmentItem = mBackStack.get( i );
				String fragmentItemTag = ((FragmentTag)fragmentItem).getFragmentTag();
				String fragmentItemDetail = ((FragmentTag)fragmentItem).getFragmentDetail();

				if( fragmentItemTag.equalsIgnoreCase( fragmentTag ) && fragmentItemDetail.equalsIgnoreCase( fragmentDetail ) )
					return (Fragment)mBackStack.get( i );

				if( fragmentTag.isEmpty() && fragmentItemDetail.equalsIgnoreCase( fragmentDetail ) )
					return (Fragment)mBackStack.get( i );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Tries three sources until one gives a non-empty value: Build.getSerial on O and later, then
	 * Build.SERIAL, then the secure ANDROID_ID setting.
	 */
	@Override
	public String getSerial()
	{
		String serial = "";

		try
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				try
				{
					// Build.getSerial throws SecurityException without the phone-state permission;
					// the catch then leaves the serial empty so the fallbacks run.
					serial = Build.getSerial();
				}
				catch( Exception e )
				{
					serial = "";
					e.printStackTrace();
				}
			}
		}
		catch( Exception e1 )
		{
			e1.printStackTrace();
		}

		try
		{
			if( "".equalsIgnoreCase( serial ) )
			{
				try
				{
					serial = Build.SERIAL;

					if( serial == "unknown" )
						serial = "";
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

			if( serial.equals( "" ) )
			{
				try
				{
					// ANDROID_ID is the last fallback; if it fails too, the empty string is
					// returned.
					serial = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		catch( Exception e1 )
		{
			e1.printStackTrace();
		}

		return serial;
	}

	/**
	 * Never returns null, so getData always exports a string under the scanner key.
	 */
	@Override
	public String getBarcode()
	{
		return mBarcode != null ? mBarcode : "";
	}

	@Override
	public void setBarcode( String barcode )
	{
		mBarcode = barcode;
	}

	@Override
	public String getPopupActiveTab()
	{
		return mPopupActiveTab;
	}

	@Override
	public void setPopupActiveTab( String popupActiveTab )
	{
		mPopupActiveTab = popupActiveTab;
	}

	@Override
	public String getClickActiveTab()
	{
		return mClickActiveTab;
	}

	@Override
	public void setClickActiveTab( String clickActiveTab )
	{
		mClickActiveTab = clickActiveTab;
	}

	@Override
	public String getMultiviewClickActiveTab()
	{
		return mMultiviewClickActiveTab;
	}

	@Override
	public void setMultiviewClickActiveTab( String multiviewClickActiveTab )
	{
		mMultiviewClickActiveTab = multiviewClickActiveTab;
	}

	@Override
	public int getDetail1()
	{
		return mDetail1;
	}

	@Override
	public void setDetail1( int detail1 )
	{
		mDetail1 = detail1;
	}

	@Override
	public int getDetail2()
	{
		return mDetail2;
	}

	@Override
	public void setDetail2( int detail2 )
	{
		mDetail2 = detail2;
	}

	@Override
	public int getDetail3()
	{
		return mDetail3;
	}

	@Override
	public void setDetail3( int detail3 )
	{
		mDetail3 = detail3;
	}

	@Override
	public int getDetail4()
	{
		return mDetail4;
	}

	@Override
	public void setDetail4( int detail4 )
	{
		mDetail4 = detail4;
	}

	@Override
	public int getDetail5()
	{
		return mDetail5;
	}

	@Override
	public void setDetail5( int detail5 )
	{
		mDetail5 = detail5;
	}

	@Override
	public int getDetail6()
	{
		return mDetail6;
	}

	@Override
	public void setDetail6( int detail6 )
	{
		mDetail6 = detail6;
	}

	@Override
	public int getDetail7()
	{
		return mDetail7;
	}

	@Override
	public void setDetail7( int detail7 )
	{
		mDetail7 = detail7;
	}

	@Override
	public int getDetail8()
	{
		return mDetail8;
	}

	@Override
	public void setDetail8( int detail8 )
	{
		mDetail8 = detail8;
	}

	@Override
	public int getInventory()
	{
		return mInventory;
	}

	@Override
	public void setInventory( int inventory )
	{
		mInventory = inventory;
	}

	@Override
	public int getInventoryPosition()
	{
		return mInventoryPosition;
	}

	@Override
	public void setInventoryPosition( int inventoryPosition )
	{
		mInventoryPosition = inventoryPosition;
	}

	@Override
	public int getDesktopCircleTag()
	{
		return mDesktopCircleTag;
	}

	@Override
	public void setDesktopCircleTag( int DesktopCircleTag )
	{
		mDesktopCircleTag = DesktopCircleTag;
	}

	@Override
	public int getDynamicItem()
	{
		return mDynamicItem;
	}

	@Override
	public void setDynamicItem( int dynamicItem )
	{
		mDynamicItem = dynamicItem;
	}

	@Override
	public int getMailIndex()
	{
		return mMailIndex;
	}

	@Override
	public void setMailIndex( int mailIndex )
	{
		mMailIndex = mailIndex;
	}

	@Override
	public int getMailboxId()
	{
		return mMailboxId;
	}

	@Override
	public void setMailboxId( int mailboxId )
	{
		mMailboxId = mailboxId;
	}

	@Override
	public String getScanner()
	{
		return mScanner;
	}

	@Override
	public void setScanner( String scanner )
	{
		mScanner = scanner;
	}

	/**
	 * Callers always get an object; when nothing is stored, a new empty one is returned on each
	 * call rather than a shared instance.
	 */
	@Override
	public JSONObject getWarehouseData()
	{
		if( mWarehouseData == null )
			return new JSONObject();

		return mWarehouseData;
	}

	@Override
	public void setWarehouseData( JSONObject warehouseData )
	{
		mWarehouseData = warehouseData;
	}

	/**
	 * Resolves the language in order: database, then the language id in global settings, then the
	 * device language; each step runs only while the value still equals INTEGER_EMPTY.
	 */
	@Override
	public int getCurrentLanguage()
	{
		try
		{
			int emptyValue = getResources().getInteger( R.integer.INTEGER_EMPTY );

			if( mCurrentLanguage == emptyValue )
			{
				try
				{
					mCurrentLanguage = DatabaseHelper.self( this ).currentLanguage( this );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

			if( mCurrentLanguage == emptyValue )
			{
				if( mGlobalSettings == null )
				{
					try
					{
						mGlobalSettings = DatabaseHelper.self( this ).globalSettings( this );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}

				if( mGlobalSettings != null )
				{
					String name = getResources().getString( R.string.JSON_LANGUAGE_ID );

					try
					{
						if( JSONUtils.has( mGlobalSettings, name ) )
						{
							// A usable settings language is stored through setCurrentLanguage,
							// which also writes it to the database; for example a settings value
							// of 2 becomes the current language and is persisted.
							int language = mGlobalSettings.getInt( name );

							if( language != emptyValue )
								setCurrentLanguage( language );
						}
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
			}

			if( mCurrentLanguage == getResources().getInteger( R.integer.INTEGER_EMPTY ) )
			{
				// Device language is the last resort and is persisted in the same way when it is
				// not empty.
				int language = new DictionaryTextProvider( this ).deviceLanguageId();

				if( language != emptyValue )
					setCurrentLanguage( language );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return mCurrentLanguage;
	}

	/**
	 * Writes to the database only when the value changes; setting the same language again performs
	 * no write.
	 */
	@Override
	public void setCurrentLanguage( int language )
	{
		try
		{
			if( mCurrentLanguage == language )
				return;

			mCurrentLanguage = language;
			DatabaseHelper.self( this ).setCurrentLanguage( this, mCurrentLanguage );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getFragmentData()
	{
		return mFragmentData;
	}

	@Override
	public void setFragmentData( String fragmentData )
	{
		mFragmentData = fragmentData;
	}

	@Override
	public String getFragmentResponse()
	{
		return mFragmentResponse;
	}

	@Override
	public void setFragmentResponse( String fragmentResponse )
	{
		mFragmentResponse = fragmentResponse;
	}

	/**
	 * Loads the language map once; a failed load leaves the field null, so the next call retries.
	 */
	@Override
	public Map<String, Integer> getLanguage()
	{
		if( mLanguage == null )
		{
			try
			{
				mLanguage = DatabaseHelper.self( this ).language( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return null == mLanguage ? mLanguage : mLanguage;
	}

	/**
	 * Queries the database only while the cached id equals INTEGER_EMPTY; after a successful load
	 * the cache is used.
	 */
	@Override
	public int getCurrentUserId()
	{
		int emptyValue = getResources().getInteger( R.integer.INTEGER_EMPTY );

		if( mCurrentUserId == emptyValue )
		{
			try
			{
				mCurrentUserId = DatabaseHelper.self( this ).currentUserId( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return mCurrentUserId;
	}

	/**
	 * Setting the empty id also clears the cached login and name, so their getters query the
	 * database again.
	 */
	@Override
	public void setCurrentUserId( int userId )
	{
		int emptyValue = getResources().getInteger( R.integer.INTEGER_EMPTY );
		mCurrentUserId = userId;

		if( mCurrentUserId == emptyValue )
		{
			mCurrentUser = "";
			mCurrentUserName = "";
		}
	}

	/**
	 * Not cached: each call queries the database and falls back to INTEGER_EMPTY on error.
	 */
	@Override
	public int getCurrentUserIndex()
	{
		try
		{
			return DatabaseHelper.self( this ).currentUserIndex( this );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return getResources().getInteger( R.integer.INTEGER_EMPTY );
	}

	/**
	 * Uses the database first; below Q, if still empty, reads the currentUser key from
	 * settings.json in the public Documents folder, creating that folder when it is missing.
	 */
	@Override
	public String getCurrentUser()
	{
		if( mCurrentUser == "" )
		{
			try
			{
				mCurrentUser = DatabaseHelper.self( this ).currentUser( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		if( mCurrentUser == "" && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
		{
			File path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );

			if( !path.exists() )
				path.mkdir();

			File file = new File( path, "settings.json" );

			if( file.exists() )
			{
				try
				{
					String settings = DataUtils.readFromUri( this, Uri.fromFile( file ) );

					try
					{
						JSONObject jsonSettings = new JSONObject( settings );

						if( jsonSettings.has( "currentUser" ) )
							mCurrentUser = jsonSettings.getString( "currentUser" );
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

		}

		return mCurrentUser;
	}

	/**
	 * Queries the database while the cached name is empty.
	 */
	@Override
	public String getCurrentUserName()
	{
		if( mCurrentUserName == "" )
		{
			try
			{
				mCurrentUserName = DatabaseHelper.self( this ).currentUserName( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return mCurrentUserName;
	}

	/**
	 * Uses the stored operator first; if that is still empty, takes the first value yielded by
	 * iterating the operator map.
	 */
	@Override
	public int getMobileOperatorId()
	{
		if( mMobileOperatorId == getResources().getInteger( R.integer.INTEGER_EMPTY ) )
		{
			try
			{
				mMobileOperatorId = DatabaseHelper.self( this ).currentMobileOperator( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		if( mMobileOperatorId == getResources().getInteger( R.integer.INTEGER_EMPTY ) )
		{
			if( mMobileOperator == null )
				mMobileOperator = getMobileOperator();

			if( mMobileOperator != null )
				mMobileOperatorId = (Integer)mMobileOperator.values().toArray()[0];
		}

		return mMobileOperatorId;
	}

	@Override
	public void setMobileOperatorId( int mobileOperatorId )
	{
		mMobileOperatorId = mobileOperatorId;
	}

	/**
	 * Loads the operator map once; a failed load leaves it null for a retry on the next call.
	 */
	@Override
	public Map<String, Integer> getMobileOperator()
	{
		if( mMobileOperator == null )
		{
			try
			{
				mMobileOperator = DatabaseHelper.self( this ).mobileOperator( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return mMobileOperator;
	}

	/**
	 * Reads the operator-visible boolean from global settings on every call and maps true to
	 * View.VISIBLE and false to View.GONE.
	 */
	@Override
	public int getMobileOperatorState()
	{
		if( mGlobalSettings == null )
		{
			try
			{
				mGlobalSettings = DatabaseHelper.self( this ).globalSettings( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		String operatorVisible = getResources().getString( R.string.JSON_OPERATOR_VISIBLE );

		try
		{
			if( mGlobalSettings.getBoolean( operatorVisible ) )
				mMobileOperatorState = View.VISIBLE;
			else
				mMobileOperatorState = View.GONE;
		}
		catch( JSONException | NullPointerException e )
		{
			e.printStackTrace();
		}

		return mMobileOperatorState;
	}

	/**
	 * Queries the database on every call while the cached fingerprint is empty.
	 */
	@Override
	public String getFingerprint()
	{
		if( mFingerprint.isEmpty() )
		{
			try
			{
				mFingerprint = DatabaseHelper.self( this ).currentFingerprint( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return mFingerprint;
	}

	/**
	 * Maps the stored keyboard code to InputType flags on every call: 1 and 2 give a number
	 * keyboard, 3 a phone keyboard, 4 capitalised text; other codes pass through unchanged.
	 */
	@Override
	public int getUserKeyboard()
	{
		if( mGlobalSettings == null )
		{
			try
			{
				mGlobalSettings = DatabaseHelper.self( this ).globalSettings( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		String usernameKeyboard = getResources().getString( R.string.JSON_USERNAME_KEYBOARD );

		try
		{
			mUserKeyboard = mGlobalSettings.getInt( usernameKeyboard );

			// The checks run in sequence on the already-converted value, so it matters that
			// TYPE_CLASS_NUMBER equals 2 and TYPE_CLASS_PHONE equals 3: code 1 becomes 2, and the
			// check for 2 then maps 2 to itself.
			if( mUserKeyboard == 1 )
				mUserKeyboard = InputType.TYPE_CLASS_NUMBER;

			if( mUserKeyboard == 2 )
				mUserKeyboard = InputType.TYPE_CLASS_NUMBER;

			if( mUserKeyboard == 3 )
				mUserKeyboard = InputType.TYPE_CLASS_PHONE;

			// Code 4 gives TYPE_CLASS_TEXT 1 combined with the capital-characters flag 4096, which
			// is 4097, beyond any later check.
			if( mUserKeyboard == 4 )
				mUserKeyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		catch( JSONException | NullPointerException e )
		{
			e.printStackTrace();
		}

		return mUserKeyboard;
	}

	@Override
	public boolean getSystemAnimations()
	{
		return mSystemAnimations;
	}

	@Override
	public void setSystemAnimations( boolean systemAnimations )
	{
		mSystemAnimations = systemAnimations;
	}

	/**
	 * Tablet mode applies when either the device check or the stored flag says so.
	 */
	@Override
	public boolean getTablet()
	{
		return DataUtils.isTablet( this ) || mTablet;
	}

	@Override
	public void setTablet( boolean tablet )
	{
		mTablet = tablet;
	}

	@Override
	public directionType getDirection()
	{
		return mDirection;
	}

	@Override
	public void setDirection( directionType direction )
	{
		mDirection = direction;
	}

	/**
	 * Same sequential mapping as getUserKeyboard, with password variations: codes 1 and 2 give 16
	 * | 2 = 18, code 3 gives 16 | 3 = 19, code 4 gives 128 | 1 = 129; none of these results
	 * matches a later check.
	 */
	@Override
	public int getPasswordKeyboard()
	{
		if( mGlobalSettings == null )
		{
			try
			{
				mGlobalSettings = DatabaseHelper.self( this ).globalSettings( this );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		String passwordKeyboard = getResources().getString( R.string.JSON_PASSWORD_KEYBOARD );

		try
		{
			mPasswordKeyboard = mGlobalSettings.getInt( passwordKeyboard );

			if( mPasswordKeyboard == 1 )
				mPasswordKeyboard = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;

			if( mPasswordKeyboard == 2 )
				mPasswordKeyboard = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;

			if( mPasswordKeyboard == 3 )
				mPasswordKeyboard = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_PHONE;

			if( mPasswordKeyboard == 4 )
				mPasswordKeyboard = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;

		}
		catch( JSONException | NullPointerException e )
		{
			e.printStackTrace();
		}

		return mPasswordKeyboard;
	}

	/**
	 * Prefers the logo stored in the database, falls back to the raw logo resource, and rewinds
	 * the cached stream before returning it.
	 */
	@Override
	public InputStream getLogo()
	{
		try
		{
			if( mLogo == null )
				mLogo = DatabaseHelper.self( this ).getLogo( this );

			if( mLogo == null )
				mLogo = getResources().openRawResource( R.raw.logo );

			try
			{
				// reset throws IOException for a stream that does not support it; the error is
				// only printed and the stream is returned at its current position.
				mLogo.reset();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return mLogo;
	}

	/**
	 * Always uses the raw resource, cached and rewound in the same way as getLogo.
	 */
	@Override
	public InputStream getResetPasswordLogo()
	{
		if( mResetPasswordLogo == null )
			mResetPasswordLogo = getResources().openRawResource( R.raw.reset_password_logo );

		try
		{
			mResetPasswordLogo.reset();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return mResetPasswordLogo;
	}

	/**
	 * The three button captions are looked up once in the current language and then cached; a
	 * later language change does not refresh them until the cache is emptied.
	 */
	@Override
	public String getPositiveButtonText()
	{
		try
		{
			if( mPositiveButtonText.isEmpty() )
			{
				int languageId = getCurrentLanguage();
				int dictionaryId = getResources().getInteger( R.integer.SYSTEM_DICTIONARY );
				mPositiveButtonText = new DictionaryTextProvider( this ).text( dictionaryId, languageId, -995, null );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return mPositiveButtonText;
	}

	@Override
	public String getNegativeButtonText()
	{
		try
		{
			if( mNegativeButtonText.isEmpty() )
			{
				int languageId = getCurrentLanguage();
				int dictionaryId = getResources().getInteger( R.integer.SYSTEM_DICTIONARY );
				mNegativeButtonText = new DictionaryTextProvider( this ).text( dictionaryId, languageId, -994, null );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return mNegativeButtonText;
	}

	@Override
	public String getNeutralButtonText()
	{
		try
		{
			if( mNeutralButtonText.isEmpty() )
			{
				int languageId = getCurrentLanguage();
				int dictionaryId = getResources().getInteger( R.integer.SYSTEM_DICTIONARY );
				mNeutralButtonText = new DictionaryTextProvider( this ).text( dictionaryId, languageId, -1000, null );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return mNeutralButtonText;
	}

	/**
	 * Builds the payload for the current screen: the active tab, then whatever the current
	 * fragment returns from fragmentData, then location, then every shared field, so shared keys
	 * overwrite any same-named keys the fragment set.
	 */
	@Override
	public JSONObject getData()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			String keyFragment = getResources().getString( R.string.JSON_DATA_FRAGMENT );
			String keyFragmentResponse = getResources().getString( R.string.JSON_DATA_FRAGMENT_RESPONSE );
			String keyScanner = getResources().getString( R.string.JSON_DATA_SCANNER );
			String keySerial = getResources().getString( R.string.JSON_DATA_SERIAL );
			String keyDetail1 = getResources().getString( R.string.JSON_DATA_DETAIL1 );
			String keyDetail2 = getResources().getString( R.string.JSON_DATA_DETAIL2 );
			String keyDetail3 = getResources().getString( R.string.JSON_DATA_DETAIL3 );
			String keyDetail4 = getResources().getString( R.string.JSON_DATA_DETAIL4 );
			String keyDetail5 = getResources().getString( R.string.JSON_DATA_DETAIL5 );
			String keyDetail6 = getResources().getString( R.string.JSON_DATA_DETAIL6 );
			String keyDetail7 = getResources().getString( R.string.JSON_DATA_DETAIL7 );
			String keyDetail8 = getResources().getString( R.string.JSON_DATA_DETAIL8 );
			String keyInventory = getResources().getString( R.string.JSON_DATA_INVENTORY );
			String keyInventoryPosition = getResources().getString( R.string.JSON_DATA_INVENTORY_POSITION );
			String keyDesktopCircleTag = getResources().getString( R.string.JSON_DESKTOP_CIRCLE_TAG );
			String keyDynamicItem = getResources().getString( R.string.JSON_DATA_DYNAMIC_ITEM );
			String keyMessageId = getResources().getString( R.string.JSON_DATA_MESSAGE_ID );
			String keyCurrentLanguage = getResources().getString( R.string.JSON_DATA_CURRENT_LANGUAGE );
			String keyMailboxId = getResources().getString( R.string.JSON_DATA_MAILBOX_ID );
			String keyActiveTab = getResources().getString( R.string.JSON_DATA_ACTIVE_TAB );
			String keyPopupActiveTab = getResources().getString( R.string.JSON_DATA_POPUP_ACTIVE_TAB );
			String keyClickActiveTab = getResources().getString( R.string.JSON_DATA_CLICK_ACTIVE_TAB );
			String keyMultiviewClickActiveTab = getResources().getString( R.string.JSON_DATA_MULTIVIEW_CLICK_ACTIVE_TAB );
			String keyFingerprint = getResources().getString( R.string.JSON_DATA_FINGERPRINT );
			String keyDirection = getResources().getString( R.string.JSON_DATA_DIRECTION );

			if( getCurrentFragment() != null )
				jsonObject.put( keyActiveTab, ((FragmentTag)getCurrentFragment()).getFragmentDetail() );

			if( getCurrentFragment() != null )
				jsonObject = ((FragemntDataProvider)getCurrentFragment()).fragmentData( jsonObject );

			Location location = DataUtils.getCurrentLocation( this );

			// Without a known location, the three location keys hold the string "null", so the
			// keys are always present.
			if( location != null )
			{
				String stringTime = DataUtils.unixToDatetime( this, location.getTime() );
				jsonObject.put( "Longitude", location.getLongitude() );
				jsonObject.put( "Latitude", location.getLatitude() );
				jsonObject.put( "LocationTime", stringTime );
			}
			else
			{
				jsonObject.put( "Longitude", "null" );
				jsonObject.put( "Latitude", "null" );
				jsonObject.put( "LocationTime", "null" );
			}

			// JSONObject.put with a null value removes the key, so unset tab names or fragment
			// strings are simply absent from the result.
			jsonObject.put( keyPopupActiveTab, getPopupActiveTab() );
			jsonObject.put( keyClickActiveTab, getClickActiveTab() );
			jsonObject.put( keyMultiviewClickActiveTab, getMultiviewClickActiveTab() );
			jsonObject.put( keyFragment, getFragmentData() );
			jsonObject.put( keyFragmentResponse, getFragmentResponse() );
			// getSerial, getCurrentLanguage and getFingerprint may touch system settings or the
			// database on each call.
			jsonObject.put( keySerial, getSerial() );
			jsonObject.put( keyScanner, getBarcode() );
			jsonObject.put( keyDetail1, getDetail1() );
			jsonObject.put( keyDetail2, getDetail2() );
			jsonObject.put( keyDetail3, getDetail3() );
			jsonObject.put( keyDetail4, getDetail4() );
			jsonObject.put( keyDetail5, getDetail5() );
			jsonObject.put( keyDetail6, getDetail6() );
			jsonObject.put( keyDetail7, getDetail7() );
			jsonObject.put( keyDetail8, getDetail8() );
			jsonObject.put( keyInventory, getInventory() );
			jsonObject.put( keyInventoryPosition, getInventoryPosition() );
			jsonObject.put( keyDesktopCircleTag, getDesktopCircleTag() );
			jsonObject.put( keyDynamicItem, getDynamicItem() );
			jsonObject.put( keyMessageId, getMailIndex() );
			jsonObject.put( keyCurrentLanguage, getCurrentLanguage() );
			jsonObject.put( keyMailboxId, getMailboxId() );
			jsonObject.put( keyFingerprint, getFingerprint() );
			jsonObject.put( keyDirection, String.valueOf( getDirection() ) );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Local wall-clock time formatted as year-month-day hours:minutes:seconds; any error returns
	 * null.
	 */
	@Override
	public String getDeviceDateTime()
	{
		try
		{
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			return df.format( c.getTime() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same format as getDeviceDateTime, but in UTC.
	 */
	@Override
	public String getDeviceUTCDateTime()
	{
		try
		{
			Calendar c = Calendar.getInstance();

			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			return df.format( c.getTime() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps a screen alias to a fragment tag, reuses a recorded fragment or builds a new one,
	 * passes it the data, and shows it with a back-stack entry; an alias that matches nothing
	 * leaves the tag empty.
	 */
	@Override
	public void replaceFragment( String fragmentDetail, JSONObject data )
	{
		try
		{
			// Each forward navigation resets the keyboard resize mode and unlocks orientation.
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

			// A report being left has its content cleared, as in activateBackFragment.
			if( getCurrentFragment() != null && getCurrentFragment().getTag().equalsIgnoreCase( "REPORT" ) )
			{
				ReportFragment reportFragment = (ReportFragment)getCurrentFragment();
				reportFragment.clearContent( true );
			}

			setDirection( directionType.NEXT );
			String fragmentTag = "";

			if( fragmentDetail.equalsIgnoreCase( "InventoryScannerTab" ) )
				fragmentTag = "INVENTORY_SCANNER";

			if( fragmentDetail.equalsIgnoreCase( "BarcodeScannerTab" ) )
				fragmentTag = "BARCODE_SCANNER";

			if( fragmentDetail.equalsIgnoreCase( "ScannerParametrisationTab" ) )
				fragmentTag = "SCANNER_PARAMETRISATION";

			if( fragmentDetail.equalsIgnoreCase( "ScannerAnomalyTab" ) )
				fragmentTag = "SCANNER_ANOMALY";

			if( fragmentDetail.equalsIgnoreCase( "ScannerToolbox" ) )
				fragmentTag = "SCANNER_TOOLBOX";

			if( fragmentDetail.equalsIgnoreCase( "ConfigurationTab" ) )
				fragmentTag = SettingsFragment.FRAGMENT_TAG;

			// Several aliases share the LIST tag, so getFragment(tag, detail) tells reused lists
			// apart by their detail.
			if( fragmentDetail.equalsIgnoreCase( "DetailTab1" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DetailTab2" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DetailTab3" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DetailTab4" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DetailTab6" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DynamicList" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "InventoryList" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "InventoryPositionList" ) )
				fragmentTag = "LIST";

			if( fragmentDetail.equalsIgnoreCase( "DetailInformationTab" ) )
				fragmentTag = "DETAIL_INFORMATION";

			if( fragmentDetail.equalsIgnoreCase( "MessageTab" ) )
				fragmentTag = "MESSAGE_LIST";

			if( fragmentDetail.equalsIgnoreCase( "MessageDetailTab" ) )
				fragmentTag = "MESSAGE_DETAIL";

			if( fragmentDetail.equalsIgnoreCase( "NewMessageTab" ) )
				fragmentTag = "NEW_MESSAGE";

			if( fragmentDetail.equalsIgnoreCase( "PODTab" ) )
				fragmentTag = "POD_SIGNATURE";

			if( fragmentDetail.equalsIgnoreCase( "PALTab" ) )
				fragmentTag = "RETURN_OF_PALLETS";

			if( fragmentDetail.equalsIgnoreCase( "ReturnServiceTab" ) )
				fragmentTag = "RETURN_OF_SERVICE";

			if( fragmentDetail.equalsIgnoreCase( "CODTab" ) )
				fragmentTag = "CASH_ON_DELIVERY";

			if( fragmentDetail.equalsIgnoreCase( "AttachmentTab" ) )
				fragmentTag = "ATTACHMENT";

			if( fragmentDetail.equalsIgnoreCase( "ReportTab" ) )
				fragmentTag = "REPORT";

			if( fragmentDetail.equalsIgnoreCase( "DetailScannerTab" ) )
				fragmentTag = "DETAIL_SCANNER";

			if( fragmentDetail.equalsIgnoreCase( "AnomalyTab" ) )
				fragmentTag = "ANOMALY";

			if( fragmentDetail.equalsIgnoreCase( "DispatcherTab" ) )
				fragmentTag = "DISPATCHER";

			// The circle-configuration and desktop aliases both clear the recorded fragments, so
			// every screen reached after returning to a desktop is built anew; the circle variant
			// also adds the alias to the data.
			if( fragmentDetail.equalsIgnoreCase( "CircleConfiguration" ) )
			{
				clear();
				data.put( "alias", fragmentDetail );
				fragmentTag = "DESKTOP_FRAGMENT";
			}

			if( fragmentDetail.equalsIgnoreCase( "DesktopTab" ) )
			{
				clear();
				fragmentTag = "DESKTOP_FRAGMENT";
			}

			if( fragmentDetail.equalsIgnoreCase( "PrintTab" ) )
				fragmentTag = "PRINTER";

			if( fragmentDetail.equalsIgnoreCase( "VehicleConfirmTab" ) )
				fragmentTag = "VEHICLE_CONFIRM";

			if( fragmentDetail.equalsIgnoreCase( "VehicleTab" ) )
				fragmentTag = "VEHICLE";

			if( fragmentDetail.equalsIgnoreCase( "VehicleScanTab" ) )
				fragmentTag = "VEHICLE_SCAN";

			// With an empty tag, the lookup matches on detail alone; for example an unknown alias
			// can still return a recorded fragment whose detail equals it, while a miss leaves
			// nothing to create and the method returns below.
			Fragment fragment = getFragment( fragmentTag, fragmentDetail );
			// Stays true for a reused fragment and for the scanner and settings screens built
			// below; the other newly built screens set it false.
			boolean isNewFragment = true;

			if( fragment == null )
			{
				isNewFragment = true;

				if( fragmentTag.equalsIgnoreCase( "INVENTORY_SCANNER" ) )
				{
					fragment = InventoryScannerFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( "BARCODE_SCANNER" ) )
				{
					fragment = BarcodeScannerFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( "SCANNER_PARAMETRISATION" ) )
				{
					fragment = ParametrisationFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( "SCANNER_ANOMALY" ) )
				{
					fragment = ScannerAnomayFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( "SCANNER_TOOLBOX" ) )
				{
					fragment = ToolboxFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( SettingsFragment.FRAGMENT_TAG ) )
				{
					fragment = SettingsFragment.newInstance( getCurrentFragment(), this, data );
				}

				if( fragmentTag.equalsIgnoreCase( "LIST" ) )
				{
					fragment = ListFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "DETAIL_INFORMATION" ) )
				{
					fragment = DetailInformationFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "MESSAGE_LIST" ) )
				{
					fragment = MessageListFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "MESSAGE_DETAIL" ) )
				{
					fragment = MessageDetailFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "NEW_MESSAGE" ) )
				{
					fragment = NewMessageFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "POD_SIGNATURE" ) )
				{
					fragment = SignatureFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "PRINTER" ) )
				{
					fragment = PrinterFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "RETURN_OF_PALLETS" ) )
				{
					fragment = ReturnOfPalletsFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "RETURN_OF_SERVICE" ) )
				{
					fragment = ReturnOfServiceFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "CASH_ON_DELIVERY" ) )
				{
					fragment = CashOnDeliveryFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "ATTACHMENT" ) )
				{
					fragment = AttachmentFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "REPORT" ) )
				{
					fragment = ReportFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "DETAIL_SCANNER" ) )
				{
					fragment = DetailScanner.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "ANOMALY" ) )
				{
					fragment = AnomalyFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "DISPATCHER" ) )
				{
					fragment = DispatcherFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				// A new desktop empties the cached positive and negative captions, so they are
				// looked up again in the current language; it is built without the passed data.
				if( fragmentTag.equalsIgnoreCase( "DESKTOP_FRAGMENT" ) )
				{
					mPositiveButtonText = "";
					mNegativeButtonText = "";
					fragment = DesktopFragment.newInstance( this );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "VEHICLE_CONFIRM" ) )
				{
					fragment = VehicleConfirmFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "VEHICLE" ) )
				{
					fragment = VehicleFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

				if( fragmentTag.equalsIgnoreCase( "VEHICLE_SCAN" ) )
				{
					fragment = VehicleScanFragment.newInstance( getCurrentFragment(), this, data );
					isNewFragment = false;
				}

			}

			if( fragment == null )
				return;

			// A back link is recorded only when moving to a different fragment; navigating to the
			// screen already shown keeps the existing back target.
			if( getCurrentFragment() != fragment )
				setBackFragment( getCurrentFragment() );

			((FragemntDataProvider)fragment).configuration( data );

			// Only a fragment that is already current is refreshed in place, which can happen only
			// when it was reused from the recorded list.
			if( getCurrentFragment() == fragment )
				((FragemntDataProvider)fragment).refreshFragment( isNewFragment, null );

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			if( getSystemAnimations() )
				ft.setCustomAnimations( android.R.anim.slide_in_left, android.R.anim.slide_out_right );

			// The fragment's own tag names both the fragment and its back-stack entry, so later
			// tag lookups and back-stack entries agree.
			String fragmentTag2 = ((FragmentTag)fragment).getFragmentTag();
			ft.replace( R.id.containerFrameLayout, fragment, fragmentTag2 );
			ft.addToBackStack( fragmentTag2 );
			ft.commit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds each fragment the manager holds that is not yet recorded; nothing is ever removed here,
	 * so the list grows until clear() runs.
	 */
	@Override
	public void onBackStackChanged()
	{
		try
		{
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			int fragmentStackSize = fragments.size();

			if( fragmentStackSize > 0 )
			{
				for( int i = 0; i < fragmentStackSize; i++ )
				{
					Fragment item = (Fragment)fragments.get( i );

					if( mBackStack.contains( item ) == false )
						mBackStack.add( item );
				}
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// A picked configuration file opens the deployment screen when the file yields an
		// endpoint, and the endpoint screen otherwise; cancelling the picker also leads to the
		// endpoint screen.
		if( requestCode == REQUEST_CONFIGURATION_FILE )
		{
			if( resultCode == Activity.RESULT_OK )
			{
				final ContentResolver resolver = this.getContentResolver();
				// The read and write grant on the picked document is made persistable so it
				// survives process and device restarts.
				resolver.takePersistableUriPermission( data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

				ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper( this );
				String configurationFileName = clientDeploymentHelper.jsonFileEndpoint();

				if( configurationFileName != null && "".equalsIgnoreCase( configurationFileName ) == false )
				{
					activateDeploymentFragment( clientDeploymentHelper );
					return;
				}

				// This path does not return, so after the endpoint screen the result still reaches
				// the registered activity-result receiver below.
				activateEndpointFragment();
			}
			else
			{
				activateEndpointFragment();
				return;
			}
		}

		if( requestCode == REQUEST_MANAGE_FILES )
		{
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.postDelayed( () -> initializeFragment(), getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );

			return;
		}

		// Every other request code goes to the single registered receiver, if one is set.
		if( getActivityResultReceiver() != null )
			getActivityResultReceiver().activityResult( requestCode, resultCode, data );
	}

	/**
	 * One receiver slot: setting a new receiver replaces the previous one, and setting null stops
	 * forwarding.
	 */
	private ActivityResultReceiver mActivityResultReceiver = null;

	@Override
	public ActivityResultReceiver getActivityResultReceiver()
	{
		return mActivityResultReceiver;
	}

	@Override
	public void setActivityResultReceiver( ActivityResultReceiver activityResultReceiver )
	{
		mActivityResultReceiver = activityResultReceiver;
	}

	/**
	 * While set, this receiver takes every permission result and the activity's own start-up
	 * continuation is skipped.
	 */
	private PermisionResultReceiver mPermisionResultReceiver = null;

	@Override
	public PermisionResultReceiver getPermisionResultReceiver()
	{
		return mPermisionResultReceiver;
	}

	@Override
	public void setPermisionResultReceiver( PermisionResultReceiver permisionResultReceiver )
	{
		mPermisionResultReceiver = permisionResultReceiver;
	}

	/**
	 * Runs start-up in order: optional delayed database update, system bars, reset of shared
	 * identifiers, fragment list and listener, then the permission gate and the first screen.
	 */
	public void initialize( boolean updateDatabase )
	{
		// The database update is posted after the delay, so it runs after the rest of this method
		// has finished.
		if( updateDatabase )
		{
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.postDelayed( () -> initializeDatabase(), getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
		}

		WindowCompat.setDecorFitsSystemWindows( getWindow(), true );
		WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController( getWindow(), getWindow().getDecorView() );

		if( insetsController != null )
		{
			insetsController.setSystemBarsBehavior( WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE );
			insetsController.show( WindowInsetsCompat.Type.navigationBars() );
		}

		try
		{
			// Resetting to INTEGER_EMPTY is what makes the lazy getters load these values from the
			// database on first use.
			mDetail1 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail2 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail3 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail4 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail5 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail6 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail7 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDetail8 = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mInventory = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mInventoryPosition = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDesktopCircleTag = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mDynamicItem = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mCurrentLanguage = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mMobileOperatorId = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mCurrentUserId = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mMailboxId = getResources().getInteger( R.integer.INTEGER_EMPTY );
			mMailIndex = getResources().getInteger( R.integer.INTEGER_EMPTY );

			// The list must exist before any navigation, since clear, getFragment(tag, detail) and
			// onBackStackChanged all use it.
			mBackStack = new ArrayList<>();
			getSupportFragmentManager().addOnBackStackChangedListener( this );

			// From M onward a missing permission group schedules a request screen and stops here;
			// initializeFragment then runs from the permission callbacks instead.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && initializePermission( this ) )
				return;

			initializeFragment();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Created in onStart and unregistered in onStop.
	 */
	private ContainerBroadcastReceiver mReceiver = null;

	/**
	 * Handles broadcasts whose extras carry a true boolean under the Intent.ACTION_RUN key and a
	 * JSON string under EXTRA_TEXT, passing the parsed object to DataUtils.run.
	 */
	private class ContainerBroadcastReceiver extends BroadcastReceiver
	{
		public ContainerBroadcastReceiver()
		{
		}

		@Override
		public void onReceive( Context context, Intent data )
		{
			try
			{
				Bundle bundle = data.getExtras();

				// Broadcasts without extras are ignored.
				if( bundle == null )
					return;

				if( bundle.getBoolean( Intent.ACTION_RUN ) )
				{
					try
					{
						String string = bundle.getString( Intent.EXTRA_TEXT );

						// A missing or empty text is ignored; text that is not valid JSON throws
						// and is caught below.
						if( string == null || "".equalsIgnoreCase( string ) )
							return;

						JSONObject object = new JSONObject( string );
						DataUtils.run( context, object );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks permission groups in a fixed order and, for the first group missing, schedules a
	 * PermissionFragment and returns true; at most one group is requested per call, and callers
	 * call again after each answer until false.
	 */
	public static boolean initializePermission( final FragmentActivity activity )
	{
		// The storage pair is checked first; on Android 13 and later the media-images permission
		// is checked in its place.
		String[] permissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
		};

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
		}

		// For example, on Android 13 with media images and phone state granted but location
		// missing, this check passes and the third group below is requested.
		if( EasyPermissions.hasPermissions( activity, permissions ) == false )
		{
			try
			{
				// The request screen reads three entries: the permissions under "permission", and
				// the rationale and enable-permission texts, each given as a dictionary id and a
				// text id for the dictionary lookup.
				final JSONObject jsonPermission = new JSONObject();

				final JSONArray jsonArray = new JSONArray();

				for( String permission : permissions )
					jsonArray.put( permission );

				jsonPermission.put( "permission", jsonArray );
				final JSONObject jsonRationale = new JSONObject();
				jsonRationale.put( "dictionary", -998 );
				jsonRationale.put( "text", -747 );
				jsonPermission.put( "rationale", jsonRationale );
				final JSONObject jsonEnablePermission = new JSONObject();
				jsonEnablePermission.put( "dictionary", -998 );
				jsonEnablePermission.put( "text", -746 );
				jsonPermission.put( "enablePermission", jsonEnablePermission );
				// The screen is posted on the main looper after TASK_SLEEP_TIME milliseconds, so
				// true is returned before the request screen appears.
				Handler handler = new Handler( Looper.getMainLooper() );
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						PermissionFragment permissionFragment = new PermissionFragment( activity, jsonPermission );
						((FragemntDataProvider)permissionFragment).configuration( jsonPermission );
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace( R.id.containerFrameLayout, permissionFragment );
						fragmentTransaction.commit();
					}
				}, activity.getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			return true;
		}

		// Unlike the other groups, the phone-state permission is stored as a single string under
		// "permission" rather than as an array.
		if( EasyPermissions.hasPermissions( activity, Manifest.permission.READ_PHONE_STATE ) == false )
		{
			try
			{
				final JSONObject jsonPermission = new JSONObject();
				jsonPermission.put( "permission", Manifest.permission.READ_PHONE_STATE );
				final JSONObject jsonRationale = new JSONObject();
				jsonRationale.put( "dictionary", -998 );
				jsonRationale.put( "text", -745 );
				jsonPermission.put( "rationale", jsonRationale );
				final JSONObject jsonEnablePermission = new JSONObject();
				jsonEnablePermission.put( "dictionary", -998 );
				jsonEnablePermission.put( "text", -744 );
				jsonPermission.put( "enablePermission", jsonEnablePermission );
				Handler handler = new Handler( Looper.getMainLooper() );
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						PermissionFragment permissionFragment = new PermissionFragment( activity, jsonPermission );
						((FragemntDataProvider)permissionFragment).configuration( jsonPermission );
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace( R.id.containerFrameLayout, permissionFragment );
						fragmentTransaction.commit();
					}
				}, activity.getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			return true;
		}

		// Coarse and fine location are requested together, and both must be granted for this group
		// to pass.
		if( EasyPermissions.hasPermissions( activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION } ) == false )
		{
			try
			{
				final JSONObject jsonPermission = new JSONObject();
				final JSONArray jsonArray = new JSONArray();
				jsonArray.put( Manifest.permission.ACCESS_COARSE_LOCATION );
				jsonArray.put( Manifest.permission.ACCESS_FINE_LOCATION );
				jsonPermission.put( "permission", jsonArray );
				final JSONObject jsonRationale = new JSONObject();
				jsonRationale.put( "dictionary", -998 );
				jsonRationale.put( "text", -749 );
				jsonPermission.put( "rationale", jsonRationale );
				final JSONObject jsonEnablePermission = new JSONObject();
				jsonEnablePermission.put( "dictionary", -998 );
				jsonEnablePermission.put( "text", -748 );
				jsonPermission.put( "enablePermission", jsonEnablePermission );
				Handler handler = new Handler( Looper.getMainLooper() );
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						PermissionFragment permissionFragment = new PermissionFragment( activity, jsonPermission );
						((FragemntDataProvider)permissionFragment).configuration( jsonPermission );
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace( R.id.containerFrameLayout, permissionFragment );
						fragmentTransaction.commit();
					}
				}, activity.getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			return true;
		}

		// Background location is checked only from Android 11 onward and only after foreground
		// location is granted, because the groups are checked strictly in order.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && EasyPermissions.hasPermissions( activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION ) == false )
		{
			try
			{
				final JSONObject jsonPermission = new JSONObject();
				final JSONArray jsonArray = new JSONArray();
				jsonArray.put( Manifest.permission.ACCESS_BACKGROUND_LOCATION );
				jsonPermission.put( "permission", jsonArray );
				final JSONObject jsonRationale = new JSONObject();
				jsonRationale.put( "dictionary", -998 );
				jsonRationale.put( "text", -743 );
				jsonPermission.put( "rationale", jsonRationale );
				final JSONObject jsonEnablePermission = new JSONObject();
				jsonEnablePermission.put( "dictionary", -998 );
				jsonEnablePermission.put( "text", -748 );
				jsonPermission.put( "enablePermission", jsonEnablePermission );
				Handler handler = new Handler( Looper.getMainLooper() );
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						PermissionFragment permissionFragment = new PermissionFragment( activity, jsonPermission );
						((FragemntDataProvider)permissionFragment).configuration( jsonPermission );
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace( R.id.containerFrameLayout, permissionFragment );
						fragmentTransaction.commit();
					}
				}, activity.getResources().getInteger( R.integer.TASK_SLEEP_TIME ) );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			return true;
		}

		// Reaching here means every group is granted, so callers go on to the first screen.
		return false;
	}
}
