/*
 * Checks how the app follows downloads once they exist: changes the download manager reports
 * through a content observer, completion and package broadcasts, and the sync the store runs on
 * launch over rows left in the database. Each test arranges download-manager requests and stored
 * rows through the base class, fires the event from the thread or channel a device would use, runs
 * the main looper, then reads stored statuses, what the page was told and which installer was
 * opened.
 */
package com.mibedex.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Downloads after they start, and the sync of stored downloads when the store opens. */
public class DownloadsTest extends StoreTest {
    private static final String NOTES_URL = "https://cdn.central.example/apk/com.example.notes-3.apk";

    /** The download manager tells of a change on a binder thread. */
    private void downloadChanged(final long id) throws InterruptedException {
        // notifyChange is sent from a thread other than the main one, as the download manager's
        // binder call would be.
        Thread binder = new Thread(new Runnable() {
            @Override
            public void run() {
                app.getContentResolver().notifyChange(ContentUris.withAppendedId(AppStore.CONTENT_URI, id), null);
            }
        });
        binder.start();
        binder.join();
        // Runs whatever the app posted to the main looper; had the app touched the page from the
        // other thread instead, the WebView shadow would throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers registered in code run on the main looper, so it is idled before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric registers manifest receivers by their actions alone: the package manager resolves the data. */
    private void toManifestReceiver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match both action and data, or the test fails before
        // calling it.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private void downloadComplete(long id) {
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The data of the last message to the page, which calls the page's handler given. */
    private static JSONObject toldToPage(AppStore store, String handler) throws JSONException {
        JSONObject message = lastMessageToPage(store);
        assertEquals(handler, message.getString("handlerName"));
        // data is itself JSON text inside the message, so it is parsed a second time.
        return new JSONObject(message.getString("data"));
    }

    @Test
    public void followsTheDownloadManager() throws Exception {
        // a1 to a3 are downloading and a4 waits.
        storeWithFourDownloads();
        DownloadItem first = db().findDownloadItem("com.example.a1", 1);
        DownloadItem second = db().findDownloadItem("com.example.a2", 1);

        request(first.downloadId).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadChanged(first.downloadId);
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.a1", 1));
        // a1 finishing frees one of the three slots, so a4 is started.
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.a4", 1));

        // A row marked paused whose request runs again goes back to downloading.
        db().updateItemStatus(second.id, DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED);
        request(second.downloadId).setStatus(DownloadManager.STATUS_RUNNING);
        downloadChanged(second.downloadId);
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.a2", 1));
    }

    @Test
    public void failedDownloadIsToldToThePageAndTheNextStarts() throws Exception {
        AppStore store = storeWithFourDownloads();
        DownloadItem first = db().findDownloadItem("com.example.a1", 1);

        request(first.downloadId).setStatus(DownloadManager.STATUS_FAILED);
        downloadChanged(first.downloadId);

        JSONObject data = toldToPage(store, "downloadStatusChange");
        assertEquals("com.example.a1", data.getString("package_name"));
        // A failed download is told to the page as status 0, the same as not downloaded.
        assertEquals(0, data.getInt("status"));
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED, storedStatus("com.example.a1", 1));
        // The failure also frees a slot for a4.
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.a4", 1));
    }

    @Test
    public void finishedDownloadIsToldToThePageAndInstalled() throws Exception {
        store("com.example.notes", 3, DownloadsDatabaseHelper.DOWNLOAD_ID_NOT_ASSIGNED, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_PENDING);
        AppStore store = launch();
        // Read after launch, since launch starts the pending row and gives it its download id.
        DownloadItem item = db().findDownloadItem("com.example.notes", 3);

        request(item.downloadId).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion arrives as a broadcast here, not through the observer.
        downloadComplete(item.downloadId);

        assertEquals(2, toldToPage(store, "downloadStatusChange").getInt("status"));
        assertTrue(logged("app_download_time"));
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.notes", 3));
        // The installer opens on the file the request was saved to.
        assertEquals(request(item.downloadId).getDestination().getPath(),
            installerFile());
    }

    @Test
    public void receiverInstallsAFinishedDownloadAndIgnoresUnknownIds() {
        // No activity is launched here; the completion is handled without the store open.
        long id = download(NOTES_URL, DownloadManager.STATUS_SUCCESSFUL);
        store("com.example.notes", 3, id, DownloadItem.TYPE_PREINSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);

        // An id with no stored row changes nothing and opens no installer.
        downloadComplete(id + 1);
        assertNull(installerFile());
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.notes", 3));

        downloadComplete(id);
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.notes", 3));
        assertTrue(installerFile().endsWith("/com.example.notes-3.apk"));
    }

    @Test
    public void packageChangesAreToldToThePage() throws Exception {
        AppStore store = launch();

        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        JSONObject data = toldToPage(store, "packageStatusChange");
        assertEquals("com.example.notes", data.getString("package_name"));
        // An added package is told as installed, 3; a removed one as 0.
        assertEquals(3, data.getInt("status"));

        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        assertEquals(0, toldToPage(store, "packageStatusChange").getInt("status"));
    }

    @Test
    public void installDropsTheDownloadsOfTheInstalledVersion() throws Exception {
        long installed = download(NOTES_URL, DownloadManager.STATUS_SUCCESSFUL);
        long other = download("https://cdn.central.example/apk/com.example.notes-2.apk", DownloadManager.STATUS_SUCCESSFUL);
        store("com.example.notes", 3, installed, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
        store("com.example.notes", 2, other, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
        // Version 3 is now on the device; version 2 is an older download left over.
        installPackage("com.example.notes", 3);

        toManifestReceiver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.notes")));

        // The row and request for the installed version go; version 2's stay, leaving one request.
        assertNull(db().findDownloadItem("com.example.notes", 3));
        assertNull(shadowOf(downloadManager).getRequest(installed));
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.notes", 2));
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void startSyncsStoredDownloads() throws Exception {
        long failed = download("https://cdn.central.example/apk/failed.apk", DownloadManager.STATUS_FAILED);
        long finished = download(NOTES_URL, DownloadManager.STATUS_SUCCESSFUL);
        // gone is reported successful but no file is created for it, unlike the notes download.
        long gone = download("https://cdn.central.example/apk/gone.apk", DownloadManager.STATUS_SUCCESSFUL);
        // Creates the notes file where the finished request says it was saved.
        String file = downloadedFile(NOTES_URL).getPath();
        store("com.example.failed", 1, failed, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        store("com.example.notes", 3, finished, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        store("com.example.gone", 1, gone, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        store("com.example.next", 1, DownloadsDatabaseHelper.DOWNLOAD_ID_NOT_ASSIGNED, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_PENDING);

        launch();

        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED, storedStatus("com.example.failed", 1));
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL, storedStatus("com.example.notes", 3));
        assertEquals(file, installerFile());
        // A successful download whose file is missing is dropped from the database and from the
        // download manager.
        assertNull(db().findDownloadItem("com.example.gone", 1));
        assertNull(shadowOf(downloadManager).getRequest(gone));
        // The pending row is started during the sync.
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, storedStatus("com.example.next", 1));
    }
}
