/*
 * Drives an order's long-press action sheet in the orders list under Robolectric and checks what
 * each item hands off. The private helpers build on each other. ordersList opens the list and
 * waits for three rows. actionSheet long-presses a row and returns the newest dialog. choose taps
 * a sheet item by its title and returns the next intent the activity started. item reads the
 * sheet's data straight out of the list fragment by reflection. install registers a package with
 * one activity and one intent filter in the shadow package manager, so implicit intents can
 * resolve to it. The last test calls two private launch methods by reflection to check the intents
 * the map app would receive.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pl.rennero.mspeed.list.DialogDataModel;
import pl.rennero.mspeed.list.ListFragment;
import pl.rennero.mspeed.utils.DataUtils;
import pl.rennero.speedmap.json.JsonParser;
import pl.rennero.speedmap.layer.model.LayersConfig;
import pl.rennero.speedmap.location.model.DefinedLocation;
import pl.rennero.speedmap.location.model.ExactPoints;
import pl.rennero.speedmap.location.model.Position;
import pl.rennero.speedmap.routing.model.RouteRequest;
import pl.rennero.speedmap.trace.model.SingleTraceRequest;

/** The action sheet of an order (long press in the orders list) and the SpeedMap hand-off. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest extends WithServer {

    /** Logged in as demo, the Orders tile tapped and the row of the list long-pressed: the order's action sheet. */
    private static AlertDialog actionSheet(ContainerActivity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.listRecyclerView);
        // Resetting first ensures the dialog found below is the one this long press opened, not
        // one left over from an earlier call.
        ShadowAlertDialog.reset();
        // getChildAt counts the laid-out children of the RecyclerView, so the row index refers to
        // a row currently on screen.
        list.getChildAt(row).performLongClick();
        // Fails the test if no dialog appears within 5000 ms.
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ContainerActivity ordersList() throws Exception {
        ContainerActivity activity = AppHost.openTile("Orders", ListFragment.class);
        // Three rows come back from the server's orders, and waiting for all three makes row
        // indices 0 to 2 valid for the later steps.
        assertTrue(AppHost.settle(() -> ((RecyclerView) activity.findViewById(R.id.listRecyclerView)).getChildCount() == 3, 10000));
        return activity;
    }

    /** The item of the sheet with that title tapped; what the app hands to the host afterwards. */
    private static Intent choose(ContainerActivity activity, int row, String item) throws Exception {
        AlertDialog sheet = actionSheet(activity, row);
        // The titles are turned into a list so that the chosen item's position can be looked up by
        // its text.
        List<CharSequence> items = Arrays.asList(shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(items.indexOf(item));
        // The condition never holds, so this call only waits 400 ms for the click's work to run.
        // Its result is ignored.
        AppHost.settle(() -> false, 400);
        // Reading the intent also removes it from the shadow's queue, so each call sees only what
        // this click started. The result is null when the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The data of the sheet's item with that title, as the list holds it. */
    private static JSONObject item(ContainerActivity activity, String title) throws Exception {
        // The field is private, so it is opened by reflection. Its list describes the items of the
        // sheet last shown.
        Field field = ListFragment.class.getDeclaredField("mDialogDataModelList");
        field.setAccessible(true);
        // field.get needs the current fragment to be a ListFragment, so this helper only works
        // while the list is on screen.
        for (DialogDataModel model : (List<DialogDataModel>) field.get(AppHost.current(activity)))
            if (model.getTitle().equals(title))
                return model.getData();
        // A missing title fails the test instead of returning null.
        throw new AssertionError("no item " + title);
    }

    /** An app installed on the host: its launcher activity, or the activity for the intent filter. */
    private static void install(String packageName, IntentFilter filter) {
        // The shadow of the application's package manager is used, so the package stays visible to
        // every later intent resolution in this test.
        ShadowPackageManager packageManager = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        // The activity name is derived from the package: org.example.browser gives
        // org.example.browser.MainActivity.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(component);
        // Without the filter, implicit intents such as ACTION_VIEW with an https address would not
        // resolve to this package.
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void theActionSheetOfAnOrderDialsTextsAndNavigatesToItWithoutTheLicensedMapView() throws Exception {
        ContainerActivity activity = ordersList();
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        // Only https views are accepted, matching the map address that Navigate produces below.
        browser.addDataScheme("https");
        install("org.example.browser", browser);

        AlertDialog sheet = actionSheet(activity, 0);
        assertEquals("ZL/0001", shadowOf(sheet).getTitle().toString());
        // The exact order of all seven items is checked. The helpers elsewhere pick items by
        // title, so they do not depend on this order.
        assertEquals(Arrays.asList("Call", "Send SMS", "Navigate", "Map view", "Delivery report", "Order details",
                "Notify the customer"), Arrays.asList(shadowOf(sheet).getItems()).stream().map(String::valueOf).toList());
        // Dismissed so that the next long press opens a fresh sheet.
        sheet.dismiss();

        Intent call = choose(activity, 0, "Call");
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+48600100200"), call.getData());

        Intent sms = choose(activity, 0, "Send SMS");
        assertEquals(Uri.parse("sms:+48600100200"), sms.getData());
        // sms_body is the extra the messaging app reads as the prefilled text.
        assertEquals("Order ZL/0001 to Warszawa, Marszalkowska 1 is on its way", sms.getStringExtra("sms_body"));

        Intent navigation = choose(activity, 0, "Navigate");
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // Navigate builds a plain https map address with the order's coordinates as the
        // destination.
        assertEquals("https://www.google.com/maps?daddr=52.2297,21.0122", navigation.getDataString());

        // Map view starts no activity in this setup.
        assertNull(choose(activity, 0, "Map view"));

        assertNull(choose(activity, 0, "Delivery report"));
        // Delivery report starts no intent either. Instead, the report fragment replaces the list
        // inside the app.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof pl.rennero.mspeed.report.ReportFragment, 5000));
        activity.onBackPressed();
        // After going back, the test waits for the three rows to be laid out again, because row 2
        // is used next.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ListFragment
                && ((RecyclerView) activity.findViewById(R.id.listRecyclerView)).getChildCount() == 3, 5000));
        choose(activity, 2, "Order details");
        // The details screen of the third row is recognised by the order number in its text.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof pl.rennero.mspeed.detail.DetailInformationFragment
                && AppHost.screenText(activity.findViewById(R.id.containerFrameLayout)).contains("ZL/0003"), 5000));
    }

    @Test
    public void theRemoteRequestReachesTheStandInAndItsAnswerIsShown() throws Exception {
        ContainerActivity activity = ordersList();
        // Row 1's item sends a request to the server. The answer shows up as a toast, which may
        // take up to 10000 ms.
        choose(activity, 1, "Notify the customer");
        assertTrue(AppHost.settle(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Order ZL/0002: +48600100300 notified (1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedMapGetsTheOrdersRouteWithItsLayersAndTheTraceFromTheStandIn() throws Exception {
        ContainerActivity activity = ordersList();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher filter is enough here, because the launch methods address the map app's
        // package explicitly.
        install("pl.rennero.speedmap", launcher);
        // Opening row 1's sheet fills the fragment's item list that item() reads below. It is then
        // dismissed without choosing anything.
        actionSheet(activity, 1).dismiss();
        // The licence check is false here, so the sheet's own items never reach the launch methods
        // tested next.
        assertFalse(DataUtils.licenseModule(activity, "MOB_0050"));

        // the licensed path of Navigate (MOB_0050), called behind the check
        Method launchNavigation = DataUtils.class.getDeclaredMethod("launchNavigation", android.content.Context.class,
                android.view.View.class, String.class);
        launchNavigation.setAccessible(true);
        // A static method is invoked with a null target. The Navigate item's data is passed as a
        // JSON string.
        launchNavigation.invoke(null, activity, activity.findViewById(R.id.listRecyclerView), item(activity, "Navigate").toString());
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The started intent is explicit, addressed by component to the map app's package.
        assertEquals("pl.rennero.speedmap", route.getComponent().getPackageName());
        // The route request extra is JSON and is parsed back into the map library's model with its
        // shared parser.
        RouteRequest request = JsonParser.INSTANCE.readValue(route.getStringExtra(RouteRequest.EXTRAS_KEY), RouteRequest.class);
        // Index 1 of the route's points is checked as the destination, which must be a
        // DefinedLocation.
        DefinedLocation destination = (DefinedLocation) request.getPoints().get(1);
        assertEquals("Beta S.A.", destination.getLabel());
        assertEquals(50.0614, destination.getPosition().getLat(), 1e-4);
        assertEquals(19.9366, destination.getPosition().getLon(), 1e-4);
        // An empty result from isValid is taken as the request passing its own validation.
        assertTrue(request.isValid().isEmpty());
        LayersConfig layers = JsonParser.INSTANCE.readValue(route.getStringExtra(LayersConfig.EXTRAS_KEY), LayersConfig.class);
        // The layers extra carries the same destination label on the first point of the first
        // layer.
        assertEquals("Beta S.A.", layers.getLayers().get(0).getPoints().get(0).getLocation().getLocation().getLabel());
        // The access extra is checked only for being longer than 600 characters. Its content is
        // not read.
        assertTrue(route.getStringExtra("access").length() > 600);

        // the licensed path of Map view (MOB_0500): the stand-in's points for the order, then launchMapView
        JSONObject mapView = item(activity, "Map view");
        JSONObject remote = mapView.getJSONObject("RemoteData");
        // The request number and request type are copied from the item into the payload before it
        // is sent, so the server knows what is asked.
        remote.put("Request", mapView.getInt("RemoteRequest")).put("RequestType", mapView.getInt("RemoteRequestType"));
        // The server's answer is passed unchanged to launchMapView below.
        JSONObject answer = DataUtils.requestEndpointData(activity, mapView.getString("RemoteUrl"), false, remote);
        Method launchMapView = DataUtils.class.getDeclaredMethod("launchMapView", android.content.Context.class, JSONObject.class);
        launchMapView.setAccessible(true);
        launchMapView.invoke(null, activity, answer);
        Intent trace = shadowOf(activity).getNextStartedActivity();
        assertEquals("pl.rennero.speedmap", trace.getComponent().getPackageName());
        SingleTraceRequest single = JsonParser.INSTANCE.readValue(trace.getStringExtra(SingleTraceRequest.EXTRAS_KEY), SingleTraceRequest.class);
        // The trace path must be an ExactPoints. Three positions are expected, and the last one
        // must carry the destination latitude and a transit radius of 50.
        List<Position> points = ((ExactPoints) single.getPath()).getPoints();
        assertEquals(3, points.size());
        assertEquals(50.0614, points.get(2).getLat(), 1e-4);
        assertEquals(50.0, points.get(2).getTransitRadius(), 0);
        assertTrue(trace.getStringExtra("access").length() > 600);
    }
}
