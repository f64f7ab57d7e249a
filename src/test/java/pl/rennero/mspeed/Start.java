/*
 * Walks the app's start-up path against a server process. It starts the server, provisions a first
 * ContainerActivity and finishes it, then launches a second one and waits for LoginFragment. Only
 * when the login system property is set does it fill in user and password and click login. After
 * each step, show prints the current fragment's class name and the screen text, then draws the
 * window into target/start.png, so the file keeps only the last step's image. The finally block
 * destroys the server process whether or not a step throws.
 */
package pl.rennero.mspeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.rennero.mspeed.login.LoginFragment;

/**
 * The start (README): the stand-in server, then ContainerActivity launched as Android launches it
 * on an empty install, again after the success screen, and a login with -Duser / -Dpassword.
 * Each time it prints what the screen shows; the last screen is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void show(String step, ContainerActivity activity) throws Exception {
        // settle gets a condition that is always false here, with 3000 as its limit.
        AppHost.settle(() -> false, 3000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + step + ": " + AppHost.current(activity).getClass().getSimpleName()
                + "\n" + AppHost.screenText(screen));
        // The decor view must already have a size, because Bitmap.createBitmap throws
        // IllegalArgumentException for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @Test
    public void start() throws Exception {
        Process server = AppHost.startServer();
        try {
            ContainerActivity activity = AppHost.provision();
            show("first start", activity);
            // Finishing the provisioned activity first means the next step reads a freshly
            // launched ContainerActivity, not the first one.
            activity.finish();

            ContainerActivity next = AppHost.launch();
            AppHost.settle(() -> AppHost.current(next) instanceof LoginFragment, 10000);
            show("next launch", next);

            String user = System.getProperty("login");
            if (user != null) {
                ((EditText) next.findViewById(R.id.user)).setText(user);
                ((EditText) next.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                next.findViewById(R.id.login).performClick();
                // Waits up to 30000 for a screen that is neither the login form nor its progress
                // screen, so show reports whatever follows the click.
                AppHost.settle(() -> !(AppHost.current(next) instanceof LoginFragment)
                        && !(AppHost.current(next) instanceof pl.rennero.mspeed.login.LoginProgressFragment), 30000);
                show("login " + user, next);
            }
        } finally {
            server.destroy();
        }
    }
}
