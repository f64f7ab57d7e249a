package pl.rennero.mspeed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that run against the stand-in server (stubs/server), one for the test class. */
public abstract class WithServer {

    /**
     * One server process for all tests of a class, stopped after the last of them.
     */
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }
}
