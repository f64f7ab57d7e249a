/*
 * Runs the scanner screens and the order anomaly under Robolectric against the test server. The
 * scanner screens write their state as HTML into a WebView. page reads the data last loaded into
 * it, so awaitPage waits for a text in that HTML rather than in views. Codes enter in three ways:
 * typed into a barcode field with Enter through type, returned by the host's ZXing app through
 * AppHost.zxingScan, or sent as a broadcast carrying the code in an extra. choose picks an item by
 * its text in the newest single-choice dialog. Two tests finish by waiting for sync to mark a
 * stored row as sent.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import pl.rennero.mspeed.anomaly.AnomalyFragment;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.list.ListFragment;
import pl.rennero.mspeed.scanner.BarcodeScannerFragment;
import pl.rennero.mspeed.scanner.InventoryScannerFragment;
import pl.rennero.mspeed.scanner.ParametrisationFragment;
import pl.rennero.mspeed.scanner.ScannerAnomayFragment;
import pl.rennero.mspeed.scanner.ToolboxFragment;
import pl.rennero.mspeed.service.DataService;

/** The route scanner, the inventory, the order anomaly and the scanner inputs, from login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends WithServer {

    @Test
    public void aRouteIsScannedWithAKnownAndAnUnknownParcelAndClosed() throws Exception {
        ContainerActivity activity = AppHost.openTile("Route scanner", BarcodeScannerFragment.class);
        awaitPage(activity, "Scan the route card");
        // The route card is typed. Its page then names the route and its parcel count.
        type(activity, R.id.scannerBarcode, "TR-100");
        awaitPage(activity, "Route TR-100 (Warszawa - Krakow): 3 parcels");

        // the camera scanner: the host's ZXing app answers with the code it read
        AppHost.zxingScan(activity, AppHost.current(activity).getView().findViewById(R.id.scannerButton), "GATE-1");
        awaitPage(activity, "Hub Warszawa, gate 1: scan the parcels of route TR-100");

        // The code arrives as a broadcast, with no field typed.
        activity.sendBroadcast(new Intent("mspeed.scan").putExtra("com.symbol.datawedge.data_string", "PL1001"));
        awaitPage(activity, "Parcel PL1001 scanned: 1 of 3 parcels");

        // a parcel of no route: the toolbox offers the anomaly report, which goes back to the scanner
        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "PL9999"));
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ToolboxFragment, 10000));
        View toolbox = AppHost.current(activity).getView();
        assertTrue(AppHost.screenText(toolbox).contains("Parcel PL9999 is not on route TR-100"));
        AppHost.button(toolbox, "Report an anomaly").performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ScannerAnomayFragment, 10000));
        View anomalyView = AppHost.current(activity).getView();
        // Focusing the code field opens the anomaly list. The choice is then confirmed with the
        // positive button.
        anomalyView.findViewById(R.id.scannerAnomalyCode).requestFocus();
        AlertDialog dialog = choose("Wet parcel");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText chosen = anomalyView.findViewById(R.id.scannerAnomalyCode);
        // The field shows the chosen name, while the scanner's page later reports the anomaly by
        // its code.
        assertTrue(AppHost.settle(() -> chosen.getText().toString().equals("Wet parcel"), 5000));
        ((EditText) anomalyView.findViewById(R.id.scannerAnomalyDescription)).setText("box soaked");
        anomalyView.findViewById(R.id.scannerAnomalyCommit).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof BarcodeScannerFragment, 10000));
        awaitPage(activity, "Anomaly WET (box soaked) reported for parcel PL9999");

        // closing with parcels missing asks first, and the answer goes back to the stand-in
        AppHost.current(activity).getView().findViewById(R.id.close).performClick();
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString().startsWith("2 parcels of route TR-100 are missing"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming closes the route and lists the missing parcels and the anomaly count.
        awaitPage(activity, "Route TR-100 closed: 1 of 3 parcels scanned, missing: PL1002, PL1003, anomalies: 1");
    }

    @Test
    public void anUnmeasuredParcelIsParametrisedWithinTheWeightLimit() throws Exception {
        ContainerActivity activity = AppHost.openTile("Route scanner", BarcodeScannerFragment.class);
        awaitPage(activity, "Scan the route card");
        type(activity, R.id.scannerBarcode, "TR-100");
        awaitPage(activity, "Scan the hub gate");
        // Each step can be typed in place of the camera or a broadcast.
        type(activity, R.id.scannerBarcode, "GATE-2");
        awaitPage(activity, "gate 2");
        // PL1002 leads to the measuring screen instead of being counted straight away.
        type(activity, R.id.scannerBarcode, "PL1002");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ParametrisationFragment, 10000));
        View view = AppHost.current(activity).getView();
        assertTrue(AppHost.screenText(view).contains("Measure parcel PL1002"));

        ((EditText) view.findViewById(R.id.lengthValue)).setText("40");
        ((EditText) view.findViewById(R.id.widthValue)).setText("30");
        ((EditText) view.findViewById(R.id.heightValue)).setText("20");
        ((EditText) view.findViewById(R.id.weightValue)).setText("40");
        // A weight of 40 is over the limit the message names, so a dialog appears and the
        // measuring screen stays.
        view.findViewById(R.id.parametrisationCommit).performClick();
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("at most 31.5 kg"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(AppHost.current(activity) instanceof ParametrisationFragment);

        ((EditText) view.findViewById(R.id.weightValue)).setText("5.5");
        // 5.5 is within the limit, so the scanner comes back and its page repeats the
        // measurements.
        view.findViewById(R.id.parametrisationCommit).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof BarcodeScannerFragment, 10000));
        awaitPage(activity, "Parcel PL1002 measured 40 x 30 x 20 cm, 5.5 kg: 1 of 3 parcels of route TR-100");
    }

    @Test
    public void anInventoryIsCountedAndClosed() throws Exception {
        ContainerActivity activity = AppHost.openTile("Inventory", InventoryScannerFragment.class);
        awaitPage(activity, "No inventory is open");
        // The add button opens an inventory, whose page is matched only by the ending of its
        // heading.
        AppHost.current(activity).getView().findViewById(R.id.addInventory).performClick();
        awaitPage(activity, ": scan the parcels");

        type(activity, R.id.inventoryBarcode, "PL1001");
        awaitPage(activity, "1 parcels, 1 scans");
        AppHost.zxingScan(activity, AppHost.current(activity).getView().findViewById(R.id.scannerButton), "PL1001");
        // The same parcel scanned twice counts as one parcel with two scans.
        awaitPage(activity, "1 parcels, 2 scans");
        activity.sendBroadcast(new Intent("mspeed.scan").putExtra("com.symbol.datawedge.data_string", "PL7777"));
        // PL7777 is unknown, yet it still counts as a parcel: 2 parcels, 3 scans, 1 unknown.
        awaitPage(activity, "2 parcels, 3 scans, 1 unknown (PL1001 x2, PL7777 x1)");

        AppHost.current(activity).getView().findViewById(R.id.close).performClick();
        awaitPage(activity, "closed: 2 parcels, 3 scans, 1 unknown");
        // After closing, the add button is visible again, so another inventory can be opened.
        assertEquals(View.VISIBLE, AppHost.current(activity).getView().findViewById(R.id.addInventory).getVisibility());
    }

    @Test
    public void anOrderAnomalyIsStoredAndSentAndAScanReachesTheOrdersList() throws Exception {
        ContainerActivity activity = AppHost.openTile("Orders", ListFragment.class);
        RecyclerView orders = activity.findViewById(R.id.listRecyclerView);
        assertTrue(AppHost.settle(() -> orders.getChildCount() > 1, 10000));

        // DataWedge scans into the list's barcode field, which hands the code to the list's scanner lookup: the order's detail
        activity.sendBroadcast(new Intent("mspeed.scan").putExtra("com.symbol.datawedge.data_string", " ZL/0002 "));
        // The spaces around the broadcast code are gone by the time getBarcode returns, and the
        // matching order's details open.
        assertTrue(AppHost.settle(() -> "ZL/0002".equals(activity.getBarcode())
                && AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        AppHost.button(AppHost.current(activity).getView(), "Anomaly").performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof AnomalyFragment, 10000));
        View view = AppHost.current(activity).getView();
        assertTrue(AppHost.screenText(view).contains("Anomaly of order ZL/0002"));
        // Tapping the code field opens the anomaly list. No confirm button is pressed here, unlike
        // the scanner anomaly.
        view.findViewById(R.id.anomalyCode).performClick();
        choose("Wrong address");
        ((EditText) view.findViewById(R.id.anomalyDescription)).setText("No such street number");
        view.findViewById(R.id.anomalyCommit).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));

        // Three columns are joined with | so that a single query returns them. The anomaly column
        // holds JSON with the chosen code.
        String row = "select \"Anomaly\" || '|' || \"Description\" || '|' || \"CommitState\" from \"OrderAnomaly\" where \"OrderId\" = 2";
        String stored = AppHost.query(activity, row);
        // A CommitState of 1 right after saving marks the row as not yet sent.
        assertTrue(stored, stored.contains("\"code\":\"ADR\"") && stored.endsWith("|No such street number|1"));

        // Waits until sync sets the row's CommitState to 0.
        assertTrue(AppHost.syncUntil(() -> AppHost.query(activity, row).endsWith("|0")));
    }

    /** A code typed into the screen's barcode field and Enter pressed, as a keyboard wedge scanner does. */
    private static void type(ContainerActivity activity, int field, String code) {
        EditText barcode = AppHost.current(activity).getView().findViewById(field);
        barcode.setText(code);
        // Enter is what submits the code. Setting the text alone does not.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The item with the text picked in the single-choice dialog the screen shows. */
    private static AlertDialog choose(String text) throws Exception {
        // Waits until the newest dialog is showing, so a dialog that has not opened yet is not
        // read.
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The item click is delivered with a null view and the position as id.
                items.performItemClick(null, i, i);
                return dialog;
            }
        // A missing text fails the test.
        throw new AssertionError("no item " + text);
    }

    private static String page(ContainerActivity activity) {
        Fragment screen = AppHost.current(activity);
        // Each missing step (fragment, view or WebView) yields an empty string, so awaitPage can
        // poll before the page exists.
        WebView web = screen == null || screen.getView() == null ? null : screen.getView().findViewById(R.id.webView);
        // Only content passed through loadData is seen here.
        ShadowWebView.LoadData data = web == null ? null : shadowOf(web).getLastLoadData();
        return data == null ? "" : data.data;
    }

    private static void awaitPage(ContainerActivity activity, String text) throws InterruptedException {
        BooleanSupplier shown = () -> page(activity).contains(text);
        // The failure message includes the page as last loaded.
        assertTrue("'" + text + "' not in " + page(activity), AppHost.settle(shown, 10000));
    }
}
