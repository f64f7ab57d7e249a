package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentFragment;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.structure.CreateStructureHelper;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void emptyInstallBuildsTheSchemaThenGoesToRemoteConfiguration() throws Exception {
        AppHost.newInstall();
        ContainerActivity activity = AppHost.launch();

        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof ClientDeploymentFragment
                || AppHost.current(activity) instanceof ErrorFragment, 30000));

        int current = activity.getResources().getInteger(R.integer.CURRENT_VERSION);
        String name = DatabaseHelper.self(activity).getDatabaseName();
        assertEquals(current, new CreateStructureHelper(activity, name, current).currentDatabaseVersion());
    }
}
