/*
 * Base for the store tests, giving each a Robolectric application, a download manager and helpers
 * that arrange device state and play the page's side of the JS bridge. Two shadows fill what
 * Robolectric lacks: a WebView that records posts and refuses script calls off the main thread,
 * and a download manager whose query returns device-shaped rows. Tests arrange packages, requests
 * and database rows, launch the store, then send bridge messages and read back the last script
 * given to the WebView; the after-method drops the database singleton so the next test builds a
 * new helper.
 */
package com.mibedex.AppStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What the store's tests share: the host's missing device parts, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StoreTest.PostingWebView.class, StoreTest.DeviceDownloadManager.class})
public abstract class StoreTest {

    /** The host's WebView: Robolectric's records loadUrl but not postUrl, and lets any thread call it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Each entry is the URL, a space, and the body decoded with the default charset.
         */
        final List<String> posts = new ArrayList<String>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posts.add(url + " " + new String(postData));
        }

        /** As on a device, only the UI thread may run the page's JavaScript. */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Fails the test on any other thread, so work the app does from observers must be
            // posted to the main looper first.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("WebView called on thread " + Thread.currentThread().getName());
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** The host's download manager: answers sizes as longs and the file each request is saved to, as a device does. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The base rows supply the ids that match the query; every other column is taken from
            // the stored request.
            Cursor requests = super.query(query);
            MatrixCursor answer = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_FILENAME});
            while (requests.moveToNext()) {
                long id = requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowRequest request = shadowOf(getRequest(id));
                // Sizes are boxed longs, and the filename is the destination path or null when
                // none was set.
                answer.addRow(new Object[] {id, request.getStatus(), request.getTotalSize(), request.getBytesSoFar(),
                    request.getDestination() == null ? null : request.getDestination().getPath()});
            }
            // The base cursor is read only for ids, so it is closed here.
            requests.close();
            return answer;
        }
    }

    // Fields initialize per test instance, after the runner has set up a fresh application.
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @After
    public void forgetDatabase() {
        // Clears the singleton field so the next test's getInstance builds a helper on its own
        // application.
        ReflectionHelpers.setStaticField(DownloadsDatabaseHelper.class, "instance", null);
    }

    protected DownloadsDatabaseHelper db() {
        return DownloadsDatabaseHelper.getInstance(app);
    }

    protected void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A download in the download manager, with the status given, saved to Download/ under the url's name. */
    protected long download(String url, int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file name comes from the url's last segment, e.g. com.example.notes-3.apk, the same
        // name downloadedFile uses.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
        long id = downloadManager.enqueue(request);
        // Status is set on the request after enqueue, which is where the shadow keeps it.
        shadowOf(request).setStatus(status);
        return id;
    }

    protected ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(downloadManager).getRequest(id));
    }

    protected static File downloadedFile(String url) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            URLUtil.guessFileName(url, null, null));
        // Creates the directory and an empty file; an existing file is left as is and its path
        // still returned.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Stores a download item as the app does, then gives it the status given. */
    protected DownloadItem store(String packageName, int version, long downloadId, int type, int status) {
        // The url follows package-version, so notes at 3 matches the notes url that tests
        // download.
        db().addItem(packageName, version, "https://cdn.central.example/apk/" + packageName + "-" + version + ".apk",
            downloadId, type, packageName);
        DownloadItem item = db().findDownloadItem(packageName, version);
        // The row's status is set after adding, whatever addItem stored, and copied onto the
        // returned item.
        db().updateItemStatus(item.id, status);
        item.status = status;
        return item;
    }

    /** Stores pending downloads a1 to a4 and opens the store, which starts three of them. */
    protected AppStore storeWithFourDownloads() {
        for (int i = 1; i <= 4; i++) {
            store("com.example.a" + i, 1, DownloadsDatabaseHelper.DOWNLOAD_ID_NOT_ASSIGNED, DownloadItem.TYPE_USER_INSTALL,
                DownloadsDatabaseHelper.STATUS_PENDING);
        }
        AppStore store = launch();
        // The fourth stays pending, which shows the limit of three running downloads that tests
        // rely on.
        assertEquals(DownloadsDatabaseHelper.STATUS_PENDING, storedStatus("com.example.a4", 1));
        return store;
    }

    protected int storedStatus(String packageName, int version) {
        DownloadItem item = db().findDownloadItem(packageName, version);
        // MIN_VALUE marks a missing row, so comparing it with any real status fails.
        return item == null ? Integer.MIN_VALUE : item.status;
    }

    /** The package installer that the app opened last, on the file it names. */
    protected String installerFile() {
        // Takes the activity off the started queue, so each call sees the next one and an earlier
        // call has consumed its own.
        Intent install = shadowOf(app).getNextStartedActivity();
        if (install == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install.getData().getPath();
    }

    /** Starts the activity that the manifest's launcher entry names. */
    protected AppStore launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(AppStore.class, launcher).setup().get();
    }

    protected static BridgeWebView page(AppStore store) {
        return (BridgeWebView) store.findViewById(R.id.app_store);
    }

    protected static PostingWebView webView(AppStore store) {
        return (PostingWebView) Shadow.extract(page(store));
    }

    /** Sends a message as the page does, through the bridge's JavaScript interface. */
    protected static void send(AppStore store, String message) {
        ((BridgeWebView) webView(store).getJavascriptInterface(BridgeWebView.JS_INTERFACE)).send(message);
        // Idles the main looper so the handler and its reply run before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a handler of the app's as the page does, and answers the text that the page reads back. */
    protected static String answer(AppStore store, String handler, String data) throws JSONException {
        send(store, new JSONObject().put("handlerName", handler).put("data", data)
            .put("callbackId", "cb_page").toString());
        // The reply carries the callback id back as responseId and the text in responseData.
        JSONObject answer = lastMessageToPage(store);
        assertEquals("cb_page", answer.getString("responseId"));
        return answer.getString("responseData");
    }

    protected static JSONObject ask(AppStore store, String handler, String data) throws JSONException {
        return new JSONObject(answer(store, handler, data));
    }

    /** The last message that the bridge gave to the page's WebViewJavascriptBridge._handleMessageFromNative. */
    protected static JSONObject lastMessageToPage(AppStore store) throws JSONException {
        // The script calls the page's function with one quoted string literal holding the message
        // JSON.
        String script = webView(store).getLastEvaluatedJavascript();
        // Takes the text between the first opening and last closing parenthesis, which is the
        // literal with its quotes.
        String argument = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        // JSONTokener reads the quoted literal as a string, undoing escapes; that string is then
        // parsed as the message.
        return new JSONObject((String) new JSONTokener(argument).nextValue());
    }

    protected static boolean logged(String text) {
        // Matches on part of the message, under the app's tag only.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppStore.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
