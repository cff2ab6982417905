/*
 * The start of a run, doing the host's part (the host is Robolectric): it starts the stand-in
 * resource server on a folder (-Dfolder=FOLDER, else the sample folder target/sample), points
 * HttpUtil at it, launches SplashActivity as the manifest's launcher, idles the main looper until
 * the flow ends, starts the activity that SplashActivity asks for, and prints what the screen shows.
 * Run: mvn -q test -Dtest=RunApp [-Dfolder=FOLDER]   (mvn test alone does not run it)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quanoren.dzybx.R;
import com.quanoren.dzybx.http.HttpUtil;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ResourceServer;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Idles the main looper until done, as the device's main thread would run; false on time-out. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("folder", System.getProperty("sample.dir")));
        ResourceServer server = new ResourceServer(folder, 0);
        HttpUtil.RESOURCE_URL = server.url() + "resource";
        System.out.println("Resource server: " + HttpUtil.RESOURCE_URL + ", serving " + folder);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView percent = splash.findViewById(R.id.percent);
        TextView tips = splash.findViewById(R.id.tips);
        String[] shown = {"  "};
        boolean ended = idleUntil(() -> {
            String screen = percent.getText() + "  " + tips.getText();
            if (!screen.equals(shown[0])) {
                System.out.println("Screen: " + screen);
                shown[0] = screen;
            }
            return ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null;
        }, 60000);
        server.stop();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (!ended) {
            System.out.println("Timed out waiting for the update flow");
        } else if (dialog != null) {
            System.out.println("Dialog: " + text(dialog, android.support.v7.appcompat.R.id.alertTitle)
                    + ": " + text(dialog, android.R.id.message));
        } else if (Intent.ACTION_VIEW.equals(next.getAction())) {
            System.out.println("Install intent: " + next.getAction() + " " + next.getData() + " " + next.getType());
        } else {
            System.out.println("Starting " + next.getComponent().getClassName());
            Robolectric.buildActivity(AppActivity.class, next).setup();
            System.out.println("AppActivity loaded " + new File(splash.getFilesDir(), SplashActivity.SO_NAME));
        }
    }
}
