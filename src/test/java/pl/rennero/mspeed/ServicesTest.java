/*
 * These Robolectric tests take the app through permission onboarding and start its services by
 * hand, then check the database rows, notifications, receivers and GPS listeners that follow.
 * ShadowLocationServices replaces Play services' geofencing client, so geofence calls finish at
 * once without a device. Each service is built through start, which records its controller in
 * services; stopServices destroys them after every test, in the order they were started.
 * startedServices drains the application's queue of start requests, so each call reports only the
 * starts made since the previous call. Every wait is an AppHost.settle poll with a condition and a
 * limit.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.list.ListFragment;
import pl.rennero.mspeed.permission.PermissionFragment;
import pl.rennero.mspeed.receiver.GeofenceBroadcastReceiver;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.service.DataService;
import pl.rennero.mspeed.service.GeofenceService;
import pl.rennero.mspeed.service.LocationService;
import pl.rennero.mspeed.success.SuccessFragment;

/** Permission onboarding and the background services, with the host answering. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"pl.rennero.mspeed", "com.google.android.gms.location"}, shadows = ServicesTest.ShadowLocationServices.class)
public class ServicesTest extends WithServer {

    /** Play services on the host: its geofencing client accepts each request. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        public static GeofencingClient getGeofencingClient(Context context) {
            // Every method called through this proxy answers with Tasks.forResult(null), an
            // already completed task, so any listener the app attaches to a geofencing request
            // runs as a success.
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(), new Class<?>[]{GeofencingClient.class},
                    (client, method, arguments) -> Tasks.forResult(null));
        }
    }

    /** The active rows of ApplicationService: DataService and LocationService, and GeofenceService that the stand-in's data switches on. */
    private static final Set<String> ACTIVE_SERVICES = Set.of(".service.DataService", ".service.GeofenceService", ".service.LocationService");

    private final Application app = RuntimeEnvironment.getApplication();
    // Holds every controller built by start, in start order; a test that destroys one itself
    // removes it first so it is not destroyed twice.
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopServices() {
        services.forEach(ServiceController::destroy);
    }

    /** The host starting a service as it would on the app's startForegroundService. */
    private <T extends Service> void start(Class<T> service) {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with no flags and
        // start id 1, as a first start would.
        services.add(Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1));
    }

    /** The services the host was asked to start (and forgets them). */
    private Set<String> startedServices() {
        Set<String> names = new TreeSet<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue; the
        // TreeSet equals a Set.of with the same names whatever the order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            names.add(intent.getComponent().getShortClassName());
        return names;
    }

    // Logs in with the demo account and waits until the desktop is showing, which several tests
    // need before starting services.
    private ContainerActivity desktop() throws Exception {
        ContainerActivity activity = AppHost.login("demo", "demo123");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment, 30000));
        return activity;
    }

    private boolean sent(String table) {
        // True once the largest CommitState in the table is 0; a row still at 1, like the one
        // inserted in the sync test, keeps it false.
        return "0".equals(AppHost.query(app, "select max(\"CommitState\") from \"" + table + "\""));
    }

    /** A new PermissionFragment asks for the group; the host's dialog answers. */
    private static Fragment answer(ContainerActivity activity, Fragment previous, String[] group, int result) throws Exception {
        // The condition requires a PermissionFragment other than previous, so a re-ask after a
        // refusal has to come as a new fragment instance.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof PermissionFragment && AppHost.current(activity) != previous, 10000));
        activity.findViewById(R.id.enablePermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(group, request.requestedPermissions);
        // The grant goes into the shadow before the result is delivered, so any permission check
        // the app makes while handling the result already sees it.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(group);
        int[] results = new int[group.length];
        java.util.Arrays.fill(results, result);
        // Robolectric shows no system dialog, so the activity receives the answer directly, with
        // the request code it used.
        activity.onRequestPermissionsResult(request.requestCode, group, results);
        return AppHost.current(activity);
    }

    @Test
    public void permissionsAreAskedOneGroupAtATimeAndARefusalAsksAgain() throws Exception {
        AppHost.newInstall();
        String[][] groups = {{Manifest.permission.READ_MEDIA_IMAGES}, {Manifest.permission.READ_PHONE_STATE},
                {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                {Manifest.permission.ACCESS_BACKGROUND_LOCATION}};
        for (String[] group : groups)
            shadowOf(app).denyPermissions(group);
        ContainerActivity activity = AppHost.launch();

        Fragment asked = null;
        for (int i = 0; i < groups.length; i++) {
            // Trace: i=0 grants images, i=1 grants phone state, i=2 refuses and then grants
            // location, i=3 grants background location, five answers in all.
            if (i == 2) // a refusal: the same group is asked again
                asked = answer(activity, asked, groups[i], PackageManager.PERMISSION_DENIED);
            asked = answer(activity, asked, groups[i], PackageManager.PERMISSION_GRANTED);
        }
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof SuccessFragment, 60000));
    }

    @Test
    public void aSyncPassSendsAWaitingRowAndBringsTheNewOrderIntoTheOpenList() throws Exception {
        ContainerActivity activity = desktop();
        Set<String> started = new TreeSet<>();
        // Starts are collected across polls because each startedServices call drains what it
        // reads.
        assertTrue(AppHost.settle(() -> {
            started.addAll(startedServices());
            return started.equals(ACTIVE_SERVICES);
        }, 5000));
        ((RecyclerView) activity.findViewById(R.id.desktopRecyclerView)).getChildAt(0).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ListFragment, 10000));
        RecyclerView list = activity.findViewById(R.id.listRecyclerView);
        // Three orders come from provisioning; the sync pass must add a fourth.
        assertEquals(3, list.getAdapter().getItemCount());
        // CommitState 1 marks the row as waiting, so sent stays false until DataService has sent
        // it.
        DatabaseHelper.self(app).getWritableDatabase().execSQL("insert into \"LocationData\"(\"Latitude\", \"Longitude\", \"Sensor\", \"CommitState\") values (52.1, 21.0, 'LocationSensor', 1)");

        start(DataService.class);
        assertTrue(AppHost.settle(() -> list.getAdapter().getItemCount() == 4 && sent("LocationData"), 20000));
        // Only laid-out rows carry text, so the fourth row is scrolled into view before its order
        // number is searched for.
        list.scrollToPosition(3);
        assertTrue(AppHost.screenText(list), AppHost.settle(() -> AppHost.screenText(list).contains("ZL/0004"), 5000));
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(notifications.stream().anyMatch(n -> "ZL/0004".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    private static Location position(double latitude, double longitude, int satellites) {
        // The satellite count travels in the extras under "satellites", and the fix is timed now.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void positionsAreStoredByTheSensorRulesAndSent() throws Exception {
        desktop();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(LocationService.class);
        // simulateLocation reaches only registered listeners, so the test waits for
        // LocationService to register before sending any fix.
        assertTrue(AppHost.settle(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000));

        // the first fix; 11 m on within 10 min; 2.2 km on but with 2 satellites (the limit is 3); 2.2 km on
        shadowOf(locationManager).simulateLocation(position(52.2297, 21.0122, 7));
        shadowOf(locationManager).simulateLocation(position(52.2298, 21.0122, 7));
        shadowOf(locationManager).simulateLocation(position(52.2500, 21.0122, 2));
        shadowOf(locationManager).simulateLocation(position(52.2500, 21.0122, 5));
        assertTrue(AppHost.settle(() -> "2".equals(AppHost.query(app, "select count(*) from \"LocationData\"")), 10000));
        // Only the first and fourth fixes are stored, read back in latitude order.
        assertEquals("52.2297,52.25", AppHost.query(app, "select group_concat(\"Latitude\") from (select \"Latitude\" from \"LocationData\" order by 1)"));

        start(DataService.class);
        assertTrue(AppHost.settle(() -> sent("LocationData"), 20000));

        // the service's end stops the GPS updates
        services.remove(0).destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aGeofenceTransitionIsStoredSentAndOpensTheReport() throws Exception {
        ContainerActivity activity = desktop();
        start(GeofenceService.class);
        SharedPreferences registered = PreferenceManager.getDefaultSharedPreferences(app);
        // GeofenceService marks each fence it registered with a true preference under the fence
        // code.
        assertTrue(AppHost.settle(() -> registered.getBoolean("ZL/0001", false), 5000));

        // Play services delivering the entry into ZL/0001 through the PendingIntent it was given
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Geofence geofence = new Geofence.Builder().setRequestId("ZL/0001").setCircularRegion(52.2297, 21.0122, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The fence is parcelled to bytes and sent as a list of byte arrays, together with the
        // transition type and a triggering fix inside the 200 m circle.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        pendingIntent.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", position(52.2299, 21.0125, 6)));
        assertTrue(AppHost.settle(() -> "ZL/0001".equals(AppHost.query(app, "select \"GeofenceCode\" from \"GeofenceEvent\"")), 10000));
        // After the entry the fence's Finish column reads 1.
        assertEquals("1", AppHost.query(app, "select \"Finish\" from \"Geofence\" where \"GeofenceCode\" = 'ZL/0001'"));

        start(DataService.class);
        // The wait needs both the event sent and an ACTION_RUN broadcast present before delivery.
        assertTrue(AppHost.settle(() -> sent("GeofenceEvent") && !runBroadcasts().isEmpty(), 20000));
        runBroadcasts().forEach(intent -> deliverAsAndroid(activity, intent));
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ReportFragment, 10000));
    }

    /** The ACTION_RUN broadcasts sent so far (none while the service's thread is adding one: asked again). */
    private List<Intent> runBroadcasts() {
        try {
            // The service's thread may add to the broadcast list while it is streamed; the
            // resulting ConcurrentModificationException becomes an empty list, which fails the
            // settle condition so it polls again.
            return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getBooleanExtra(Intent.ACTION_RUN, false))
                    .collect(java.util.stream.Collectors.toList());
        } catch (java.util.ConcurrentModificationException e) {
            return java.util.Collections.emptyList();
        }
    }

    /** Android hands a receiver that an activity registered the activity as its context (Robolectric its ContextImpl). */
    private void deliverAsAndroid(ContainerActivity activity, Intent intent) {
        // Only receivers registered with this activity's base context and matching the action get
        // the intent, and onReceive is handed the activity itself as the context.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.context == activity.getBaseContext() && receiver.intentFilter.matchAction(intent.getAction()))
                receiver.broadcastReceiver.onReceive(activity, intent);
    }

    @Test
    public void bootStartsTheActiveServicesAndClearsTheGeofenceRegistrations() throws Exception {
        // The provisioning activity is finished, so the boot path is tested without a screen.
        AppHost.provision().finish();
        start(GeofenceService.class);
        SharedPreferences registered = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(AppHost.settle(() -> registered.getBoolean("ZL/0002", false), 5000));
        // Drains the starts made so far, so the comparison below sees only the starts caused by
        // the boot broadcast.
        startedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A condition that never holds just waits out the limit so the broadcast can be handled.
        AppHost.settle(() -> false, 500);
        assertEquals(ACTIVE_SERVICES, startedServices());
        // Boot removes the registration marks, so the fences will be registered again.
        assertFalse(registered.contains("ZL/0002"));
    }
}
