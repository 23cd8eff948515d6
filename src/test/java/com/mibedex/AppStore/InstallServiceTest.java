/*
 * Covers the install service's one-time fetch of the pre-install list, how it resumes pre-install
 * downloads left from before, and how marker files on external storage and a system property pick
 * the store host. Tests point the host at a local port, start the service, then read the fetched
 * flag in shared preferences, the stored rows and the download manager's requests; the
 * after-method clears the property and stops any server.
 */
package com.mibedex.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import central.CentralServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pre-installed apps, and the choice of the store host. */
public class InstallServiceTest extends StoreTest {
    private static final String DEV_HOST = "http://192.168.7.139:9002/central";
    private static final String DEV_HOST_PROPERTY = "central.dev.host";
    private HttpServer server;

    @After
    public void stopServer() {
        System.clearProperty(DEV_HOST_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void marker(String name) throws IOException {
        new File(Environment.getExternalStorageDirectory(), name).createNewFile();
    }

    /** The dev marker, with the dev host pointed at this machine's port given. */
    private static void devHostAt(int port) throws IOException {
        // The dev marker first, then the property that overrides the dev host.
        marker("RemixCentralDevHost");
        System.setProperty(DEV_HOST_PROPERTY, "http://127.0.0.1:" + port + "/central");
    }

    private boolean fetched() {
        return app.getSharedPreferences("PreInstalledInfo", Context.MODE_PRIVATE).getBoolean("pre_install_info_fetched", false);
    }

    @Test
    public void downloadsWhatTheServerListsOnce() throws Exception {
        // Port 0 lets the system pick a free port, read back on the next line.
        server = CentralServer.start(0, Paths.get("stubs/server/catalogue.json"));
        devHostAt(server.getAddress().getPort());
        installPackage("com.example.browser", 12);

        Robolectric.buildService(InstallService.class).create().startCommand(0, 1);
        // The fetch finishes asynchronously; this polls up to 200 times 50 ms, ten seconds in all,
        // for the flag.
        for (int i = 0; i < 200 && !fetched(); i++) {
            Thread.sleep(50);
        }
        assertTrue(fetched());
        // Only the notes package is requested, stored as a pre-install download for the url
        // checked below.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        DownloadItem notes = db().findDownloadItem("com.example.notes", 3);
        assertEquals(DownloadItem.TYPE_PREINSTALL, notes.type);
        assertEquals("https://cdn.central.example/apk/com.example.notes-3.apk",
            request(notes.downloadId).getUri().toString());

        // A listening socket that never answers: any fetch attempt would connect to it.
        ServerSocket watch = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        devHostAt(watch.getLocalPort());
        // Created only, with the flag already set, the new service must not fetch.
        Robolectric.buildService(InstallService.class).create();
        // Waiting 1.5 seconds with no connection is taken as no fetch.
        watch.setSoTimeout(1500);
        try {
            watch.accept();
            fail("the second start fetched again");
        } catch (SocketTimeoutException expected) {
        } finally {
            watch.close();
        }
    }

    @Test
    public void startHandlesEarlierPreinstallDownloads() throws Exception {
        // The flag is set first so the service skips the fetch and only handles stored rows.
        app.getSharedPreferences("PreInstalledInfo", Context.MODE_PRIVATE).edit()
            .putBoolean("pre_install_info_fetched", true).commit();
        long finished = download("https://cdn.central.example/apk/com.example.notes-3.apk", DownloadManager.STATUS_SUCCESSFUL);
        long failed = download("https://cdn.central.example/apk/com.example.failed-1.apk", DownloadManager.STATUS_FAILED);
        long running = download("https://cdn.central.example/apk/com.example.running-1.apk", DownloadManager.STATUS_RUNNING);
        store("com.example.notes", 3, finished, DownloadItem.TYPE_PREINSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        store("com.example.failed", 1, failed, DownloadItem.TYPE_PREINSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        store("com.example.running", 1, running, DownloadItem.TYPE_PREINSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);

        Robolectric.buildService(InstallService.class).create();

        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.notes", 3));
        assertTrue(installerFile().endsWith("/com.example.notes-3.apk"));
        DownloadItem again = db().findDownloadItem("com.example.failed", 1);
        // The failed download is enqueued again under a new id with the same url.
        assertNotEquals(failed, again.downloadId);
        assertEquals("https://cdn.central.example/apk/com.example.failed-1.apk",
            request(again.downloadId).getUri().toString());
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.running", 1));
        // Three requests made here plus the new one for the failed package; the old failed request
        // still counts.
        assertEquals(4, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void hostFollowsTheMarkerFiles() throws Exception {
        // No markers: the default host.
        assertEquals("https://app.central.example/central", Constants.getHost());
        marker("RemixCentralDevHost");
        // The dev marker alone gives the fixed dev host.
        assertEquals(DEV_HOST, Constants.getHost());
        devHostAt(8080);
        assertEquals("http://127.0.0.1:8080/central", Constants.getHost());
        // The test marker takes precedence even with the dev marker and property set.
        marker("RemixCentralTestHost");
        assertEquals("https://app-test.central.example/central", Constants.getHost());
    }
}
