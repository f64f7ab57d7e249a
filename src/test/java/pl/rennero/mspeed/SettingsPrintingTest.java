/*
 * These tests change settings and check where they are stored and used, pick a printer from the
 * Bluetooth devices bonded on the host, and print an order. The Printer shadow records every
 * insecure RFCOMM socket the app opens, so the test can read what was written to it; Sounds stands
 * in for the media store and answers the sound queries. setting finds a settings row by its title,
 * choosePrinter picks the printer in the settings dialog, and darkDots with indexOf inspect the
 * bytes the printer received.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.detail.DetailInformationFragment;
import pl.rennero.mspeed.printer.PrinterFragment;
import pl.rennero.mspeed.settings.SettingsFragment;

/** Settings changed and used, the printer chosen from the bonded devices, an order printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPrintingTest.Printer.class)
public class SettingsPrintingTest extends WithServer {

    /** The host's printer: the RFCOMM sockets the app opens, whose sinks receive what it writes. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        /**
         * CopyOnWriteArrayList lets the test poll and clear the list while the app's thread adds
         * sockets, without ConcurrentModificationException.
         */
        static final List<BluetoothSocket> SOCKETS = new CopyOnWriteArrayList<>();

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
            // The insecure request is served by the shadow's ordinary RFCOMM socket, and recording
            // it here gives the test that socket's output sink.
            BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
            SOCKETS.add(socket);
            return socket;
        }
    }

    /**
     * Address of the bonded printer; the chosen printer is stored under it, as printerDevice
     * shows.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    /** A bonded imaging device (a printer) and a bonded phone, as the host's Bluetooth adapter has them. */
    private static void bondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        String[][] devices = {{PRINTER, "Thermal printer", "1664"}, {"66:77:88:99:AA:BB", "Phone", "512"}};
        for (String[] d : devices) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(d[1]);
            // BluetoothClass is built through its int constructor by reflection, taking each
            // device's class value from the table as given.
            shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(d[2]))));
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The host's media store with two notification sounds, answering the columns asked for. */
    public static class Sounds extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for, so any projection the app uses is
            // answered.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs whose path contains "internal" get rows; any other query returns an empty
            // cursor.
            if (!uri.getPath().contains("internal"))
                return cursor;
            String[][] sounds = {{"1", "Beep", "beep"}, {"2", "Chime", "chime"}};
            for (String[] sound : sounds) {
                if (uri.getPathSegments().size() > 3 && !uri.getLastPathSegment().equals(sound[0]))
                    continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals("_id") ? sound[0] : projection[i].equals("title") ? sound[1]
                            : projection[i].equals("title_key") ? sound[2] : "content://media/internal/audio/media";
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static View setting(ContainerActivity activity, String title) {
        RecyclerView rows = activity.findViewById(R.id.settingsRecyclerView);
        // Only laid-out children are searched, so the row must be on screen; this is why the sound
        // test scrolls first.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.settingTitle)).getText()))
                return rows.getChildAt(i);
        throw new AssertionError("no setting " + title);
    }

    /** The printer row: the dialog lists the bonded printers only; the one chosen is stored as the printer device. */
    private static void choosePrinter(ContainerActivity activity) throws Exception {
        setting(activity, "Printer").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Of the two bonded devices only the printer is offered, so the dialog has one entry.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("Thermal printer", dialog.getListView().getItemAtPosition(0).toString());
        dialog.getListView().setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The never-true condition just waits for the choice to be stored.
        AppHost.settle(() -> false, 300);
    }

    @Test
    public void theTabletSwitchIsStoredAndTheDesktopTurnsLandscape() throws Exception {
        ContainerActivity activity = AppHost.openTile("Settings", SettingsFragment.class);
        String sql = "SELECT \"Value\" FROM \"SystemConfiguration\" WHERE \"Configuration\" = 'Tablet'";
        // The Tablet value is "0" at first and "1" after one tap on its switch.
        assertEquals("0", AppHost.query(activity, sql));
        setting(activity, "Tablet").findViewById(R.id.settingSwitch).performClick();
        assertEquals("1", AppHost.query(activity, sql));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DesktopFragment, 10000));
        // Back on the desktop, the stored Tablet value turns the screen to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void theErrorScanSoundIsPickedFromTheNotificationSounds() throws Exception {
        // The provider answers under the authority "media", and each sound URI gets MediaPlayer
        // info: duration 500, no preparation delay.
        Robolectric.setupContentProvider(Sounds.class, "media");
        for (int id = 1; id <= 2; id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    RuntimeEnvironment.getApplication(), Uri.parse("content://media/internal/audio/media/" + id)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        ContainerActivity activity = AppHost.openTile("Settings", SettingsFragment.class);
        // The sound row lies below the first screen, so it is scrolled into layout before setting
        // looks for it.
        activity.<RecyclerView>findViewById(R.id.settingsRecyclerView).scrollToPosition(7);
        AppHost.settle(() -> false, 300);
        setting(activity, "Scan error sound").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView sounds = dialog.getListView();
        assertEquals(2, sounds.getCount());
        // Position 1 is Chime, and the choice is stored as EnumValue "1" and Value "Chime".
        sounds.performItemClick(sounds.getAdapter().getView(1, null, sounds), 1, sounds.getAdapter().getItemId(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> false, 300);
        assertEquals("1", AppHost.query(activity, "SELECT \"EnumValue\" FROM \"SystemConfiguration\" WHERE \"Configuration\" = 'ErrorScanSound'"));
        assertEquals("Chime", AppHost.query(activity, "SELECT \"Value\" FROM \"SystemConfiguration\" WHERE \"Configuration\" = 'ErrorScanSound'"));
    }

    @Test
    public void anOrderIsPrintedOnTheChosenPrinterAsRasterBytes() throws Exception {
        bondedDevices();
        ContainerActivity activity = AppHost.openTile("Settings", SettingsFragment.class);
        choosePrinter(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.openOrder(activity, 1);
        // Choosing in settings stored the printer's address before the order was opened.
        assertEquals(PRINTER, DatabaseHelper.printerDevice(activity));
        activity.findViewById(R.id.containerFrameLayout).findViewWithTag(340).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof PrinterFragment
                && ((TextView) activity.findViewById(R.id.header)).getText().length() > 0, 10000));
        assertEquals("Order ZL/0002", ((TextView) activity.findViewById(R.id.header)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The print screen asks for landscape; the test turns the host to match before printing.
        AppHost.turn(activity, "+land");    // the host turns as the print screen asks
        AppHost.settle(() -> false, 300);

        // Clearing the list makes index 0 the socket opened for this print.
        Printer.SOCKETS.clear();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ((Toolbar) activity.findViewById(R.id.printToolbar)).getMenu().performIdentifierAction(R.id.printContent, 0);
        assertTrue(AppHost.settle(() -> !Printer.SOCKETS.isEmpty(), 10000));
        InputStream sink = shadowOf(Printer.SOCKETS.get(0)).getOutputStreamSink();
        // The sink is drained on its own thread while the app writes, so the writer never waits
        // for a reader, and the loop ends at end of stream or an IOException.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = sink.read(buffer)) >= 0; )
                    received.write(buffer, 0, n);
            } catch (java.io.IOException e) {
                // the writer is done
            }
        });
        reader.start();
        // After printing the app goes back to the order's details; join then gives the reader up
        // to 5000 ms to finish.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof DetailInformationFragment, 20000));
        reader.join(5000);

        byte[] bytes = received.toByteArray();
        // Past the ESC @ opening, the search must find the image header and the cut after the
        // first byte.
        assertTrue(bytes.length > 1000);
        assertEquals(0x1b, bytes[0]);           // ESC @: initialise
        assertEquals('@', bytes[1]);
        assertTrue(indexOf(bytes, new byte[]{0x1b, '*', 33}) > 0);   // ESC * 33: 24-dot double density bit image
        assertTrue(indexOf(bytes, new byte[]{0x1d, 'V'}) > 0);       // GS V: cut
        int dots = darkDots(bytes);
        assertTrue("dark dots printed: " + dots, dots > 2000);        // the order's text, not a blank picture or a stray line
    }

    @Test
    public void printingWithoutAPrinterShowsTheToast() throws Exception {
        ContainerActivity activity = AppHost.openOrder(0);
        activity.findViewById(R.id.containerFrameLayout).findViewWithTag(340).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof PrinterFragment, 10000));
        ((Toolbar) activity.findViewById(R.id.printToolbar)).getMenu().performIdentifierAction(R.id.printContent, 0);
        assertTrue(AppHost.settle(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("No printer is selected. Choose a printer in the settings.", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppHost.current(activity));
        assertTrue(AppHost.current(activity) instanceof PrinterFragment);
    }

    /** The dark dots of the ESC * 33 bit-image stripes (a column of 24 dots in 3 bytes) that the printer received. */
    private static int darkDots(byte[] bytes) {
        int dots = 0;
        // Each stripe header is ESC, '*', 33 and two count bytes; i + 5 <= length keeps the header
        // in bounds.
        for (int i = 0; i + 5 <= bytes.length; i++) {
            if (bytes[i] != 0x1b || bytes[i + 1] != '*' || bytes[i + 2] != 33)
                continue;
            // Columns are little-endian: 0x40 then 0x02 give 64 + 512 = 576 columns, or 1728 data
            // bytes.
            int columns = (bytes[i + 3] & 0xff) | (bytes[i + 4] & 0xff) << 8;
            // Counting stops at the array's end if the stream ends mid-stripe.
            for (int j = i + 5; j < i + 5 + 3 * columns && j < bytes.length; j++)
                dots += Integer.bitCount(bytes[j] & 0xff);
            // Adding 4 + 3 * columns plus the loop's increment lands on the first byte after the
            // stripe, so image data is never read as a header.
            i += 4 + 3 * columns;
        }
        return dots;
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        // Returns the first position where part starts, or -1; the asserts require a position
        // above 0, after the opening bytes.
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (bytes[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
