/*
 * Drives two flows through the running app with the AppHost helpers. The first opens the
 * dispatcher list from its tile and moves to the next day with a swipe. It then narrows the rows
 * through the toolbar's report form and opens one stop's detail. The second walks the vehicle
 * handover from a scanned VIN, brand, model and date, through a commit scan that must repeat that
 * VIN, to a stored row that a sync pass later marks as sent. Every action is followed by an
 * AppHost.settle wait on the expected fragment or text, with a time limit, before anything is
 * asserted.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.dispatcher.DispatcherFragment;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.service.DataService;
import pl.rennero.mspeed.vehicle.VehicleConfirmFragment;
import pl.rennero.mspeed.vehicle.VehicleFragment;
import pl.rennero.mspeed.vehicle.VehicleScanFragment;

/** The dispatcher and the vehicle handover from the desktop's tiles, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherVehicleTest extends WithServer {

    /**
     * The vehicle's VIN: scanned on the first screen, scanned again on the commit screen where it
     * must match, and expected at the head of the stored handover row.
     */
    private static final String VIN = "YV2RT40A5LB123456";

    @Test
    public void theDispatcherShowsTheStandInDayTheNextAfterASwipeFilteredByTheMenuReportAndAStopDetail() throws Exception {
        // The wait needs both the dispatcher fragment and a driver's name in its list, so the
        // assertions below read filled rows and not an empty list.
        ContainerActivity activity = AppHost.openTile("Dispatcher", DispatcherFragment.class);
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DispatcherFragment
                && AppHost.screenText(activity.findViewById(R.id.dispatcherRecyclerView)).contains("Anna Wisniewska"), 20000));
        RecyclerView list = activity.findViewById(R.id.dispatcherRecyclerView);
        // The first day listed is three days before today, written as LocalDate.toString gives it
        // (yyyy-MM-dd), and the rows must contain that text.
        String day = LocalDate.now().minusDays(3).toString();
        String rows = AppHost.screenText(list);
        // The visible rows are the assertion's message, so a failure prints what the list really
        // showed.
        assertTrue(rows, rows.contains(day) && rows.contains("08:00 ZL/0001") && rows.contains("11:30 ZL/0002")
                && rows.contains("09:15 ZL/0003") && rows.contains("Gamma s.c."));

        // row returns the list child that shows the day, and swipeLeft aims its gesture at that
        // child's vertical middle; if no row matches, row gives null and the swipe fails on it.
        swipeLeft(list, row(list, day));
        String next = LocalDate.now().minusDays(2).toString();
        // The next day is two days before today; waiting for a driver's name as well makes sure
        // that day's stops are loaded and not just its header.
        assertTrue(AppHost.settle(() -> AppHost.screenText(list).contains(next)
                && AppHost.screenText(list).contains("Anna Wisniewska"), 20000));
        rows = AppHost.screenText(list);
        // The next day has its own stops: one order gone and two at other times.
        assertTrue(rows, rows.contains("10:00 ZL/0003") && rows.contains("14:00 ZL/0001") && !rows.contains("ZL/0002"));

        // the toolbar's menu report: its answer filters the next request
        Menu menu = ((Toolbar) activity.findViewById(R.id.dispatcherToolbar)).getMenu();
        assertEquals("Filter the drivers", menu.getItem(0).getTitle().toString());
        // performIdentifierAction runs the first item as a tap on it would, which opens the report
        // form.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // first searches the report container depth first, so the wait also covers the moment
        // before the form has built its text field.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ReportFragment
                && first(activity.findViewById(R.id.reportContainer), EditText.class) != null, 10000));
        first(activity.findViewById(R.id.reportContainer), EditText.class).setText("anna");
        activity.findViewById(R.id.reportSave).performClick();
        // The list is looked up again in each check, as the dispatcher screen is shown anew after
        // the report; the null check covers the time before its list exists.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DispatcherFragment
                && activity.findViewById(R.id.dispatcherRecyclerView) != null
                && AppHost.screenText(activity.findViewById(R.id.dispatcherRecyclerView)).contains("Anna Wisniewska"), 20000));
        RecyclerView filtered = activity.findViewById(R.id.dispatcherRecyclerView);
        rows = AppHost.screenText(filtered);
        // The filter keeps the swiped-to day and removes the driver whose name does not contain
        // the typed text.
        assertTrue(rows, rows.contains(next) && rows.contains("14:00 ZL/0001") && !rows.contains("Jan Nowak"));

        // The header of the matching driver's row is the part tapped to open the stop's detail.
        row(filtered, "Anna Wisniewska").findViewById(R.id.headerResourceLayout01).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 20000));
        String detail = AppHost.screenText(activity.findViewById(R.id.containerFrameLayout));
        // The detail joins the stop's day and its time, e.g. the next day followed by " 14:00".
        assertTrue(detail, detail.contains("ZL/0001") && detail.contains("Driver: Anna Wisniewska")
                && detail.contains("Marszalkowska 1") && detail.contains(next + " 14:00"));
    }

    @Test
    public void aVehicleHandoverIsRefusedForAnotherVinThenStoredAndDelivered() throws Exception {
        // the host: the platform knows the type of a pdf file (scan() has the scanner app installed)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        // The wait on the Next button's text makes sure the first handover screen is laid out
        // before its buttons are used.
        ContainerActivity activity = AppHost.openTile("Vehicle handover", VehicleFragment.class);
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof VehicleFragment
                && AppHost.screenText(activity.findViewById(R.id.vehicleNext)).contains("Next"), 20000));

        activity.findViewById(R.id.vehicleManualButton).performClick();
        // The manual button hands a pdf to a viewer: the started Intent carries the type
        // registered above and a URI under the app's own authority.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("pl.rennero.mspeed", viewer.getData().getAuthority());
        // The URI's last path segment names the file in the app's files directory, and its first
        // four bytes must be the PDF header.
        byte[] pdf = Files.readAllBytes(new File(activity.getFilesDir(), viewer.getData().getLastPathSegment()).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4));

        scan(activity, R.id.vehicleVINScanner, VIN, R.id.vehicelVIN);
        // Brand item 0 and model item 1 are the brand and model expected in the stored row at the
        // end.
        choose(activity, R.id.vehicleBrand, 0);
        choose(activity, R.id.vehicleModel, 1);
        // Focusing the date field opens its dialog; OK accepts the preset date, which the final
        // query expects to be today.
        activity.findViewById(R.id.vehicleDate).requestFocus();
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle's result is ignored here: it only gives the dialog time to close.
        AppHost.settle(() -> !date.isShowing(), 1000);
        activity.findViewById(R.id.vehicleNext).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof VehicleScanFragment
                && AppHost.screenText(activity.findViewById(R.id.vehicleScanCommit)).contains("Confirm"), 10000));

        // A different VIN on the commit scan must be refused while the screen stays where it is.
        scan(activity, R.id.vehicleCommitVINScanner, "WDB9634031L000001", R.id.vehicelCommitVIN);
        activity.findViewById(R.id.vehicleScanCommit).performClick();
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        assertTrue(AppHost.current(activity) instanceof VehicleScanFragment);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The scanned VIN differs from the VIN of the vehicle", shadowOf(refusal).getMessage().toString());
        // The refusal is closed before the matching VIN is scanned again.
        refusal.dismiss();

        scan(activity, R.id.vehicleCommitVINScanner, VIN, R.id.vehicelCommitVIN);
        activity.findViewById(R.id.vehicleScanCommit).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof VehicleConfirmFragment, 10000));
        ((EditText) activity.findViewById(R.id.vehicleConfirmDescription)).setText("Scratch on the left door");
        activity.findViewById(R.id.vehicleConfirm).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment, 10000));

        // The columns are joined with '|' into one string, so a single assertEquals checks the
        // VIN, brand, model, date, memo and CommitState of the confirmed row.
        String handover = "select \"VinNumber\" || '|' || \"Brand\" || '|' || \"Model\" || '|' || \"WaypointDate\" || '|' || \"Memo\""
                + " || '|' || \"CommitState\" from \"VehicleHandover\" where \"Confirmed\" = 1";
        assertEquals(VIN + "|Volvo|FM|" + LocalDate.now() + "|Scratch on the left door|1", AppHost.query(activity, handover));

        // Right after confirming, CommitState is 1; the test waits through sync passes until the
        // same row ends in |0.
        assertTrue(AppHost.syncUntil(() -> AppHost.query(activity, handover).endsWith("|0")));
    }

    /**
     * Depth-first search, the view itself first and then each child in order; it returns the first
     * view of the given type, or null when none exists below.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        // The loop condition guards the cast: for a view that is not a ViewGroup the loop ends at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (first(((ViewGroup) view).getChildAt(i), type) != null)
                return first(((ViewGroup) view).getChildAt(i), type);
        return null;
    }

    /**
     * Only children the RecyclerView has attached are searched, so a row scrolled out of view is
     * not found; a null list or no match gives null.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (AppHost.screenText(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** The scanner app answers the scan Intent with the code, and the code reaches the field. */
    private static void scan(ContainerActivity activity, int button, String code, int field) throws Exception {
        AppHost.zxingScan(activity, activity.findViewById(button), code);
        // The field must equal the code exactly, not just contain it.
        assertTrue(AppHost.settle(() -> code.equals(((EditText) activity.findViewById(field)).getText().toString()), 5000));
    }

    /** The field's dictionary dialog: the item chosen and OK. */
    private static void choose(ContainerActivity activity, int field, int item) throws Exception {
        // Focusing the field is what opens its dictionary dialog, taken as the latest AlertDialog
        // shown.
        activity.findViewById(field).requestFocus();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // As in the date step, this only waits for the dialog to close; a dialog still open is not
        // reported.
        AppHost.settle(() -> !dialog.isShowing(), 1000);
    }

    /** A finger drags the row to the left and lifts, the list drawn as the frames go by. */
    private static void swipeLeft(RecyclerView list, View row) {
        // Every event carries the same down time, and event times go forward 16 per move, with the
        // up at down + 200.
        long down = SystemClock.uptimeMillis();
        // The finger starts at 80% of the list's width, on the row's vertical middle.
        float x = list.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        // An off-screen bitmap the size of the list gives draw a canvas, so the list can run its
        // drawing pass between moves as a screen would each frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Each of the 8 moves shifts 5% of the width left; with a width of 1000 the finger
            // goes from 800 to 400.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.05f, y, 0));
            list.draw(frame);
        }
        // The up lands at 40% of the width left of the start, i.e. where the last move ended (800
        // - 400 = 400 for a width of 1000).
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x - list.getWidth() * 0.4f, y, 0));
    }
}
