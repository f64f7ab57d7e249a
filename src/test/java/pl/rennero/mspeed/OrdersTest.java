/*
 * From a logged-in desktop, exercises the orders list: search, status chips, selecting rows and
 * marking them loaded, and barcode lookup. It also covers an order's detail and its scanner, an
 * arrival confirmation that stores a document and hands it to a viewer, and the drawer's About,
 * Help and Log out. The helpers tap menu items by title, type a code followed by Enter, and read
 * the message of the latest shown dialog. Assertions check both the screen text and rows read
 * through AppHost.query.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.detail.DetailScanner;
import pl.rennero.mspeed.list.ListFragment;
import pl.rennero.mspeed.login.LoginFragment;

/** From login against the stand-in: the orders list, an order's detail and its scanner, a remote request, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends WithServer {

    private static RecyclerView list(ContainerActivity activity) {
        return activity.findViewById(R.id.listRecyclerView);
    }

    /**
     * The wait needs at least one desktop tile laid out, since the tests tap child 0 of that list.
     */
    private static ContainerActivity desktop() throws Exception {
        ContainerActivity activity = AppHost.login("demo", "demo123");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment
                && ((RecyclerView) activity.findViewById(R.id.desktopRecyclerView)).getChildCount() > 0, 30000));
        return activity;
    }

    /** The menu item with the title (the toolbar's edit-mode switch has none) run as a tap on it does. */
    private static void tap(Menu menu, String title) {
        // Only visible items with a non-null title are compared; contentEquals lets a title that
        // is a CharSequence but not a String match.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && title.contentEquals(item.getTitle())) {
                ((MenuItemImpl) item).invoke();
                return;
            }
        }
        // No match fails the test with the missing title, rather than passing silently.
        throw new AssertionError("no menu item " + title);
    }

    private static void enter(EditText edit, String text) {
        edit.setText(text);
        // Only a key-down is dispatched, so the field's handling must react to the Enter press
        // itself.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static boolean dialogSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so contains never throws and just
        // returns false.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }

    @Test
    public void theOrdersListIsSearchedFilteredScannedAndItsPickedOrdersAreLoaded() throws Exception {
        ContainerActivity activity = desktop();
        ((RecyclerView) activity.findViewById(R.id.desktopRecyclerView)).getChildAt(0).performClick();
        // The first desktop tile opens the orders list, which holds three orders.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ListFragment && list(activity).getChildCount() == 3, 10000));

        Toolbar toolbar = activity.findViewById(R.id.listToolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView();
        // Passing false filters as typing does, without submitting the query.
        search.setQuery("krakow", false);
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 1, 5000));
        assertTrue(AppHost.screenText(list(activity)).contains("ZL/0002"));
        search.setQuery("", false);
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 3, 5000));

        ChipGroup chips = activity.findViewById(R.id.chipGroup);
        // The chip is found by its text, since chips are tapped by label here.
        for (int i = 0; i < chips.getChildCount(); i++)
            if ("Loaded".contentEquals(((Chip) chips.getChildAt(i)).getText()))
                chips.getChildAt(i).performClick();
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 1
                && AppHost.screenText(list(activity)).contains("ZL/0003"), 5000));
        ((Chip) chips.getChildAt(0)).performClick();
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 3, 5000));
        // a chip picked while a search is on: clearing the search shows the chip's rows, not the earlier ones
        search.setQuery("krakow", false);
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 1, 5000));
        for (int i = 0; i < chips.getChildCount(); i++)
            if ("Loaded".contentEquals(((Chip) chips.getChildAt(i)).getText()))
                chips.getChildAt(i).performClick();
        search.setQuery("", false);
        // The expected count equals the count before the search was cleared, so a wait on it would
        // pass at once; a fixed pause comes first and the count is checked after.
        AppHost.settle(() -> false, 500);
        assertEquals(1, list(activity).getChildCount());
        assertTrue(AppHost.screenText(list(activity)).contains("ZL/0003"));
        ((Chip) chips.getChildAt(0)).performClick();
        assertTrue(AppHost.settle(() -> list(activity).getChildCount() == 3, 5000));

        // The item with an empty title switches the list into its mode with checkboxes.
        tap(toolbar.getMenu(), "");
        assertTrue(AppHost.settle(() -> list(activity).getChildAt(0).findViewById(R.id.listCheckbox).getVisibility() == View.VISIBLE, 5000));
        list(activity).getChildAt(0).findViewById(R.id.listCheckbox).performClick();
        list(activity).getChildAt(1).findViewById(R.id.listCheckbox).performClick();
        tap(toolbar.getMenu(), "Mark as loaded");
        // Both picked orders must be Loaded with CommitState 1, i.e. waiting to be sent.
        assertTrue(AppHost.settle(() -> "2".equals(AppHost.query(activity,
                "select count(*) from \"Orders\" where \"OrderId\" in (1, 2) and \"State\" = 'Loaded' and \"CommitState\" = 1")), 5000));
        // The picked order ids are kept in TemporaryTable as well, joined here to "1,2".
        assertEquals("1,2", AppHost.query(activity, "select group_concat(\"Detail1\") from \"TemporaryTable\""));
        // No row on screen shows the New state any more.
        assertTrue(AppHost.settle(() -> !AppHost.screenText(list(activity)).contains("New"), 5000));

        // An unknown code is answered with a dialog, which is closed before a known code opens
        // that order's detail.
        enter(activity.findViewById(R.id.listBarcodeEdit), "ZL/0009");
        assertTrue(AppHost.settle(() -> dialogSays("There is no order ZL/0009"), 5000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        enter(activity.findViewById(R.id.listBarcodeEdit), "ZL/0002");
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment
                && AppHost.screenText(activity.findViewById(R.id.containerFrameLayout)).contains("Beta S.A."), 5000));
    }

    @Test
    public void theTappedOrdersDetailAndItsScannerRefuseAWrongCode() throws Exception {
        // Order index 1 is the order ZL/0002, whose id in the database is 2.
        ContainerActivity activity = AppHost.openOrder(1);
        String screen = AppHost.screenText(activity.findViewById(R.id.containerFrameLayout));
        for (String text : new String[]{"ZL/0002", "Beta S.A.", "Krakow, Rynek Glowny 2", "+48600100300", "80.00 PLN"})
            assertTrue(screen, screen.contains(text));

        AppHost.button(activity.findViewById(R.id.containerFrameLayout), "Scan the order").performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailScanner, 5000));
        assertEquals("Scan the order ZL/0002", activity.<TextView>findViewById(R.id.detailScannerToolbarTitle).getText().toString());
        Button camera = activity.findViewById(R.id.detailScannerBarcode);
        assertEquals("Scan with the camera", camera.getText().toString());
        // A code for another order is refused, and the order's state stays New.
        enter(activity.findViewById(R.id.detailScanner), "ZL/0001");
        assertTrue(AppHost.settle(() -> dialogSays("The code ZL/0001 is not the order ZL/0002"), 5000));
        assertEquals("New", AppHost.query(activity, "select \"State\" from \"Orders\" where \"OrderId\" = 2"));

        // the button hands the scan to the host's ZXing app, which answers with the code it read
        AppHost.zxingScan(activity, camera, "ZL/0002");
        // The camera scan returns the right code, so the order is marked loaded and its state
        // changes in the database.
        assertTrue(AppHost.settle(() -> dialogSays("Order ZL/0002 loaded"), 5000));
        assertEquals("Loaded", AppHost.query(activity, "select \"State\" from \"Orders\" where \"OrderId\" = 2"));
    }

    @Test
    public void aConfirmedArrivalChangesTheOrderAndHandsTheDocumentToTheHost() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        AppHost.button(activity.findViewById(R.id.containerFrameLayout), "Confirm arrival").performClick();
        // The confirmation names the address and the order before anything changes.
        assertTrue(AppHost.settle(() -> dialogSays("Confirm the arrival at Alfa Sp. z o.o., Warszawa, Marszalkowska 1 (order ZL/0001)?"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait needs both the new state and a started activity; peek leaves the Intent in
        // place for getNextStartedActivity below.
        assertTrue(AppHost.settle(() -> "Arrived".equals(AppHost.query(activity, "select \"State\" from \"Orders\" where \"OrderId\" = 1"))
                && shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("pl.rennero.mspeed", view.getData().getAuthority());
        // The document is read from the files directory under the URI's last path segment and must
        // carry the order and the user's id.
        String text = FileUtils.readFileToString(new File(activity.getFilesDir(), view.getData().getLastPathSegment()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Order: ZL/0001") && text.contains("User: 1007"));

        // A second confirmation for the same order is refused with its own message.
        AppHost.button(activity.findViewById(R.id.containerFrameLayout), "Confirm arrival").performClick();
        assertTrue(AppHost.settle(() -> dialogSays("The arrival for order ZL/0001 was already confirmed"), 10000));
    }

    @Test
    public void theDrawerShowsTheInformationOpensTheHelpAndLogsOut() throws Exception {
        ContainerActivity activity = desktop();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.desktopNavigationView)).getMenu();
        tap(drawer, "About");
        // The About dialog reports the database version; OK closes it.
        assertTrue(AppHost.settle(() -> dialogSays("database version: "), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rennero.pl/"));
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "com.android.browser";
        browserApp.activityInfo.name = "BrowserActivity";
        // The shadow package manager is given an app that resolves the browser Intent, so the Help
        // item has something to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, browserApp);
        tap(drawer, "Help");
        assertTrue(AppHost.settle(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        // filterEquals compares the action, data, type, class and categories, not extras.
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(browser));

        tap(drawer, "Log out");
        assertTrue(AppHost.settle(() -> dialogSays("Do you want to log out?"), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the log out returns to the login screen, whose login button must exist.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof LoginFragment, 5000));
        assertNotNull(activity.findViewById(R.id.login));
    }
}
