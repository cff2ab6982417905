/*
 * Tests OkDownload against a local ResourceServer: a served file must be written to the target
 * path, with progress reaching its full length and one success callback, and the same request
 * after the server stops must end in one failure callback.
 */
package org.cocos2dx.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.RunApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ResourceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OkDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResourceServer server;
    /**
     * Collects the callbacks' text; download waits until it is non-empty, so each call returns
     * after its first success or failure.
     */
    private final StringBuilder events = new StringBuilder();
    private long downloaded;

    @After
    public void stop() {
        server.stop();
    }

    private void download(String url, File target) throws Exception {
        OkDownload.get().download(url, target.getPath(), new DownloadListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onFailed(String value) {
                events.append("failed");
            }

            @Override
            public void onDownloading(long current, long max) {
                downloaded = current;
            }

            @Override
            public void onSuccess(String path) {
                events.append("success ").append(path);
            }
        });
        // idleUntil runs the main looper while waiting, so callbacks posted to it are delivered;
        // after 10 seconds the assertion fails.
        assertTrue(RunApp.idleUntil(() -> events.length() > 0, 10000));
    }

    @Test
    public void writesBodyReportsProgressAndFailure() throws Exception {
        byte[] body = new byte[10000];
        // A fixed seed gives the same 10000 bytes on every run.
        new Random(1).nextBytes(body);
        Files.write(new File(tmp.newFolder("files"), "body.bin").toPath(), body);
        server = new ResourceServer(tmp.getRoot(), 0);
        File target = new File(tmp.getRoot(), "target.bin");

        download(server.url() + "files/body.bin", target);
        assertEquals("success " + target.getPath(), events.toString());
        // The last progress report must equal the full body length.
        assertEquals(body.length, downloaded);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));

        // Clearing events makes the next download wait for its own callback; with the server
        // stopped its port refuses the connection.
        events.setLength(0);
        server.stop();
        download(server.url() + "files/body.bin", target);
        assertEquals("failed", events.toString());
    }
}
