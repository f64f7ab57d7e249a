package pl.rennero.mspeed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.rennero.mspeed.database.helper.DatabaseHelper;

/** The host's part for tests and the start: Android launching ContainerActivity on this install. */
public final class AppHost {

    /** Helpers of earlier installs: DatabaseHelper.finalize() closes the current helper, so they are never collected. */
    private static final java.util.List<Object> EARLIER_HELPERS = new java.util.ArrayList<>();

    /**
     * Every launched activity in order. launch() prunes destroyed ones, and turn() and recreate()
     * find their controller here.
     */
    private static final java.util.List<ActivityController<ContainerActivity>> LAUNCHED = new java.util.ArrayList<>();

    private AppHost() {
    }

    /** A new install: the permissions asked for are granted, and no database helper or FileProvider root (the files folder of a previous one) is left. */
    public static void newInstall() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("mDatabaseHelper");
        helper.setAccessible(true);
        EARLIER_HELPERS.add(helper.get(null));
        // Cleared so the next DatabaseHelper.self() creates a helper for this install.
        helper.set(null, null);
        // FileProvider caches its roots. Clearing the cache makes them resolve to this install's
        // files folder.
        Field fileProviderRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The stand-in server (stubs/server) on the port that R.raw.configuration names. */
    public static Process startServer() throws Exception {
        // Port 8080 must match the one in R.raw.configuration. Output goes to
        // target/mspeed-server.log.
        Process server = new ProcessBuilder("python3", "stubs/server/mspeed_server.py", "8080")
                .redirectErrorStream(true).redirectOutput(new File("target/mspeed-server.log")).start();
        // Up to 100 attempts 100 ms apart, about 10 s, until a connection is accepted.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return server;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    /** A new install provisioned from R.raw.configuration: structure built, deployment done, success screen shown. */
    public static ContainerActivity provision() throws Exception {
        newInstall();
        ContainerActivity activity = launch();
        // Provisioning talks to the server and is given up to 60 s.
        if (!settle(() -> current(activity) instanceof pl.rennero.mspeed.success.SuccessFragment, 60000))
            throw new IllegalStateException("not provisioned: " + current(activity));
        return activity;
    }

    /** A provisioned install, launched again, and a login with the user's password typed on the login screen (the result is not awaited). */
    public static ContainerActivity login(String user, String password) throws Exception {
        // Finished, so the next launch() stops and destroys it before the new activity starts.
        provision().finish();
        ContainerActivity activity = launch();
        if (!settle(() -> current(activity) instanceof pl.rennero.mspeed.login.LoginFragment, 10000))
            throw new IllegalStateException("no login screen: " + current(activity));
        ((android.widget.EditText) activity.findViewById(R.id.user)).setText(user);
        ((android.widget.EditText) activity.findViewById(R.id.password)).setText(password);
        // Returns right after the click; callers wait for the login's outcome themselves.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    /** Logged in as demo, the desktop's Orders tile tapped and the order in the list's row tapped: the order's detail. */
    public static ContainerActivity openOrder(int row) throws Exception {
        return openOrder(login("demo", "demo123"), row);
    }

    /** From the desktop (awaited), the Orders tile and the order in the list's row tapped: the order's detail. */
    public static ContainerActivity openOrder(ContainerActivity activity, int row) throws Exception {
        openTile(activity, "Orders", pl.rennero.mspeed.list.ListFragment.class);
        // Waits for at least row + 1 children, so that getChildAt(row) exists.
        if (!settle(() -> ((RecyclerView) activity.findViewById(R.id.listRecyclerView)).getChildCount() > row, 10000))
            throw new IllegalStateException("no orders list: " + current(activity));
        ((RecyclerView) activity.findViewById(R.id.listRecyclerView)).getChildAt(row).performClick();
        if (!settle(() -> current(activity) instanceof pl.rennero.mspeed.detail.DetailInformationFragment, 10000))
            throw new IllegalStateException("no order detail: " + current(activity));
        return activity;
    }

    /** Logged in as demo, the desktop's tile with the text tapped: its screen. */
    public static ContainerActivity openTile(String text, Class<? extends Fragment> screen) throws Exception {
        return openTile(login("demo", "demo123"), text, screen);
    }

    /** From the desktop (awaited), the tile that shows the text tapped: its screen (awaited). */
    public static ContainerActivity openTile(ContainerActivity activity, String text, Class<? extends Fragment> screen) throws Exception {
        // Waits for the desktop and for a tile with the text, because the desktop can be shown
        // with its tiles still missing.
        if (!settle(() -> current(activity) instanceof pl.rennero.mspeed.desktop.DesktopFragment && tile(activity, text) != null, 30000))
            throw new IllegalStateException("no desktop tile " + text + ": " + current(activity));
        tile(activity, text).performClick();
        if (!settle(() -> screen.isInstance(current(activity)), 10000))
            throw new IllegalStateException("no " + screen.getSimpleName() + ": " + current(activity));
        return activity;
    }

    private static View tile(ContainerActivity activity, String text) {
        RecyclerView tiles = activity.findViewById(R.id.desktopRecyclerView);
        // A missing list yields null, so settle() keeps polling. The text is matched as a
        // substring, and the first such tile wins.
        for (int i = 0; tiles != null && i < tiles.getChildCount(); i++)
            if (screenText(tiles.getChildAt(i)).contains(text))
                return tiles.getChildAt(i);
        return null;
    }

    /** The host has an app whose activity answers the action in the category. */
    public static void install(android.content.ComponentName component, String action, String category) {
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(category);
        // The activity is added only when absent, but the filter is added again on every call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The host has the ZXing Barcode Scanner app, which answers the scan request that tapping the button starts with the code. */
    public static void zxingScan(ContainerActivity activity, View button, String code) {
        install(new android.content.ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity"),
                android.content.Intent.ACTION_MAIN, android.content.Intent.CATEGORY_LAUNCHER);
        button.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanner's answer carries the code in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("SCAN_RESULT", code));
    }

    /** The host runs the data service (its timer's passes) until the condition holds or 20 s are up. */
    public static boolean syncUntil(BooleanSupplier condition) throws InterruptedException {
        org.robolectric.android.controller.ServiceController<pl.rennero.mspeed.service.DataService> service =
                Robolectric.buildService(pl.rennero.mspeed.service.DataService.class).create().startCommand(0, 1);
        try {
            return settle(condition, 20000);
        } finally {
            service.destroy();
        }
    }

    /** The first column of the first row of a query on the app's database, as text (null when no row). */
    public static String query(android.content.Context context, String sql, String... args) {
        try (android.database.Cursor cursor = DatabaseHelper.self(context).getReadableDatabase().rawQuery(sql, args)) {
            // Only the first column of the first row is read, and any further rows are ignored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Launches ContainerActivity; earlier ones that finished are stopped and destroyed first, as Android does. */
    public static ContainerActivity launch() {
        // Android destroys a finished activity once another starts; without this step it would
        // stay resumed alongside the new one.
        for (ActivityController<ContainerActivity> earlier : LAUNCHED)
            if (earlier.get().isFinishing() && !earlier.get().isDestroyed())
                earlier.pause().stop().destroy();
        LAUNCHED.removeIf(earlier -> earlier.get().isDestroyed());
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    /** The host turns the screen (the qualifiers, e.g. "+land") and hands the activity the configuration change. */
    public static void turn(ContainerActivity activity, String qualifiers) {
        // The qualifiers are set first, so the configuration handed to the activity already
        // carries them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (ActivityController<ContainerActivity> launched : LAUNCHED)
            if (launched.get() == activity)
                launched.configurationChange();
    }

    /** The host recreates the activity, as after its process was ended in the background; the new activity. */
    public static ContainerActivity recreate(ContainerActivity activity) {
        for (ActivityController<ContainerActivity> launched : LAUNCHED)
            if (launched.get() == activity)
                return launched.recreate().get();
        // Only activities started through launch() can be recreated.
        throw new IllegalStateException("not launched");
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds or the time is up. */
    public static boolean settle(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs the tasks already posted. idleFor() moves the clock 100 ms so delayed
            // tasks fire, and the sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met on the final pass still counts.
        return condition.getAsBoolean();
    }

    /**
     * Null while no fragment is in the container.
     */
    public static Fragment current(ContainerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerFrameLayout);
    }

    /** The button under root that shows the text, or null. */
    public static android.widget.Button button(View root, String text) {
        // An exact text match, unlike tile(), which accepts a substring.
        if (root instanceof android.widget.Button && text.contentEquals(((TextView) root).getText()))
            return (android.widget.Button) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            android.widget.Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts the screen shows, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts add no line. Every text ends in '\n', as in "EUR pallet\n2\n0\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
