/*
 * Robolectric tests for the protection SDK's Java side. TouchMonitor must pass a touch on a view
 * of the current activity to the a callback. NativeLibManager must copy a library out of the APK
 * into the app's private lib folder and load it. DefaultLibraryLoader.tryLoad must turn a load
 * failure into a status code.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.htprotect.factory.a;
import com.netease.htprotect.loader.DefaultLibraryLoader;
import com.netease.htprotect.loader.NativeLibManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HtprotectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void touchOnViewOfRunningActivityReachesCallback() {
        // setup() drives the activity through create, start and resume, after which TouchMonitor
        // must already report it as the current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View button = new View(activity);
        root.addView(button);
        activity.setContentView(root);
        assertSame(activity, TouchMonitor.getCurrentActivity());

        final List<String> touches = new ArrayList<>();
        TouchMonitor.installTouchListeners(new a() {
            @Override
            public void a(Context context, String time, int action, int orientation, int toolType,
                          int width, int height, float x, float y) {
                // Each touch is reduced to action, coordinates and whether a positive size came
                // with it, so ACTION_DOWN at (5, 6) gives "0 5.0,6.0 true".
                touches.add(action + " " + x + "," + y + " " + (width > 0 && height > 0));
            }
        }, activity);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
        assertEquals("[0 5.0,6.0 true]", touches.toString());
    }

    @Test
    public void extractsLibraryFromApkAndLoadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] game = Files.readAllBytes(new File(System.getProperty("sample.dir"), "update/libMyGame.so").toPath());
        File apk = tmp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry follows the APK layout lib/<ABI>/libMyGame.so under the first ABI the
            // runtime supports.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libMyGame.so"));
            zip.write(game);
        }
        // Pointing sourceDir at the hand-built zip makes it the APK that NativeLibManager reads.
        context.getApplicationInfo().sourceDir = apk.getPath();

        NativeLibManager.loadLibrary(context, "MyGame");
        assertArrayEquals(game, Files.readAllBytes(new File(context.getDir("lib", Context.MODE_PRIVATE), "libMyGame.so").toPath()));
        // A library with no entry in the APK makes loadLibrary throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> NativeLibManager.loadLibrary(context, "Absent"));
    }

    @Test
    public void tryLoadSwallowsLinkFailure() {
        DefaultLibraryLoader loader = new DefaultLibraryLoader();
        // A null context gives 0.
        assertEquals(0, loader.tryLoad(null));
        Context context = RuntimeEnvironment.getApplication();
        // sourceDir names a file that does not exist, so loading fails and tryLoad reports 1
        // instead of throwing.
        context.getApplicationInfo().sourceDir = new File(tmp.getRoot(), "none.apk").getPath();
        assertEquals(1, loader.tryLoad(context));
        // XOR with the same key undoes itself, so two passes must give back the input.
        assertEquals("plain text", loader.xorDecrypt(loader.xorDecrypt("plain text", "k3y"), "k3y"));
    }
}
