/*
 * Hosts a web storefront in a JavaScript-bridged WebView and carries out its app downloads and
 * installs on the device. The page calls registered bridge handlers to queue packages, ask for
 * install and download state, cancel downloads or launch apps. Queued packages are stored as
 * pending records in the downloads database, and checkAndStartDownload hands at most three at a
 * time to the system DownloadManager. A ContentObserver on the downloads provider syncs stored
 * status and starts the next pending item, while broadcast receivers push download-complete and
 * package add, replace and remove events to the page. Two sets of status codes coexist: the
 * STATUS_* constants here are sent to the page, while DownloadsDatabaseHelper's codes are what the
 * database stores.
 */
package com.mibedex.AppStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.mibedex.AppStore.analytics.JideAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStore extends Activity {
    private BridgeWebView mStore;
    private DownloadManager mDownloadManager;
    /**
     * Held in a static field, so it is the helper obtained in the latest onCreate; the receivers,
     * the observer and every bridge handler read it.
     */
    private static DownloadsDatabaseHelper mDownloadDb;
    /**
     * Monitor held by scanDownloadItems and checkAndStartDownload so that reconciling records and
     * promoting pending items never interleave; Java monitors are reentrant, so scanDownloadItems
     * may call checkAndStartDownload while holding it.
     */
    private Object mDownloadLock = new Object();

    private LinearLayout mLoadingBg;
    private LinearLayout mProgressLayer;
    private LinearLayout mReloadLayer;
    private Button mReloadButton;
    /**
     * Both timestamps come from SystemClock.uptimeMillis; onPageFinished reports their difference
     * as the page load time, e.g. a start at 10,000 and a finish at 12,350 give 2350 ms.
     */
    private long mPageStartLoadingTimestamp;
    private long mPageLoadedTimestamp;
    private static final boolean DEBUG = true;
    public static final String TAG = "AppStore";
    /**
     * Local page loaded when the device is offline or a load fails; onPageFinished leaves it out
     * of load time reporting.
     */
    private static final String PAGE_404 = "file:///android_asset/central404.html";
    private static final String EVENT_CATEGORY_REMIX_CENTRAL = "remix_central";
    private static final String EVENT_ACTION_PAGE_LOAD_TIME = "page_load_time";
    private static final String EVENT_ACTION_APP_DOWNLOAD_TIME = "app_download_time";

    /**
     * Observed together with its descendants, so a change to a single download arrives with a URI
     * ending in that download's id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    private static final String MIME_TYPE = "application/vnd.android.package-archive";

    private DownloadChangeObserver mDownloadChangeObserver;

    /**
     * Upper bound on user-install downloads active in the DownloadManager at once;
     * checkAndStartDownload fills free slots from the pending queue.
     */
    private static final int SIMULTANEOUS_DOWNLOAD_LIMIT = 3;

    /**
     * Codes reported to the web page; some are sent as bare literals elsewhere, 0 for uninstalled
     * or failed and 2 for installing.
     */
    private static final int STATUS_UNINSTALLED = 0;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_INSTALLING = 2;
    private static final int STATUS_PACKAGE_INSTALLED = 3;
    private static final int STATUS_NEEDS_UPDATE = 4;
    private static final int STATUS_DOWNLOAD_ERROR = 5;
    private static final int STATUS_PENDING = 6;

    /**
     * Handles the DownloadManager completion broadcast, which arrives for failed downloads as well
     * as finished ones: it reports download time to analytics and tells the page when a successful
     * download is ready to install. Stored status is not changed here; DownloadChangeObserver
     * keeps the database in step.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the id extra yields -1 and is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(downloadId >= 0) {
                DownloadItem item = mDownloadDb
                  .getDownloadItemByDownloadId(downloadId);

                // Only user-install records are reported; ids unknown to the database and records
                // of other types are skipped.
                if(item != null && item.type == DownloadItem.TYPE_USER_INSTALL) {
                    // uptimeMillis restarts from zero on reboot, so an elapsed time is only
                    // meaningful when the record's saved boot time matches the current boot; a
                    // zero downloadTimestamp also skips reporting.
                    if(item.downloadTimestamp != 0 && Utils.isBootTimeSame(item.systemBootTimestamp)) {
                        // For example, a download stamped at uptime 50,000 and completed at 65,000
                        // reports 15000 ms.
                        long downloadTime = SystemClock.uptimeMillis() - item.downloadTimestamp;
                        String msg = String.format("download_time:%s package:%s version:%s url:%s", 
                          String.valueOf(downloadTime), item.packageName, String.valueOf(item.version), item.url);
                        Log.v(TAG, msg);
                        JideAnalyticsHelper.customEvent(AppStore.this, EVENT_CATEGORY_REMIX_CENTRAL,
                          EVENT_ACTION_APP_DOWNLOAD_TIME, item.packageName,
                          Long.valueOf(downloadTime));
                    }

                    // Notify the page that the download has finished
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = mDownloadManager.query(query);
                    if(c != null && c.moveToFirst()) {
                        // The broadcast also fires for failures, so the status is checked; only
                        // STATUS_SUCCESSFUL produces a message.
                        int status = c.getInt(c
                          .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if(status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Status 2 is STATUS_INSTALLING; the empty callback ignores any reply
                            // from the page.
                            mStore.callHandler("downloadStatusChange", "{\"package_name\" : \"" 
                              + item.packageName + "\" , \"status\" : 2}", new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {}
                                });
                        }
                    }
                    // Closed here whether or not a row matched, which covers both the
                    // non-successful and the missing-row paths.
                    if(c != null) {
                        c.close();
                    }
                }
            }
        }
    };

    /**
     * Pushes installs, updates and removals of any package to the page as packageStatusChange, so
     * the store can refresh without polling.
     */
    private BroadcastReceiver packageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // Package broadcasts carry a package: URI whose scheme-specific part is the bare
                // name, e.g. package:com.example.app gives com.example.app.
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                int status;
                // ADDED and REPLACED both map to STATUS_PACKAGE_INSTALLED (3) and REMOVED to
                // STATUS_UNINSTALLED (0); no version is compared here.
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    status = STATUS_UNINSTALLED;
                    Log.v(TAG, packageName + " removed");
                } else {
                    status = STATUS_PACKAGE_INSTALLED;
                    Log.v(TAG, packageName + " installed");
                }
                mStore.callHandler("packageStatusChange", "{\"package_name\" : \"" 
                  + packageName + "\" , \"status\" : " + status + " }", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {}
                    });
            }
        }
    };

    /**
     * Order matters: the database and download manager are set before scanDownloadItems uses them,
     * the WebView client and settings are in place before the first POST, and the receivers and
     * observer, which call into mStore, are registered only after mStore is assigned.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#003991"));
        }

        startService(new Intent(this, InstallService.class));
        mDownloadDb = DownloadsDatabaseHelper.getInstance(getApplicationContext());
        mDownloadManager = (DownloadManager) this
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // Runs before the page loads, so downloads finished in earlier sessions are installed and
        // pending ones resumed even if the page never calls in.
        scanDownloadItems();
        mStore = (BridgeWebView) this.findViewById(R.id.app_store);
        mStore.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mStore.setWebChromeClient(new WebChromeClient());
        mLoadingBg = (LinearLayout) findViewById(R.id.loading_bg);
        mProgressLayer = (LinearLayout) findViewById(R.id.progress_layer);
        mReloadLayer = (LinearLayout) findViewById(R.id.reload_layer);
        mReloadButton = (Button) findViewById(R.id.reload_button);

        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideReload();
                // Restarts the load clock so the reported time measures only this retry.
                mPageStartLoadingTimestamp = SystemClock.uptimeMillis();
                // Retries with the same POST as the first load instead of reloading the error page
                // now in the view.
                mStore.postUrl(Constants.getHost(), EncodingUtils
                  .getBytes(getPostData(), "base64"));
            }
        });
        mStore.setWebViewClient(new BridgeWebViewClient(mStore) {
            // Set by onReceivedError and cleared in onPageStarted, so it covers only the current
            // load and keeps failed loads out of the timing data.
            boolean receivedError = false;
            @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each navigation is checked for connectivity first; when offline the reload
                    // layer appears, the error page loads instead, and returning true stops the
                    // WebView from loading the requested URL.
                    if (!Utils.isConnectedToInternet(AppStore.this)) {
                        hideLoading();
                        showReload();
                        view.loadUrl(PAGE_404);
                        return true;
                    }

                    // Otherwise the decision is left to BridgeWebViewClient.
                    return super.shouldOverrideUrlLoading(view, url);
                }

            @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    hideLoading();
                    showReload();
                    receivedError = true;
                    Log.e(TAG, String.format("Received error:%s error code:%d when loading URL:%s", 
                      description, errorCode, failingUrl));
                    // Loading the error page fires onPageStarted again, which clears
                    // receivedError; that page's own onPageFinished is then excluded by its URL.
                    view.loadUrl(PAGE_404);
                }

            @Override
                public void onPageFinished(WebView view, String url) {
                    hideLoading();
                    // Load time is reported only for store pages that loaded without an error.
                    if(!url.equals(PAGE_404) && !receivedError) {
                        mPageLoadedTimestamp = SystemClock.uptimeMillis();

                        long pageLoadingTime = mPageLoadedTimestamp - mPageStartLoadingTimestamp;
                        Log.v(TAG, url + " page load time " + pageLoadingTime);
                        JideAnalyticsHelper.customEvent(AppStore.this, EVENT_CATEGORY_REMIX_CENTRAL,
                          EVENT_ACTION_PAGE_LOAD_TIME, String.valueOf(pageLoadingTime));
                    }
                    super.onPageFinished(view, url);
                }

            @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    // Every load, the error page included, shows the loading overlay again.
                    showLoading();
                    receivedError = false;
                    super.onPageStarted(view, url, favicon);
                }
        });

        WebSettings webSettings = mStore.getSettings();
        mStore.setDefaultHandler(new DefaultHandler());
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript is needed for the bridge; DOM storage, database and app cache let the page
        // use those browser storage features.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        Log.v(TAG, getPostData());
        mPageStartLoadingTimestamp = SystemClock.uptimeMillis();
        // The store is opened with a POST of the device description from getPostData, turned into
        // bytes by EncodingUtils.
        mStore.postUrl(Constants.getHost(), EncodingUtils.getBytes(
            getPostData(), "base64"));
        // postUrl only starts an asynchronous load, so these handlers are registered before page
        // script can call them.
        registerJSApi();

        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        IntentFilter packageChangeIntentFilter = new IntentFilter();
        packageChangeIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageChangeIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageChangeIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The data scheme is required: package broadcasts carry package: URIs, and a filter
        // without that scheme would not match them.
        packageChangeIntentFilter.addDataScheme("package");
        registerReceiver(packageChangeReceiver, packageChangeIntentFilter);

        // A Handler built here binds to the main looper, so onChange and all of
        // queryDownloadStatus run on the UI thread, where the WebView may be called.
        mDownloadChangeObserver = new DownloadChangeObserver(new Handler());
        getContentResolver().registerContentObserver(CONTENT_URI, true,
          mDownloadChangeObserver);
    }

    /**
     * Shown from onPageStarted for every load and hidden again in onPageFinished or
     * onReceivedError.
     */
    private void showLoading() {
        mProgressLayer.setVisibility(View.VISIBLE);
        mLoadingBg.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mProgressLayer.setVisibility(View.GONE);
        mLoadingBg.setVisibility(View.GONE);
    }

    private void showReload() {
        mReloadLayer.setVisibility(View.VISIBLE);
    }

    private void hideReload() {
        mReloadLayer.setVisibility(View.GONE);
    }

    /**
     * Each handler parses the page's JSON, acts synchronously and answers through the callback
     * with a JSON string; openApp never answers, and getPackageInfo does not answer when its input
     * is not valid JSON.
     */
    private void registerJSApi() {
        mStore.registerHandler("downloadPackages", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                ArrayList<PackageItem> packages = PackageItem.parsePackageListFromJsonString(data);
                // The reply is sent before pending records are started, so the page sees 6
                // (pending) for new items even if they start right away.
                callback.onCallBack(downloadPackages(packages));
                checkAndStartDownload();
            }
        });

        mStore.registerHandler("getAppList", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                callBack.onCallBack(getAppList());
            }
        });

        mStore.registerHandler("getPackageInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                JSONObject jsonObject;
                try
                {
                    jsonObject = new JSONObject(data);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }
                // Expects an object such as {"param": "com.example.app"}; a missing key gives an
                // empty string.
                String packageName = jsonObject.optString("param");
                callback.onCallBack(getPackageInfo(packageName));
            }
        });

        mStore.registerHandler("getPackagesStatus", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                ArrayList<PackageItem> packages = PackageItem.parsePackageListFromJsonString(data);
                callback.onCallBack(getPackagesStatus(packages));
            }
        });

        mStore.registerHandler("getDownloadStatus", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                ArrayList<PackageItem> packages = PackageItem.parsePackageListFromJsonString(data);
                callback.onCallBack(getDownloadStatus(packages));
            }
        });

        mStore.registerHandler("cancelDownload", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                ArrayList<PackageItem> packages = PackageItem.parsePackageListFromJsonString(data);
                String result = cancelDownload(packages);
                callback.onCallBack(result);
            }
        });

        mStore.registerHandler("openApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                ArrayList<PackageItem> packages = PackageItem.parsePackageListFromJsonString(data);
                openApp(packages);
            }
        });
    }

    /**
     * Returns the local path of a finished download, or null when the id has no row or the
     * download has not succeeded; the cursor is closed on every path.
     */
    private String getFilenameFromDownloadId(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        if(c != null && c.moveToFirst()) {
            int status = c.getInt(c
              .getColumnIndex(DownloadManager.COLUMN_STATUS));
            if(status == DownloadManager.STATUS_SUCCESSFUL) {
                String filename = c.getString(c
                  .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                c.close();
                return filename;
            }
        }
        if(c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Unregisters exactly what onCreate registered; the two must stay paired or the receivers and
     * observer would outlive the activity and call into its WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(packageChangeReceiver);
        getContentResolver().unregisterContentObserver(mDownloadChangeObserver);
    }

    /**
     * Builds the form body for the store POST as name=value pairs joined by &. The app's own
     * versionCode falls back to 1 if the lookup fails.
     */
    private String getPostData() {
        int versionCode = 1;
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        String remixOSVersion;
        // Joins release and incremental with a dash, e.g. release 6.0 and incremental 123 give
        // 6.0-123, with " test-keys" appended on test-signed builds.
        String buildNumber = Build.VERSION.RELEASE + "-" + Build.VERSION.INCREMENTAL;
        if (Build.TAGS.contains("test-keys")) {
            buildNumber += " test-keys";
        }
        Log.v(TAG, SystemPropertiesHelper.getRemixOSVersion());
        remixOSVersion = SystemPropertiesHelper.getRemixOSVersion(); 

        return "device_model=" + Build.DEVICE 
          + "&language=" + Locale.getDefault().getLanguage() 
          + "&locale=" + Locale.getDefault().getCountry() 
          + "&serial_number=" + Build.SERIAL
          + "&remixos_version=" + remixOSVersion
          + "&android_version=" + Build.VERSION.RELEASE
          + "&apk_version=" + versionCode
          + "&build_number=" + buildNumber;
    }

    /**
     * Reconciles stored user-install records with the DownloadManager at startup. Records still
     * marked downloading are re-read: a finished download whose file exists is installed and
     * marked successful, one whose file is gone is dropped from both stores, failed and paused
     * ones are marked so, and running, pending or unknown ones are left alone. Records already
     * marked successful are installed again unless the installed version is at least the recorded
     * one.
     */
    private void scanDownloadItems() {
        synchronized(mDownloadLock) {
            // Scan all download items: install the ones whose download has completed
            // and sync the stored status of the others with the download manager.
            ArrayList<DownloadItem> items = mDownloadDb.getAllItems();
            for(DownloadItem item : items) {
                if(item.type == DownloadItem.TYPE_USER_INSTALL) {
                    switch(item.status) {
                        case DownloadsDatabaseHelper.STATUS_DOWNLOADING:
                            // cont becomes false once the record is deleted, so the status update
                            // below skips a row that no longer exists.
                            int status = -1;
                            boolean cont = true;
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(item.downloadId);
                            Cursor c = mDownloadManager.query(query);
                            if(c != null && c.moveToFirst()) {
                                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if(status == DownloadManager.STATUS_SUCCESSFUL) {
                                    status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL;
                                    String filename = c
                                      .getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    if(filename != null && Utils.fileExists(filename)) {
                                        Utils.installApp(this, filename);
                                    } else {
                                        // This is an invalid record
                                        cont = false;
                                        mDownloadDb.deleteItem(item.id);
                                        mDownloadManager.remove(item.downloadId);
                                    }
                                } else if(status == DownloadManager.STATUS_FAILED) {
                                    status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED;
                                } else if(status == DownloadManager.STATUS_PAUSED) {
                                    status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED;
                                } else {
                                    // Still pending or running: the stored status already fits, so
                                    // close and move on; the observer reports later changes.
                                    c.close();
                                    continue;
                                }
                            } else {
                                // No row means the manager has no such download; the record is
                                // left untouched.
                                if(c != null) {
                                    c.close();
                                }
                                continue;
                            }
                            try {
                                if(cont) {
                                    mDownloadDb.updateItemStatus(item.id, status);
                                }
                            } finally {
                                // Reached only after moveToFirst succeeded, so c is non-null; this
                                // close covers the successful, failed and paused branches.
                                c.close();
                            }
                            break;

                        case DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL:
                            // Install the downloaded file if the package is not up to date
                            if(!isPackageUpToDate(item.packageName, item.version)) {
                                // Without a successful manager row the filename is null and
                                // nothing is installed.
                                String filename = getFilenameFromDownloadId(item.downloadId);
                                if(filename != null && Utils.fileExists(filename)) {
                                    Utils.installApp(this, filename);
                                }
                            }
                    }
                }
            }
            // Fills any free download slots from the pending queue once stored statuses are
            // current.
            checkAndStartDownload();
        }
    }

    /**
     * True only when the package is installed with a versionCode at least the requested one:
     * installed 12 against requested 10 gives true, installed 9 gives STATUS_NEEDS_UPDATE and
     * false, and a missing package throws NameNotFoundException and gives false.
     */
    private boolean isPackageUpToDate(String packageName, int version) {
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            int compareResult = compareVersions(pkgInfo.versionCode, version);
            if(compareResult == STATUS_PACKAGE_INSTALLED) {
                return true;
            } 
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decides for each requested package, in this order: already up to date (3), an active
     * download of that version exists (1), a finished file is on disk so installation starts (2),
     * or else a new pending record is stored (6). Packages with an empty url are skipped and do
     * not appear in the reply. Pending records are only queued here; the caller starts them
     * through checkAndStartDownload.
     */
    private String downloadPackages(ArrayList<PackageItem> packages) {
        JSONObject obj = new JSONObject();

        JSONArray packagesArray = new JSONArray();
        for(PackageItem pkg : packages) {
            if("".equals(pkg.url)) {
                continue;
            }

            int status;

            boolean upToDate = isPackageUpToDate(pkg.packageName, pkg.version);

            JSONObject p = new JSONObject();
            boolean hasDownloadInProgress = false;

            DownloadItem existedItem = mDownloadDb.findDownloadItem(pkg.packageName, pkg.version, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
            // Only a record with a non-negative download id counts as an active download.
            if(existedItem != null && existedItem.downloadId >= 0) {
                hasDownloadInProgress = true;
            }

            boolean findDownloadedFile = false;

            DownloadItem item = mDownloadDb.findDownloadItem(pkg.packageName, pkg.version, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
            if(item != null && item.downloadId >= 0) {
                String filename = getFilenameFromDownloadId(item.downloadId);
                // Both the manager row and the file must exist; a successful record whose file is
                // gone falls through to queueing a fresh download.
                findDownloadedFile = Utils.fileExists(filename);
            }

            if(upToDate) {
                // The package is already up to date
                status = STATUS_PACKAGE_INSTALLED;
            } else if(hasDownloadInProgress) {
                // Already in progress
                status = STATUS_DOWNLOADING;
            } else if(findDownloadedFile) {
                // Install it and report install status
                String filename = getFilenameFromDownloadId(item.downloadId);
                // item is non-null here because findDownloadedFile can only be true after it was
                // found.
                Utils.installApp(this, filename);
                status = STATUS_INSTALLING;
            } else {
                // Stored without a download id; checkAndStartDownload later enqueues it and
                // records the manager's id.
                mDownloadDb.addItem(pkg.packageName, pkg.version, pkg.url, DownloadsDatabaseHelper.DOWNLOAD_ID_NOT_ASSIGNED,
                  DownloadItem.TYPE_USER_INSTALL, pkg.appName);
                status = STATUS_PENDING;
            }

            try {
                p.put("package_name", pkg.packageName);
                p.put("status", status);
                packagesArray.put(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            obj.put("packages", packagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Enqueues the record's URL with the DownloadManager, saving it to the public Downloads
     * directory under the file name URLUtil guesses from the URL; the notification stays visible
     * during and after the download, and the MIME type marks the file as an Android package.
     */
    private void startDownload(DownloadItem item) {
        Uri uri = Uri.parse(item.url);
        Request request = new Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
            URLUtil.guessFileName(item.url, null, null));
        request.setTitle(item.appName);
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType(MIME_TYPE);

        long id = mDownloadManager.enqueue(request);
        Log.v(TAG, "start download " + item.packageName + " download id " + id);
        // The returned id is stored with the record so the observer and receivers can map manager
        // events back to it.
        mDownloadDb.setItemAsDownloading(item.id, id);
    }

    /**
     * Called by the observer for each changed download id. It maps the manager's status to a
     * stored status and acts on it: paused, successful and failed are written to the database and
     * followed by checkAndStartDownload, and failure is also reported to the page. Pending and
     * running both become downloading, written only when the stored status differs.
     */
    private void queryDownloadStatus(long downloadId) {
        if(downloadId >= 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadItem item = mDownloadDb.getDownloadItemByDownloadId(downloadId);
            // -1 matches no case below, so an id with no manager row leaves the record as it is;
            // an id with no record does nothing at all.
            int status = -1;
            if(item != null) {
                Cursor cursor = null;
                try {
                    cursor = mDownloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int downloadStatus = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (downloadStatus) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL;
                                break;
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                status = DownloadsDatabaseHelper.STATUS_DOWNLOADING;
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED;
                                break;
                            case DownloadManager.STATUS_FAILED:
                                status = DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED;
                                break;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

                switch (status) {
                    case DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED:
                        mDownloadDb.updateItemStatus(item.id, DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED);
                        checkAndStartDownload();
                        break;
                    case DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL:
                        mDownloadDb.updateItemStatus(item.id, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
                        checkAndStartDownload();
                        break;
                    case DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED:
                        // The page is told status 0, STATUS_UNINSTALLED, before the record is
                        // marked failed.
                        mStore.callHandler("downloadStatusChange", "{\"package_name\" : \""
                          + item.packageName + "\" , \"status\" : 0 }", new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {}
                            });
                        mDownloadDb.updateItemStatus(item.id, DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED);
                        checkAndStartDownload();
                        break;
                    case DownloadsDatabaseHelper.STATUS_DOWNLOADING:
                        // Only interesting in status changing to downloading
                        // for refresh.
                        if(item.status != DownloadsDatabaseHelper.STATUS_DOWNLOADING) {
                            mDownloadDb.updateItemStatus(item.id, DownloadsDatabaseHelper.STATUS_DOWNLOADING);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Receives change notifications from the downloads provider, which arrive repeatedly while a
     * download progresses, and forwards a single download's id to queryDownloadStatus.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            try {
                // parseId reads the last path segment; a URI without one yields -1, and a
                // non-numeric segment or a null URI throws, which the catch below swallows.
                long downloadId = ContentUris.parseId(uri);

                if (downloadId == -1) { // The change does not refer to a single download
                    return;
                }
                queryDownloadStatus(downloadId);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 获取所有应用列表
     */
    public String getAppList() {
        // Lists every installed application, system ones included, as
        // {"packages":[{"package_name":...,"version":...}]}; a package that cannot be looked up a
        // second time is left out.
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        JSONObject obj = new JSONObject();

        JSONArray packagesArray = new JSONArray();
        for (ApplicationInfo appInfo : packages) {
            //包信息
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(appInfo.packageName, 0);

                JSONObject p = new JSONObject();
                p.put("package_name", appInfo.packageName);
                p.put("version", pi.versionCode);
                packagesArray.put(p);
                Log.v(TAG, p.toString());
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            obj.put("packages", packagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Answers installed with the versionCode, or uninstalled with no version when the package
     * manager does not know the name.
     */
    public String getPackageInfo(String packageName) {
        PackageManager packageManager = getPackageManager();
        String ret = null;
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            

            ret = "{\"package_name\":\"" + packageName + "\", \"status\" : \"installed\", \"version\" :" + pkgInfo.versionCode + " }";
            
        } catch (NameNotFoundException e) {
            ret = "{\"package_name\":\"" + packageName + "\", \"status\" : \"uninstalled\" }";
        }
        return ret;
    }

    /**
     * Combines the stored record for this exact version with the installed state. A downloading or
     * pending record decides the answer at once. Otherwise an installed package is compared by
     * version, e.g. installed 5 against requested 7 gives STATUS_NEEDS_UPDATE (4), and a missing
     * package gives STATUS_INSTALLING (2) when a successful download exists, else
     * STATUS_UNINSTALLED (0). Failed and paused records count as no record.
     */
    private int findPackageStatus(String packageName, int version) {
        int remoteVersion = version;
        boolean hasDownloadedItem = false;
        DownloadItem item = mDownloadDb.findDownloadItem(packageName, version);
        if(item != null) {
            switch(item.status) {
                case DownloadsDatabaseHelper.STATUS_DOWNLOADING:
                    return STATUS_DOWNLOADING;

                case DownloadsDatabaseHelper.STATUS_PENDING:
                    return STATUS_PENDING;

                case DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL:
                    hasDownloadedItem = true;
                    break;
            }
        }
        PackageManager pm = getPackageManager();
        boolean pkgInstalled = false;
        int localVersion = -1;
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            localVersion = pkgInfo.versionCode;
            pkgInstalled = true;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if(pkgInstalled) {
            return compareVersions(localVersion, remoteVersion);
        } else {
            if(hasDownloadedItem) {
                // Need install
                return STATUS_INSTALLING;
            } else {
                return STATUS_UNINSTALLED;
            }
        }
    }

    /**
     * Reports findPackageStatus for each requested package, keeping request order.
     */
    public String getPackagesStatus(ArrayList<PackageItem> packages) {
        JSONObject obj = new JSONObject();
        JSONArray packagesArray = new JSONArray();
        for(PackageItem pkg : packages) {
            JSONObject p = new JSONObject();
            try {
                p.put("package_name", pkg.packageName);
                p.put("status", findPackageStatus(pkg.packageName, pkg.version));
                packagesArray.put(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            obj.put("packages", packagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Removes the download from the manager, deletes the record, then reports the status the
     * package now has, which rests only on its installed state since the record is gone. Reply
     * entries hold only a status, in request order.
     */
    private String cancelDownload(ArrayList<PackageItem> packages) {
        JSONObject obj = new JSONObject();

        JSONArray packagesArray = new JSONArray();
        for(PackageItem pkg : packages) {
            JSONObject p = new JSONObject();
            DownloadItem item = mDownloadDb.findDownloadItem(pkg.packageName, pkg.version);
            if(item != null) {
                // A pending record may have no manager download yet; only a non-negative id is
                // removed.
                if(item.downloadId >= 0) {
                    mDownloadManager.remove(item.downloadId);
                }
                mDownloadDb.deleteItem(item.id);
            }
            try {
                p.put("status", findPackageStatus(pkg.packageName, pkg.version));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packagesArray.put(p);
        }
        try {
            obj.put("packages", packagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Starts each package's launcher activity in turn; a package with no launch intent, such as
     * one that is not installed, is skipped.
     */
    private void openApp(ArrayList<PackageItem> packages) {
        for(PackageItem pkg : packages) {
            Intent i = getPackageManager().getLaunchIntentForPackage(pkg.packageName);
            if (i != null) {
                startActivity(i);
            }
        }
    }

    /**
     * Reports per package the download state with byte counts and progress. Pending records answer
     * 6 without querying the manager; others are read from the manager, where paused, pending and
     * running all appear as downloading (1), success as installing (2), and failure or a missing
     * row as STATUS_DOWNLOAD_ERROR (5). A package with no record, or with download id -1, also
     * answers 5.
     */
    private String getDownloadStatus(ArrayList<PackageItem> packages) {
        JSONObject obj = new JSONObject();
        JSONArray packagesArray = new JSONArray();
        for(PackageItem pkg : packages) {
            DownloadItem item = mDownloadDb.findDownloadItem(pkg.packageName, pkg.version);
            JSONObject p = new JSONObject();

            try {
                p.put("package_name", pkg.packageName);
                p.put("version", pkg.version);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(item != null && item.downloadId != -1) {
                if(item.status == DownloadsDatabaseHelper.STATUS_PENDING) {
                    try {
                        p.put("status", STATUS_PENDING);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(item.downloadId);
                    Cursor c = null;
                    int status = STATUS_DOWNLOADING;
                    int bytesDownloaded = 0;
                    int bytesTotal = 0;
                    try {
                        c = mDownloadManager.query(query);
                        if(c != null && c.moveToFirst()) {
                            int downloadStatus = c.getInt(
                              c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            int columnTotalBytes = c.getColumnIndex(
                              DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int columnBytesSoFar = c.getColumnIndex(
                              DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                            // Sizes are read before the status switch, so they are reported even
                            // for failed downloads.
                            bytesTotal = c.getInt(columnTotalBytes);
                            bytesDownloaded = c.getInt(columnBytesSoFar);

                            switch(downloadStatus) {
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING:
                                case DownloadManager.STATUS_RUNNING:
                                    status = STATUS_DOWNLOADING;
                                    break;

                                case DownloadManager.STATUS_SUCCESSFUL:
                                    status = STATUS_INSTALLING;
                                    break;

                                case DownloadManager.STATUS_FAILED:
                                    status = STATUS_DOWNLOAD_ERROR;
                                    break;
                            }
                        } else {
                            status = STATUS_DOWNLOAD_ERROR;
                        }
                        try {
                            p.put("status", status);
                            p.put("file_size", bytesTotal);
                            p.put("file_downloaded_size", bytesDownloaded);
                            // Progress is left out while the total is 0, avoiding a division by
                            // zero; e.g. 3,456 of 10,000 bytes gives 0.3456, times 100 rounds to
                            // 35, so 0.35 is sent.
                            if(bytesTotal != 0) {
                                double progress = (double)bytesDownloaded / bytesTotal;
                                // Round to two digits
                                p.put("progress", Math.round(100.0*progress) / 100.0);
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        if(c != null) {
                            c.close();
                            c = null;
                        }
                    }
                }
            } else {
                try {
                    p.put("status", STATUS_DOWNLOAD_ERROR);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            packagesArray.put(p);
        }
        try {
            obj.put("packages", packagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Returns page status codes rather than a sign: a local version equal to or above the server's
     * is installed (3) and a lower one needs an update (4), e.g. 7 against 7 gives 3 and 6 against
     * 7 gives 4.
     */
    private int compareVersions(int localVersion, int serverVersion) {
        if (localVersion >= serverVersion) {
            return STATUS_PACKAGE_INSTALLED;
        } else {
            return STATUS_NEEDS_UPDATE;
        }
    }

    /**
     * Promotes the earliest pending user-install records to real downloads until three are active
     * or none remain, e.g. with one active and five pending it starts the two earliest. The loop
     * ends only when startDownload takes each started record out of the pending set; it holds
     * mDownloadLock so two callers cannot both claim the same free slot.
     */
    private void checkAndStartDownload() {
        synchronized(mDownloadLock) {
            while(mDownloadDb
              .getDownloadingItemsCount(DownloadItem.TYPE_USER_INSTALL) 
              < SIMULTANEOUS_DOWNLOAD_LIMIT) {
                DownloadItem item = mDownloadDb
                  .findEarliestPendingItem(DownloadItem.TYPE_USER_INSTALL);
                if(item == null) {
                    break;
                }
                startDownload(item);
            }
        }
    }
}
