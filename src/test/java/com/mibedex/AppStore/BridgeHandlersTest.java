/*
 * Exercises each bridge handler by sending the page's JSON messages and parsing the reply, with
 * packages installed, downloads queued and rows stored beforehand. Status numbers in replies stand
 * for states: 0 absent, 1 downloading, 2 downloaded, 3 installed at the asked version, 4 installed
 * older, 6 queued. Requests go through the shared base class, which also starts the store and
 * reads back what the bridge gave the page.
 */
package com.mibedex.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The store page's messages through the bridge, and the rules that they rest on. */
public class BridgeHandlersTest extends StoreTest {

    /**
     * Takes name and version pairs and builds the body the handlers read,
     * {param:{packages:[...]}}; a name starting with no.url gets an empty url, and every app name
     * is App plus the package name.
     */
    private static String packages(String... namesAndVersions) throws Exception {
        JSONArray packages = new JSONArray();
        for (int i = 0; i < namesAndVersions.length; i += 2) {
            String name = namesAndVersions[i];
            packages.put(new JSONObject().put("package_name", name).put("app_name", "App " + name)
                .put("version", Integer.parseInt(namesAndVersions[i + 1]))
                .put("url", name.startsWith("no.url") ? "" : "https://cdn.central.example/apk/" + name + ".apk"));
        }
        return new JSONObject().put("param", new JSONObject().put("packages", packages)).toString();
    }

    private static int status(JSONObject answer, int index) throws Exception {
        return answer.getJSONArray("packages").getJSONObject(index).getInt("status");
    }

    @Test
    public void downloadPackagesQueuesAndStartsAtMostThree() throws Exception {
        installPackage("com.example.old", 4);
        long done = download("https://cdn.central.example/apk/com.example.done.apk", DownloadManager.STATUS_SUCCESSFUL);
        downloadedFile("https://cdn.central.example/apk/com.example.done.apk");
        store("com.example.done", 1, done, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
        AppStore store = launch();
        installerFile(); // the start-up sync opens the installer on the finished download too

        // Seven packages go in: one installed at the asked version, one with no url, one already
        // downloaded, and four new ones.
        JSONObject answer = ask(store, "downloadPackages", packages("com.example.old", "4", "no.url", "1",
            "com.example.done", "1", "com.example.a", "1", "com.example.b", "1", "com.example.c", "1", "com.example.d", "1"));

        JSONArray answered = answer.getJSONArray("packages");
        // The no-url entry is dropped from the reply, leaving six in request order.
        assertEquals(6, answered.length());
        assertEquals("com.example.old", answered.getJSONObject(0).getString("package_name"));
        assertEquals(3, status(answer, 0));
        assertEquals(2, status(answer, 1));
        // installerFile already took the start-up opening, so this shows the request itself opened
        // the installer again on the finished file.
        assertEquals(downloadedFile("https://cdn.central.example/apk/com.example.done.apk").getPath(), installerFile());
        // All four new ones answer as queued, even the three that start at once.
        for (int i = 2; i < 6; i++) {
            assertEquals(6, status(answer, i));
        }
        // The earlier finished download plus three started; the fourth waits in the database as
        // pending.
        assertEquals(1 + 3, shadowOf(downloadManager).getRequestCount());
        DownloadItem first = db().findDownloadItem("com.example.a", 1);
        assertEquals(DownloadsDatabaseHelper.STATUS_DOWNLOADING, first.status);
        assertEquals("App com.example.a", request(first.downloadId).getTitle());
        assertEquals(DownloadsDatabaseHelper.STATUS_PENDING, storedStatus("com.example.d", 1));

        // Asked again once started, a is now reported downloading.
        assertEquals(1, status(ask(store, "downloadPackages", packages("com.example.a", "1")), 0));
    }

    @Test
    public void getAppListListsInstalledPackages() throws Exception {
        installPackage("com.example.notes", 3);
        AppStore store = launch();

        JSONArray apps = ask(store, "getAppList", null).getJSONArray("packages");
        boolean listed = false;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            // Other installed packages may be listed too, so the loop looks only for its own.
            if (app.getString("package_name").equals("com.example.notes")) {
                listed = app.getInt("version") == 3;
            }
        }
        assertTrue(listed);
    }

    @Test
    public void getPackageInfoAnswersJson() throws Exception {
        installPackage("com.example.notes", 3);
        AppStore store = launch();

        // org.json reads unquoted names too, the page's JSON.parse does not
        String installed = answer(store, "getPackageInfo", "{\"param\":\"com.example.notes\"}");
        assertTrue(installed, installed.contains("\"package_name\":\"com.example.notes\""));
        assertEquals("installed", new JSONObject(installed).getString("status"));
        assertEquals(3, new JSONObject(installed).getInt("version"));
        // An unknown package still answers with its name, marked uninstalled.
        String uninstalled = answer(store, "getPackageInfo", "{\"param\":\"com.example.none\"}");
        assertTrue(uninstalled, uninstalled.contains("\"package_name\":\"com.example.none\""));
        assertEquals("uninstalled", new JSONObject(uninstalled).getString("status"));
    }

    @Test
    public void getPackagesStatusTellsEachState() throws Exception {
        store("com.example.running", 1, download("https://cdn.central.example/apk/running.apk",
            DownloadManager.STATUS_RUNNING), DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        // Download id 7 has no request in the download manager; the stored status alone gives it 2
        // here.
        store("com.example.fetched", 1, 7, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
        installPackage("com.example.current", 5);
        // Installed at 4 but asked at 5, so it reads as older.
        installPackage("com.example.older", 4);
        AppStore store = launch();
        // Stored after launch so the start-up sync does not start it and it stays pending.
        store("com.example.pending", 1, DownloadsDatabaseHelper.DOWNLOAD_ID_NOT_ASSIGNED, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_PENDING);

        JSONObject answer = ask(store, "getPackagesStatus", packages("com.example.pending", "1", "com.example.running", "1",
            "com.example.fetched", "1", "com.example.current", "5", "com.example.older", "5", "com.example.none", "1"));
        // In order: pending, running, fetched, current, older and unknown.
        int[] expected = {6, 1, 2, 3, 4, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], status(answer, i));
        }
    }

    @Test
    public void messageThatIsNotJsonGetsAnEmptyList() throws Exception {
        AppStore store = launch();
        // Data that fails to parse gets an empty packages list, not an error.
        assertEquals(0, ask(store, "getPackagesStatus", "not json").getJSONArray("packages").length());
    }

    @Test
    public void getDownloadStatusTellsProgress() throws Exception {
        long id = download("https://cdn.central.example/apk/notes.apk", DownloadManager.STATUS_RUNNING);
        request(id).setTotalSize(2000);
        request(id).setBytesSoFar(500);
        store("com.example.notes", 3, id, DownloadItem.TYPE_USER_INSTALL, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
        AppStore store = launch();

        JSONObject p = ask(store, "getDownloadStatus", packages("com.example.notes", "3"))
            .getJSONArray("packages").getJSONObject(0);
        assertEquals(1, p.getInt("status"));
        assertEquals(2000, p.getInt("file_size"));
        assertEquals(500, p.getInt("file_downloaded_size"));
        // Progress is downloaded over total: 500 / 2000 = 0.25, compared exactly.
        assertEquals(0.25, p.getDouble("progress"), 0.0);
    }

    @Test
    public void cancelDownloadRemovesTheDownloadOrTheQueuedOne() throws Exception {
        AppStore store = storeWithFourDownloads();

        // a1 is running and a4 only queued, so this cancels one of each.
        JSONObject answer = ask(store, "cancelDownload", packages("com.example.a1", "1", "com.example.a4", "1"));
        assertEquals(0, status(answer, 0));
        assertEquals(0, status(answer, 1));
        // Three requests drop to two: a1's is removed, and a4 had none to remove and nothing
        // starts in its place.
        assertEquals(2, shadowOf(downloadManager).getRequestCount());
        assertEquals(null, db().findDownloadItem("com.example.a1", 1));
        assertEquals(null, db().findDownloadItem("com.example.a4", 1));
    }

    @Test
    public void openAppStartsItsLauncherActivity() throws Exception {
        installPackage("com.example.notes", 3);
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // The package manager needs an activity with a launcher filter for the app to be found and
        // opened.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AppStore store = launch();

        // No callbackId, so no reply is expected; the effect is the started activity.
        send(store, new JSONObject().put("handlerName", "openApp").put("data", packages("com.example.notes", "3")).toString());
        assertEquals(main, shadowOf(store).getNextStartedActivity().getComponent());
    }
}
