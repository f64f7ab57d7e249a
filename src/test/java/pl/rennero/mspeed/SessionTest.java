/*
 * Tests the session flow from the program's start through AppHost. Provisioning fills local
 * tables, and login reaches either the desktop or the error screen. A reset with a control number
 * changes the password, and the operator picked on the login screen is kept. Assertions read the
 * screen and count rows through count, a raw count(*) on the app's database.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.login.LoginFragment;
import pl.rennero.mspeed.password.ResetPasswordFragment;
import pl.rennero.mspeed.utils.DataUtils;

/** Provisioning, login, a wrong password and a password reset from the program's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends WithServer {

    private static int count(ContainerActivity activity, String table) {
        // count(*) always gives exactly one row, so moveToFirst needs no check, and
        // try-with-resources closes the cursor. The table name is quoted into the SQL and only
        // literals are passed.
        try (Cursor cursor = DatabaseHelper.self(activity).getReadableDatabase().rawQuery("select count(*) from \"" + table + "\"", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void provisioningFillsTheEndpointAndConfigurationTables() throws Exception {
        ContainerActivity activity = AppHost.provision();
        // Provisioning must write six endpoints and three orders; the configuration table only has
        // to be non-empty.
        assertEquals(6, count(activity, "Endpoint"));
        assertTrue(count(activity, "Configuration") > 0);
        assertEquals(3, count(activity, "Orders"));
    }

    @Test
    public void loginWithTheRightPasswordShowsTheDesktopTilesAndNoLicence() throws Exception {
        ContainerActivity activity = AppHost.login("demo", "demo123");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment
                && ((RecyclerView) activity.findViewById(R.id.desktopRecyclerView)).getChildCount() == 7, 30000));
        String screen = AppHost.screenText(activity.findViewById(R.id.desktopRecyclerView));
        assertTrue(screen, screen.contains("Orders") && screen.contains("Messages") && screen.contains("Settings"));

        // No licence module is granted after this login: the check for MOB_0050 is false and the
        // LicenseModule table is empty.
        assertFalse(DataUtils.licenseModule(activity, "MOB_0050"));
        assertEquals(0, count(activity, "LicenseModule"));
    }

    @Test
    public void aPasswordResetWithTheControlNumberChangesThePassword() throws Exception {
        // Provisioning happens in an activity that is then finished. The next launch is a separate
        // activity that must open on the login screen.
        AppHost.provision().finish();
        ContainerActivity launched = AppHost.launch();
        assertTrue(AppHost.settle(() -> AppHost.current(launched) instanceof LoginFragment, 10000));
        // the system recreates the app on the login screen, as after its process was ended in the background
        ContainerActivity activity = AppHost.recreate(launched);
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof LoginFragment, 10000));
        activity.findViewById(R.id.resetPassword).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ResetPasswordFragment, 10000));
        ((EditText) activity.findViewById(R.id.resetPasswordControlNumber)).setText("1234");
        ((EditText) activity.findViewById(R.id.resetPasswordUsername)).setText("kierowca");
        ((EditText) activity.findViewById(R.id.resetPassword1)).setText("changed1");
        ((EditText) activity.findViewById(R.id.resetPassword2)).setText("changed1");
        // The reset leads back to the login screen. Logging in with the new password then proves
        // the change.
        activity.findViewById(R.id.resetPasswordButton).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof LoginFragment, 30000));

        ((EditText) activity.findViewById(R.id.user)).setText("kierowca");
        ((EditText) activity.findViewById(R.id.password)).setText("changed1");
        activity.findViewById(R.id.login).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment, 30000));
    }

    @Test
    public void theOperatorPickedOnTheLoginScreenIsShownAndKept() throws Exception {
        AppHost.provision().finish();
        ContainerActivity activity = AppHost.launch();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof LoginFragment, 10000));
        EditText operator = activity.findViewById(R.id.operator);
        // Orange is the operator shown before any choice is made.
        assertEquals("Orange", operator.getText().toString());
        operator.requestFocus();
        // Giving the field focus opens the operator list, which the test reads as the latest alert
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The position of Play comes from the key order of getMobileOperator, which the dialog's
        // list is expected to follow.
        int play = new ArrayList<>(activity.getMobileOperator().keySet()).indexOf("Play");
        shadowOf(dialog.getListView()).performItemClick(play);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle(() -> !dialog.isShowing(), 5000));
        assertEquals("Play", operator.getText().toString());
        // The choice is kept both as the shown name and as its id, 2 for Play.
        assertEquals(2, activity.getMobileOperatorId());
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        ContainerActivity activity = AppHost.login("demo", "wrong");
        // The error screen replaces login and shows the wrong-credentials message.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ErrorFragment, 30000));
        String screen = AppHost.screenText(activity.findViewById(R.id.containerFrameLayout));
        assertTrue(screen, screen.contains("Wrong user name or password"));
    }
}
