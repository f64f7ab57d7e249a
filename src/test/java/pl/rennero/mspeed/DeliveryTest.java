/*
 * Drives each delivery screen reached from an order's detail through its user interface under
 * Robolectric, then checks what reaches the local database. Each test opens an order with AppHost
 * and taps that screen's tagged button through open. It fills the screen with helpers that mimic
 * the keyboard, a finger, the camera and the gallery, saves, and waits for the detail screen to
 * return before reading rows back with SQL. All but one test end with syncPass, which first
 * requires the new rows to be waiting and then a data service pass to clear them. Steps inside a
 * test must keep their order, since each one waits on the screen state the previous one produced.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.attachment.AttachmentFragment;
import pl.rennero.mspeed.cashOnDelivery.CashOnDeliveryFragment;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.pallets.ReturnOfPalletsFragment;
import pl.rennero.mspeed.returnservice.ReturnOfServiceFragment;
import pl.rennero.mspeed.service.DataService;
import pl.rennero.mspeed.signature.SignatureFragment;

/** The delivery screens of an order, opened from the order's detail. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest extends WithServer {

    @Test
    public void proofOfDeliveryStoresTheNameAndTheSignature() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        // The signature screen is the view tagged 310 in the detail's container. open waits until
        // that fragment is resumed, so the findViewById calls below see its views.
        open(activity, 310, SignatureFragment.class);
        ((EditText) activity.findViewById(R.id.signatureRecipient)).setText("Jan Kowalski");
        SignaturePad pad = activity.findViewById(R.id.signature);
        draw(pad);
        assertFalse(pad.isEmpty());
        // A stroke makes the pad non-empty and the clear button empties it again, so a second
        // stroke is drawn before saving.
        activity.findViewById(R.id.signatureClear).performClick();
        assertTrue(pad.isEmpty());
        draw(pad);

        activity.findViewById(R.id.signatureSave).performClick();
        // The table is read only after the detail screen is back, which is how the test knows the
        // save has finished.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        assertEquals("Jan Kowalski", AppHost.query(activity, "select \"Name\" from \"DeliveryProof\" where \"OrderId\" = 1"));
        // The signature is kept as Base64 text of an image. Decoding it and comparing widths shows
        // it was stored at the pad's full width rather than scaled.
        byte[] jpeg = Base64.decode(AppHost.query(activity, "select \"Signature\" from \"DeliveryProof\""), Base64.DEFAULT);
        Bitmap signature = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(pad.getWidth(), signature.getWidth());
        syncPass(activity, "DeliveryProof");
    }

    @Test
    public void cashOnDeliveryRefusesAnEmptyAmountAndStoresCashAndCardPayments() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        open(activity, 311, CashOnDeliveryFragment.class);
        // Confirming with the amount field empty must show the message dialog, write no payment
        // row and keep the payment screen.
        activity.findViewById(R.id.paymentConfirm).performClick();
        AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        assertEquals("Enter the amount.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", AppHost.query(activity, "select count(*) from \"DeliveryPayment\""));
        assertTrue(AppHost.current(activity) instanceof CashOnDeliveryFragment);

        // The amount is typed key by key so the field's input filters act on it. The stored 120.50
        // shows the comma taken as the decimal point and only two decimals kept. With no other
        // option chosen, the row gets PLN as its currency and cash as its method.
        type(activity.findViewById(R.id.paymentAmount), "120,505");
        ((EditText) activity.findViewById(R.id.paymentDescription)).setText("in full");
        activity.findViewById(R.id.paymentConfirm).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        assertEquals("120.50|PLN|in full|cash", AppHost.query(activity,
                "select \"Amount\" || '|' || \"Currency\" || '|' || \"Description\" || '|' || \"Method\" from \"DeliveryPayment\""));

        // the card: the host's paymax app is started for a result and answers with its payment_result
        ComponentName paymax = new ComponentName("pl.rennero.mspeed.paymax", "pl.rennero.mspeed.paymax.MainActivity");
        // The payment app is registered before the screen is opened again; the started intent
        // below must name exactly this component.
        AppHost.install(paymax, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        open(activity, 311, CashOnDeliveryFragment.class);
        // The card option is chosen before the amount is typed. Confirming then starts the payment
        // app for a result, with the amount as a string extra, instead of writing a row at once.
        activity.findViewById(R.id.paymaxPayment).performClick();
        type(activity.findViewById(R.id.paymentAmount), "80");
        activity.findViewById(R.id.paymentConfirm).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(paymax, started.getComponent());
        assertEquals("80", started.getStringExtra("amount"));
        // The payment app's answer is RESULT_OK with a JSON payment_result. Its transactionId and
        // status end up in the card row's TransactionId and PaymentStatus.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("payment_result", "{\"transactionId\":\"T-77\",\"status\":\"APPROVED\"}"));
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        // The card row is selected by its Method, because the cash row from the first half is
        // still in the table. The amount stays 80 as typed, with no decimals added.
        assertEquals("80|card|T-77|APPROVED", AppHost.query(activity, "select \"Amount\" || '|' || \"Method\" || '|' || "
                + "\"TransactionId\" || '|' || \"PaymentStatus\" from \"DeliveryPayment\" where \"Method\" = 'card'"));
        // The pass covers both payment rows, the cash one and the card one.
        syncPass(activity, "DeliveryPayment");
    }

    @Test
    public void returnOfPalletsSavesTheEnteredAmountOfEachRow() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        open(activity, 312, ReturnOfPalletsFragment.class);
        RecyclerView list = activity.findViewById(R.id.returnOfPalletsRecyclerView);
        // The order has two pallet kinds, one list row each. The first row's text is its name
        // followed by the numbers 2 and 0.
        assertTrue(AppHost.settle(() -> list.getChildCount() == 2, 5000));
        assertEquals("EUR pallet\n2\n0\n", AppHost.screenText(list.getChildAt(0)));
        // Each amount is set and confirmed with Enter on its own row, as a user would enter it.
        enter(list.getChildAt(0).findViewById(R.id.returnOfPalletsAmount), "3");
        enter(list.getChildAt(1).findViewById(R.id.returnOfPalletsAmount), "4");

        // a store that refuses the rows keeps the screen, so nothing is shown as saved
        SQLiteDatabase db = DatabaseHelper.self(activity).getWritableDatabase();
        // Renaming the table makes the save fail from outside the app. The screen must then stay
        // on the pallets for the whole 2 s.
        db.execSQL("alter table \"PalletReturn\" rename to \"PalletReturnAway\"");
        activity.findViewById(R.id.returnOfPalletsSave).performClick();
        assertFalse(AppHost.settle(() -> !(AppHost.current(activity) instanceof ReturnOfPalletsFragment), 2000));
        // The table gets its name back before the second save, so that save can write both rows.
        db.execSQL("alter table \"PalletReturnAway\" rename to \"PalletReturn\"");

        activity.findViewById(R.id.returnOfPalletsSave).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        // group_concat joins the two saved rows: EUR pallet with 3 and H1 box with 4, the amounts
        // entered above.
        assertEquals("EUR pallet:3,H1 box:4", AppHost.query(activity,
                "select group_concat(\"Box\" || ':' || \"Amount\") from \"PalletReturn\" where \"OrderId\" = 1"));
        // Both rows share one Guid, so one save writes its rows as a single group.
        assertEquals("1", AppHost.query(activity, "select count(distinct \"Guid\") from \"PalletReturn\""));
        syncPass(activity, "PalletReturn");
    }

    @Test
    public void anOrderWithoutPalletsOrDocumentsStaysOnTheirScreensAtSave() throws Exception {
        // Order 2 has no pallets and no documents, so neither save has anything to write and each
        // screen must stay open for its 1 s.
        ContainerActivity activity = AppHost.openOrder(2);
        open(activity, 312, ReturnOfPalletsFragment.class);
        activity.findViewById(R.id.returnOfPalletsSave).performClick();
        assertFalse(AppHost.settle(() -> !(AppHost.current(activity) instanceof ReturnOfPalletsFragment), 1000));
        // Back returns to the order's detail, where open can find the button tagged 313.
        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, 313, ReturnOfServiceFragment.class);
        activity.findViewById(R.id.returnOfServiceSave).performClick();
        assertFalse(AppHost.settle(() -> !(AppHost.current(activity) instanceof ReturnOfServiceFragment), 1000));
    }

    @Test
    public void returnOfServiceStoresTheCheckedDocuments() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        open(activity, 313, ReturnOfServiceFragment.class);
        RecyclerView list = activity.findViewById(R.id.returnOfServiceRecyclerView);
        // Three documents are listed. The middle row's text begins with its number and then its
        // type.
        assertTrue(AppHost.settle(() -> list.getChildCount() == 3, 5000));
        assertTrue(AppHost.screenText(list.getChildAt(1)).startsWith("FV/0001\nInvoice\n"));
        // Ticking the first and third rows leaves the invoice out, so only document ids 1 and 3
        // are expected in the table.
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        list.getChildAt(2).findViewById(R.id.checkBox).performClick();

        activity.findViewById(R.id.returnOfServiceSave).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        assertEquals("1:WZ/0001,3:PP/0001", AppHost.query(activity,
                "select group_concat(\"DocumentId\" || ':' || \"Document\") from \"ServiceReturn\" where \"OrderId\" = 1"));
        syncPass(activity, "ServiceReturn");
    }

    @Test
    public void attachmentsFromTheCameraAndTheGalleryAreListedOpenedDeletedAndSaved() throws Exception {
        // the public pictures folders are on the external storage, as on a device (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ContainerActivity activity = AppHost.openOrder(0);
        AppHost.install(new ComponentName("com.android.camera", "com.android.camera.Camera"),
                MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
        open(activity, 314, AttachmentFragment.class);

        // saved with nothing listed: the order has no attachment, so the configured camera request takes one unseen
        activity.findViewById(R.id.attachmentSave).performClick();
        // Saving with an empty list starts the camera for a result; takePicture then does the
        // camera app's part.
        assertTrue(AppHost.settle(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        takePicture(activity);
        // The stored value is a file path, and that file must exist once the picture has been
        // written into it.
        assertTrue(new File(AppHost.query(activity, "select \"Attachment\" from \"OrderAttachment\" where \"OrderId\" = 1")).isFile());

        // the renneRo cropper chosen as the camera: installed, but its licence module MOB_0060 is refused
        Menu menu = ((Toolbar) activity.findViewById(R.id.attachmentToolbar)).getMenu();
        AppHost.install(new ComponentName("pl.rennero.cropper", "pl.rennero.cropper.MainActivity"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        setCamera(activity, "{\"package\": \"pl.rennero.cropper\"}");
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // The setting goes back to SQL NULL, so the next tap on the first item starts the camera's
        // capture request again.
        setCamera(activity, null);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        takePicture(activity);
        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        RecyclerView list = activity.findViewById(R.id.attachmentContainer);
        // Two entries are listed: the second camera picture and the gallery one.
        assertTrue(AppHost.settle(() -> list.getChildCount() == 2, 5000));

        list.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening an entry sends a content URI whose authority is the app's package name, not a
        // plain file path.
        assertEquals("pl.rennero.mspeed", view.getData().getAuthority());
        list.getChildAt(1).findViewById(R.id.attachmentListButton).performClick();
        // Deleting the second entry leaves a single one listed.
        assertTrue(AppHost.settle(() -> list.getChildCount() == 1, 5000));

        activity.findViewById(R.id.attachmentSave).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 10000));
        // Two rows: the picture taken on the first, empty save, plus the one entry still listed
        // after the delete (1 + 1).
        assertEquals("2", AppHost.query(activity, "select count(*) from \"OrderAttachment\" where \"OrderId\" = 1"));
        syncPass(activity, "OrderAttachment");
    }

    /** The configured screen reached from the order's detail by its button. */
    private static <T extends Fragment> T open(ContainerActivity activity, int tag, Class<T> screen) throws Exception {
        // Waits up to 10 s for the detail to show a view with the tag, taps it, then waits until
        // the requested fragment is current and resumed. A timeout fails the assertion; otherwise
        // the fragment is returned cast to the requested class.
        assertTrue(AppHost.settle(() -> activity.findViewById(R.id.containerFrameLayout).findViewWithTag(tag) != null, 10000));
        activity.findViewById(R.id.containerFrameLayout).findViewWithTag(tag).performClick();
        assertTrue(AppHost.settle(() -> screen.isInstance(AppHost.current(activity)) && AppHost.current(activity).isResumed(), 10000));
        return screen.cast(AppHost.current(activity));
    }

    /** Typed one key at a time, as the keyboard does (the input filters see each). */
    private static void type(EditText field, String text) {
        // The field is cleared first, then each character is appended on its own. A filter that
        // rejects or rewrites a key sees the keys in the same order as a user's keystrokes.
        field.setText("");
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    /** An amount typed into a row and confirmed with Enter. */
    private static void enter(EditText field, String amount) {
        field.setText(amount);
        // Only a key-down event for Enter is sent, with no key-up after it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The camera setting, as the settings screen stores it. */
    private static void setCamera(ContainerActivity activity, String value) {
        // The value is bound as an argument, so null stores SQL NULL and JSON text needs no
        // quoting.
        DatabaseHelper.self(activity).getWritableDatabase().execSQL(
                "update \"SystemConfiguration\" set \"EnumValue\" = ? where \"Configuration\" = 'Camera'", new Object[] {value});
    }

    /** The camera app's part: a picture written to the file the Intent names, and RESULT_OK. */
    private static void takePicture(ContainerActivity activity) throws Exception {
        // The next intent started for a result must be the image capture request.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written through the content resolver to the EXTRA_OUTPUT URI, the place
        // the app itself named, as a camera app would do.
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            stream.write(jpeg());
        }
        // No result data is passed, so the app has to find the picture in the file it named.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The condition never holds, so settle spends its whole 300 ms. This gives the app time to
        // handle the result.
        AppHost.settle(() -> false, 300);
    }

    private static byte[] jpeg() {
        // A 64 × 48 picture of one colour, compressed to JPEG at quality 90, serves as the picture
        // for both the camera and the gallery.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** A stroke of a finger across the pad. */
    private static void draw(SignaturePad pad) {
        // One gesture in seven events. Down is at a fifth of the width, then five moves 20 ms
        // apart each step w/10 further right, with y raised by h/5 on odd steps, and up at four
        // fifths after 140 ms. On a 500 × 200 pad, x runs 100, 150 … 350, 400 and y runs 100, 140,
        // 100, 140, 100, 140, 100.
        long time = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, w / 5f, h / 2f, 0));
        for (int i = 1; i <= 5; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, w / 5f + i * w / 10f, h / 2f + (i % 2) * h / 5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 140, MotionEvent.ACTION_UP, 4 * w / 5f, h / 2f, 0));
    }

    /** Another app on the host, reached by the intent filter's action and category. */
    /** A data service pass: the table's waiting rows go to the stand-in, which acknowledges each one. */
    private static void syncPass(ContainerActivity activity, String table) throws Exception {
        // A min of 1 needs at least one row and no row already at 0; an empty table yields null
        // and fails. syncUntil must then bring the max to 0, meaning every row was acknowledged.
        // The table name is put into the SQL unquoted and is always a literal here.
        assertEquals("1", AppHost.query(activity, "select min(\"CommitState\") from \"" + table + "\""));
        assertTrue(AppHost.syncUntil(() -> "0".equals(AppHost.query(activity, "select max(\"CommitState\") from \"" + table + "\""))));
    }
}
