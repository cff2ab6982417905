/*
 * Robolectric tests that start SplashActivity against a local ResourceServer serving a temporary
 * folder, then idle the main looper until the activity starts another activity or shows a dialog.
 * serveSample fills update/ with the sample library, a 3000-byte APK and a version 10 manifest
 * carrying the library's true MD5; a test may rewrite the manifest, delete files or pass extra
 * mirrors before launching. HttpUtil.RESOURCE_URL is a static, so each test sets it before
 * building the activity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.quanoren.dzybx.Constant;
import com.quanoren.dzybx.R;
import com.quanoren.dzybx.http.HttpUtil;

import host.RunApp;

import org.cocos2dx.md5.Md5Util;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ResourceServer;

/** The update flow through SplashActivity as the manifest starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResourceServer server;
    private File update;
    private byte[] game;
    /**
     * Where the downloaded game library lands, the same path AppActivity passes to System.load.
     */
    private final File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), SplashActivity.SO_NAME);

    @Before
    public void serveSample() throws Exception {
        update = tmp.newFolder("update");
        game = Files.readAllBytes(new File(System.getProperty("sample.dir"), "update/libMyGame.so").toPath());
        Files.write(new File(update, "libMyGame.so").toPath(), game);
        Files.write(new File(update, "app.apk").toPath(), new byte[3000]);
        manifest(10, Md5Util.getFlieMd5(new File(update, "libMyGame.so")));
    }

    @After
    public void stop() {
        // IsDebug is static, so it is reset for the next test; server is null in a test that never
        // starts one.
        Constant.IsDebug = false;
        if (server != null) {
            server.stop();
        }
    }

    private void manifest(int versionCode, String soMd5) throws Exception {
        String json = "{\"versionCode\":" + versionCode + ",\"apkUrl\":\"app.apk\",\"apkTotalSize\":3000,"
                + "\"soUrl\":\"libMyGame.so\",\"soMd5\":\"" + soMd5 + "\",\"soTotalSize\":" + game.length + "}";
        Files.write(new File(update, "update_json.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String deadUrl() throws Exception {
        // Port 0 lets the OS pick a free port, and closing the socket at once leaves a URL where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private ActivityController<SplashActivity> launch(String... otherMirrors) throws Exception {
        server = new ResourceServer(tmp.getRoot(), 0, otherMirrors);
        // Set before setup() so the activity's first request for the mirror list reaches this
        // server.
        HttpUtil.RESOURCE_URL = server.url() + "resource";
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private static Intent started(SplashActivity splash) throws Exception {
        // peek leaves the intent queued, so the next line can still take it.
        assertTrue(RunApp.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Dialog dialog() throws Exception {
        assertTrue(RunApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadsCheckedLibraryAndGameLoadsIt() throws Exception {
        SplashActivity splash = launch().get();
        Intent next = started(splash);
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The saved library must match the served bytes exactly, and the bar must end at 100/100
        // with the preparation tip.
        assertArrayEquals(game, Files.readAllBytes(local.toPath()));
        assertEquals("100/100", ((TextView) splash.findViewById(R.id.percent)).getText().toString());
        assertEquals(splash.getString(R.string.prepare_tip), ((TextView) splash.findViewById(R.id.tips)).getText().toString());

        Robolectric.buildActivity(AppActivity.class, next).setup();
        // /proc/self/maps lists files mapped into the process, so the library's path there shows
        // System.load really loaded it.
        assertTrue(new String(Files.readAllBytes(new File("/proc/self/maps").toPath())).contains(local.getPath()));
    }

    @Test
    public void currentLibraryStartsGameAtOnceAndNewIntentChecksAgain() throws Exception {
        // With an identical library already saved and the served copy deleted, reaching
        // AppActivity shows no download was attempted.
        Files.write(local.toPath(), game);
        new File(update, "libMyGame.so").delete();
        ActivityController<SplashActivity> controller = launch();
        assertEquals(AppActivity.class.getName(), started(controller.get()).getComponent().getClassName());

        // A new intent on the running splash runs the check again and must again end in
        // AppActivity.
        controller.newIntent(new Intent());
        assertEquals(AppActivity.class.getName(), started(controller.get()).getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void badMd5DeletesLibraryAndShowsDialog() throws Exception {
        // An MD5 that cannot match the served library makes the check after download fail.
        manifest(10, "0123456789abcdef0123456789abcdef");
        launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_error_tip),
                RunApp.text(dialog(), android.R.id.message));
        // The mismatching library is removed rather than left where AppActivity would load it.
        assertFalse(local.exists());
    }

    @Test
    public void partialApkFromAnEarlierDownloadIsDroppedAndTheGameStarts() throws Exception {
        // A leftover file named like the downloaded APK, 100 bytes against the manifest's 3000,
        // must be deleted while the game still starts.
        File partial = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xlss-mlcs-latest-release.apk");
        Files.write(partial.toPath(), new byte[100]);
        assertEquals(AppActivity.class.getName(), started(launch().get()).getComponent().getClassName());
        assertFalse(partial.exists());
    }

    @Test
    public void errorPageOrListWithoutMirrorsShowsDialog() throws Exception {
        server = new ResourceServer(tmp.getRoot(), 0);
        // /missing gets the server's 404; error.json later returns a well-formed list whose
        // Success is false.
        HttpUtil.RESOURCE_URL = server.url() + "missing";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog notFound = dialog();
        Files.write(new File(tmp.getRoot(), "error.json").toPath(),
                "{\"Success\":false,\"Msg\":\"busy\",\"ErrorCode\":1}".getBytes(StandardCharsets.UTF_8));
        HttpUtil.RESOURCE_URL = server.url() + "error.json";
        ((AlertDialog) notFound).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming asks for the list again, and the error page must bring a new dialog instead
        // of finishing the activity.
        assertTrue(RunApp.idleUntil(() -> ShadowDialog.getLatestDialog() != notFound, 20000));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void mirrorThatDoesNotAnswerIsDroppedForTheNext() throws Exception {
        // Three URLs with no listener follow the working server in the mirror list, so the game
        // must still start through it.
        String dead = deadUrl();
        // The mirror is picked at random: with three dead ones, most runs try a dead one first.
        assertEquals(AppActivity.class.getName(), started(launch(dead, dead, dead).get()).getComponent().getClassName());
    }

    @Test
    public void noServerShowsDialogThatBackKeepsAndConfirmAsksForTheListAgain() throws Exception {
        HttpUtil.RESOURCE_URL = deadUrl() + "resource";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = dialog();
        // With no server the dialog carries the tips title, and back must leave it up without
        // finishing the activity.
        assertEquals(splash.getString(R.string.tips_title), RunApp.text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        // The server starts only now, so reaching the game proves that confirming fetches the list
        // afresh.
        server = new ResourceServer(tmp.getRoot(), 0);
        HttpUtil.RESOURCE_URL = server.url() + "resource";
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(AppActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void debugSkipsDialogAndStartsGame() throws Exception {
        // In debug mode an unreachable list server must still lead straight to AppActivity with no
        // dialog.
        Constant.IsDebug = true;
        HttpUtil.RESOURCE_URL = deadUrl() + "resource";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void higherVersionDownloadsApkAndInstallsIt() throws Exception {
        // Version 11 with a valid MD5 must lead to installing the served APK instead of starting
        // the game.
        manifest(11, Md5Util.getFlieMd5(new File(update, "libMyGame.so")));
        Intent install = started(launch().get());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK saved in filesDir is handed over through the app's FileProvider content URI with
        // the APK MIME type.
        assertEquals("content://com.quanoren.dzybx.fileprovider/files/xlss-mlcs-latest-release.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
