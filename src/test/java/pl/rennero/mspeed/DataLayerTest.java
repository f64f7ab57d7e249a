/*
 * Robolectric tests that reach the data layer through the app code that calls it. They cover named
 * SQL parameters bound from a JSON object, and an amount field that is filled from a stored
 * configuration query and filtered as it is typed. They also cover a data service pass that sends
 * waiting location rows and then broadcasts a sync. Every test starts from a fresh install through
 * AppHost, and the last two also provision it so that the schema and configuration exist.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.cashOnDelivery.CashOnDeliveryFragment;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.service.DataService;

/** The rules of the data layer through the code that calls them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends WithServer {

    @Test
    public void namedParametersAreFilledThroughDatabaseHelper() throws Exception {
        // Clears the static helper that AppHost resets through reflection, so this test does not
        // reuse an earlier install's helper.
        AppHost.newInstall();
        DatabaseHelper helper = DatabaseHelper.self(RuntimeEnvironment.getApplication());
        // The keys differ in case from the query's :name, the quoted value holds SQL quote,
        // semicolon and comment characters, and Number is a JSON integer.
        JSONObject data = new JSONObject().put("Name", "Anna").put("Quote", "O'Brien; --").put("Number", 41);

        // Columns a to f check, in order: an exact name, a differently cased name, a name absent
        // from data, a value with SQL metacharacters, a parameter inside a string literal, and
        // arithmetic on a bound number.
        try (Cursor cursor = helper.simpleOpen(RuntimeEnvironment.getApplication(),
                "select :Name as a, :name as b, :Missing as c, :Quote as d, ':Name' as e, :Number + 1 as f",
                helper.getWritableDatabase(), data)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Anna", cursor.getString(0));
            // A lower-case :name still binds the value of Name, so parameter names match JSON keys
            // regardless of case.
            assertEquals("Anna", cursor.getString(1));
            // A parameter with no key in data binds as SQL NULL instead of failing.
            assertTrue(cursor.isNull(2));
            // The text comes back unchanged, so its quote and comment marker did not alter the
            // statement.
            assertEquals("O'Brien; --", cursor.getString(3));
            // Text inside a quoted literal is left alone; only bare :names count as parameters.
            assertEquals(":Name", cursor.getString(4));
            // 41 plus 1 gives 42, so a JSON number binds as a value that SQL arithmetic accepts.
            assertEquals(42, cursor.getInt(5));
        }
    }

    @Test
    public void theCashOnDeliveryAmountStaysAMoneyAmount() throws Exception {
        // A full install is needed so the inserted Configuration row sits beside the provisioned
        // ones.
        ContainerActivity activity = AppHost.provision();
        // a whole amount to collect, which JSON reads as an Integer
        DatabaseHelper.self(activity).getWritableDatabase().execSQL("insert into \"Configuration\" values (9999, 2, 1, 'COD', "
                + "'SELECT ''{\"Value\":12}'' AS \"PaymentValue\", ''{\"Text\":\"PLN\"}'' AS \"PaymentCurrency\"')");
        // DetailRequest 9999 matches the id of the configuration row inserted above, whose query
        // supplies the amount and currency.
        activity.replaceFragment("CODTab", new JSONObject().put("DetailRequest", 9999));
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof CashOnDeliveryFragment, 10000));

        EditText amount = activity.findViewById(R.id.paymentAmount);
        // The whole number 12 is shown as 12.0, so the field renders the amount as a decimal.
        assertEquals("12.0", amount.getText().toString());
        assertEquals("PLN", ((TextView) activity.findViewById(R.id.paymentCurrency)).getText().toString());
        amount.setText("");
        // Keys are appended one at a time so the field's input filtering sees each character, as
        // it would with a keyboard.
        for (char c : "12,345.6".toCharArray())
            amount.append(String.valueOf(c));
        // Of 12,345.6 only 12,34 survives: the comma acts as the decimal separator, at most two
        // digits follow it, and the later point and digit are dropped.
        assertEquals("12,34", amount.getText().toString());
    }

    @Test
    public void aSyncPassSendsAWaitingRowAndMarksItSent() throws Exception {
        ContainerActivity activity = AppHost.provision();
        SQLiteDatabase database = DatabaseHelper.self(activity).getWritableDatabase();
        // CommitState 1 marks a row as waiting to be sent; the pass below is expected to bring it
        // to 0.
        database.execSQL("insert into \"LocationData\"(\"Latitude\", \"Longitude\", \"Sensor\", \"CommitState\") values (52.1, 21.0, 'LocationSensor', 1)");
        // a row id beyond 32 bits (a millisecond timestamp) comes back whole in the acknowledgement
        database.execSQL("insert into \"LocationData\"(\"LocationDataId\", \"Latitude\", \"Longitude\", \"Sensor\", \"CommitState\") values (4102444800000, 52.2, 21.0, 'LocationSensor', 1)");

        // The condition holds only when the largest CommitState is 0, meaning both rows, including
        // the one with an id above Integer.MAX_VALUE, were acknowledged.
        assertTrue(AppHost.syncUntil(() -> {
            try (Cursor cursor = database.rawQuery("select max(\"CommitState\") from \"LocationData\"", null)) {
                return cursor.moveToFirst() && cursor.getInt(0) == 0;
            }
        }));
        // the job tells of the refresh once its transaction is done
        assertTrue(AppHost.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getBooleanExtra(Intent.ACTION_SYNC, false)), 5000));
    }
}
