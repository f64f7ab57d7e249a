/*
 * Checks two start-up paths: an empty install builds its database and reaches the success screen,
 * and on the server address screen an empty address is refused while a typed one goes through to
 * success.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.EndpointConfigurationFragment;
import pl.rennero.mspeed.structure.CreateStructureHelper;
import pl.rennero.mspeed.success.SuccessFragment;

/** The first start on an empty install, and the server address typed by hand. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends WithServer {

    @Test
    public void emptyInstallBuildsTheSchemaThenGoesToRemoteConfiguration() throws Exception {
        AppHost.newInstall();
        ContainerActivity activity = AppHost.launch();

        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof SuccessFragment, 30000));

        // The schema version the resources declare is compared with the version a
        // CreateStructureHelper reads back from the same database name.
        int current = activity.getResources().getInteger(R.integer.CURRENT_VERSION);
        String name = DatabaseHelper.self(activity).getDatabaseName();
        assertEquals(current, new CreateStructureHelper(activity, name, current).currentDatabaseVersion());
    }

    @Test
    public void anEmptyServerAddressIsRefusedAndATypedOneIsDeployed() throws Exception {
        ContainerActivity activity = AppHost.provision();
        // no configuration file picked: the address is typed by hand
        activity.onActivityResult(5000, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof EndpointConfigurationFragment, 10000));

        activity.findViewById(R.id.endpointConfigurationConnect).performClick();
        // A predicate that is always false turns settle into a fixed pause, giving a refused
        // connect time to leave the screen if it were going to.
        AppHost.settle(() -> false, 1000);
        assertTrue(AppHost.current(activity) instanceof EndpointConfigurationFragment);
        // The whole window's decor view is searched, so the prompt counts wherever in the window
        // it appears.
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains("Enter data"));

        ((EditText) activity.findViewById(R.id.endpointConfigurationServer)).setText("http://127.0.0.1:8080");
        activity.findViewById(R.id.endpointConfigurationConnect).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof SuccessFragment, 30000));
    }
}
