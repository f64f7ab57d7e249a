/*
 * Runs the report screen end to end under Robolectric. deliveryReport opens an order's delivery
 * report with a known GPS fix, card finds a question's card by its index, child picks views inside
 * a card, and answer reads a stored value back. The tests fill and save a report, check that a
 * short name is refused, check a scanned label against the server, show that the unlicensed
 * cropper is refused, and fill a report forced at login whose save is checked online before the
 * desktop appears.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.cardview.widget.CardView;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.report.ReportDataModel;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.service.DataService;

/** Reports and questionnaires, from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends WithServer {

    /** The order's detail, its "Delivery report" button tapped: the report's cards. */
    private static ContainerActivity deliveryReport() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        // the device's last GPS fix, for the current location question
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix is set before the report opens. The saved answer to question 112 is later
        // expected to contain this latitude.
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        View button = AppHost.button(activity.findViewById(R.id.containerFrameLayout), "Delivery report");
        button.performClick();
        // Waiting for card 102 as well as the fragment makes sure the cards are built before any
        // test reads them.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ReportFragment
                && card(activity, 102) != null, 10000));
        return activity;
    }

    /** The card of the report's question with the given index, or null when it is not shown. */
    private static CardView card(ContainerActivity activity, int question) {
        LinearLayout container = activity.findViewById(R.id.reportContainer);
        // A linear scan of the container's children. A card matches when its tag is a question
        // model with the requested index. A missing container gives null rather than an exception.
        for (int i = 0; container != null && i < container.getChildCount(); i++)
            if (container.getChildAt(i).getTag() instanceof ReportDataModel.reportQuestionDataModel
                    && ((ReportDataModel.reportQuestionDataModel) container.getChildAt(i).getTag()).getIndex() == question)
                return (CardView) container.getChildAt(i);
        return null;
    }

    /** The card's n-th view of the given class. */
    private static <T extends View> T child(CardView card, Class<T> type, int n) {
        // The card's first child is taken as the layout that holds the question's views.
        ViewGroup layout = (ViewGroup) card.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (type.isInstance(layout.getChildAt(i)) && n-- == 0)
                return type.cast(layout.getChildAt(i));
        return null;
    }

    private static String answer(ContainerActivity activity, int question) {
        // The index is bound as a string argument. A question without a row gives null, which the
        // refused-save test relies on.
        return AppHost.query(activity, "select \"Value\" from \"ReportAnswer\" where \"QuestionIndex\" = ?", String.valueOf(question));
    }

    @Test
    public void theDeliveryReportIsFilledCheckedAtTheStandInAndSavedLocally() throws Exception {
        ContainerActivity activity = deliveryReport();
        child(card(activity, 102), EditText.class, 0).setText("Jan Nowak");
        // the packages default to the sum that the configured query gives, a number
        assertEquals("7", child(card(activity, 103), EditText.class, 0).getText().toString());
        child(card(activity, 103), EditText.class, 0).setText("3");
        child(card(activity, 108), Switch.class, 0).setChecked(true);
        child(card(activity, 109), Switch.class, 1).setChecked(true);
        child(card(activity, 113), Switch.class, 1).setChecked(true);
        // Card 115 is built only after the switches above are set, so the test waits for it.
        assertTrue(AppHost.settle(() -> card(activity, 115) != null, 5000));

        EditText barcode = child(card(activity, 115), EditText.class, 0);
        barcode.setText("ZL/0001");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter sends the label to be checked. An accepted label disables the field, which is what
        // this wait detects.
        assertTrue(AppHost.settle(() -> !barcode.isEnabled(), 10000));

        // the photo: the host's camera app takes it into the file the app hands it
        AppHost.install(new ComponentName("com.android.camera", "com.android.camera.Camera"),
                MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
        // as on a device, the public picture folders lie in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        AppHost.button(card(activity, 111), "Take a photo").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The typed getParcelableExtra overload reads the output URI given to the camera. The JPEG
        // is written there before the result is delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        activity.findViewById(R.id.reportSave).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        // Answer 111 holds a file path, and a non-empty file shows the photo was kept.
        assertTrue(new File(answer(activity, 111)).length() > 0);
        assertEquals("Jan Nowak", answer(activity, 102));
        assertEquals("3", answer(activity, 103));
        assertEquals("ZL/0001", answer(activity, 115));
        // If the latitude is missing, the message argument prints the whole stored value.
        assertTrue(answer(activity, 112), answer(activity, 112).contains("latitude=\"52.2297\""));
        // The accepted label is stored twice: as the answer's Value and in its CustomData.
        assertEquals("ZL/0001", AppHost.query(activity, "select \"CustomData\" from \"ReportAnswer\" where \"QuestionIndex\" = 115"));
        assertEquals("1", AppHost.query(activity, "select min(\"CommitState\") from \"ReportAnswer\""));

        // the data service's pass sends the waiting answers to the stand-in, which acknowledges them
        assertTrue(AppHost.syncUntil(() -> "0".equals(AppHost.query(activity, "select max(\"CommitState\") from \"ReportAnswer\""))));
    }

    @Test
    public void aRecipientNameShorterThanItsMinimumIsMarkedAndNothingIsSavedAndTheUnlicensedCropperIsRefused() throws Exception {
        ContainerActivity activity = deliveryReport();
        // Two characters fall below the card's minimum length, so the save must be refused.
        child(card(activity, 102), EditText.class, 0).setText("Al");
        activity.findViewById(R.id.reportSave).performClick();
        // The 500 ms wait lets the refused save run its course before the test checks that the
        // report screen is still shown.
        AppHost.settle(() -> false, 500);
        assertTrue(AppHost.current(activity) instanceof ReportFragment);
        // The refused card is marked by its background; getDefaultColor reads the card's colour in
        // its plain state.
        assertEquals(Color.parseColor("#FF8A65"), card(activity, 102).getCardBackgroundColor().getDefaultColor());
        // No row at all: a refused save writes none of the answers, not even the valid ones.
        assertNull(AppHost.query(activity, "select 1 from \"ReportAnswer\""));

        // the renneRo cropper chosen in the Camera setting and installed: without licence module MOB_0060 it is not started
        DatabaseHelper.self(activity).getWritableDatabase().execSQL("update \"SystemConfiguration\" set \"EnumValue\" = ? where \"Configuration\" = 'Camera'",
                new Object[] {"{\"value\": null, \"Dictionary\": -998, \"Text\": -701, \"package\": \"pl.rennero.cropper\"}"});
        AppHost.install(new ComponentName("pl.rennero.cropper", "pl.rennero.cropper.MainActivity"),
                Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        AppHost.button(card(activity, 111), "Take a photo").performClick();
        AppHost.settle(() -> false, 300);
        // No activity is started and the licence message appears on the screen instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        String screen = AppHost.screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("This function is not licensed."));
    }

    /** An outside app the host has installed, answering the action. */
    @Test
    public void aWrongLabelIsRefusedByTheStandIn() throws Exception {
        ContainerActivity activity = deliveryReport();
        child(card(activity, 108), Switch.class, 0).setChecked(true);
        // Here the first switch of card 109 is set, unlike the saved-report test; card 115 still
        // appears.
        child(card(activity, 109), Switch.class, 0).setChecked(true);
        child(card(activity, 113), Switch.class, 1).setChecked(true);
        assertTrue(AppHost.settle(() -> card(activity, 115) != null, 5000));
        EditText barcode = child(card(activity, 115), EditText.class, 0);
        barcode.setText("ZL/0002");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A refused label is cleared from the field and the field stays enabled for another scan,
        // the opposite of the accepted case.
        assertTrue(AppHost.settle(() -> barcode.getText().length() == 0, 10000));
        assertTrue(barcode.isEnabled());
    }

    @Test
    public void theForcedReportAtLoginIsSavedOnlineThenTheDesktopIsShown() throws Exception {
        // This user's login leads to a report instead of the desktop. The 30 s wait covers both
        // the login and the report's loading.
        ContainerActivity activity = AppHost.login("kontroler", "check2023");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ReportFragment && card(activity, 201) != null, 30000));
        child(card(activity, 201), EditText.class, 0).setText("123456");
        activity.findViewById(R.id.reportSave).performClick();
        // over the service limit the stand-in refuses the check and adds a question to it
        assertTrue(AppHost.settle(() -> card(activity, 203) != null, 20000));
        // The refused check keeps the report screen open, now with card 203 added.
        assertTrue(AppHost.current(activity) instanceof ReportFragment);
        child(card(activity, 203), EditText.class, 0).setText("2026-12-20");
        activity.findViewById(R.id.reportSave).performClick();
        // The second save is accepted, the desktop appears, and the receipt for report index 2 is
        // stored locally.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment, 20000));
        assertEquals("R/1009/2/1", AppHost.query(activity, "select \"Receipt\" from \"ReportReceipt\" where \"ReportIndex\" = 2"));

        // a question sent as a multiple-choice list takes its choices from its command
        ReportDataModel.reportQuestionDataModel list = new ReportDataModel.reportQuestionDataModel().fromJSON(new JSONObject(
                "{\"QuestionIndex\":204,\"QuestionType\":12,\"Command\":\"SELECT 'W1' AS Key, 'Workshop 1' AS Value\"}"));
        // The first element's shown value is the Value column of the command's only row.
        assertEquals("Workshop 1", list.getElements().get(0).getCommandValue());
    }
}
