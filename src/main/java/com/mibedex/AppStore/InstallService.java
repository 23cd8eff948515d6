/*
 * A background service that queues preinstalled apps. onCreate first reconciles existing
 * preinstall rows with DownloadManager, installing finished downloads and re-queuing the others.
 * It then starts a fetch thread unless a shared-preference flag records an earlier successful
 * fetch. That thread POSTs device details to the server and queues each listed package through
 * download(), which records a TYPE_PREINSTALL row. The service does not support binding.
 */
package com.mibedex.AppStore;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallService extends Service {
    /**
     * These three fields are set in onCreate and used by download() and checkExistedDownloads, so
     * fetchTask must only start after they are assigned.
     */
    private DownloadsDatabaseHelper mDb;
    private DownloadManager mDownloadManager;
    private PackageManager mPackageManager;

    /**
     * Set to true in the private preferences file once a fetch has fully succeeded.
     */
    private static final String PREINSTALL_FETCHED_KEY = "pre_install_info_fetched";
    private static final String PREINSTALL_PREF_NAME = "PreInstalledInfo";

    /**
     * Runs on its own thread and retries indefinitely. Being offline, a non-200 status, an I/O
     * error or a JSON error all fall through to a one-minute sleep and a new attempt. Only a 200
     * response whose whole list is processed breaks the loop.
     */
    private Runnable fetchTask = new Runnable(){
        @Override
        public void run() {
            for (;;) {
                if (isConnectedToInternet()) {
                    HttpClient client = new DefaultHttpClient();
                    // The request POSTs the form fields from getPostParams to the host path
                    // /preinstall.
                    String url = Constants.getHost() + "/preinstall";
                    HttpPost httpRequest = new HttpPost(url);

                    try {
                        HttpEntity httpEntity = new UrlEncodedFormEntity(getPostParams(), "utf-8");
                        httpRequest.setEntity(httpEntity);
                        HttpResponse httpResponse = client.execute(httpRequest);

                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                            JSONObject json = new JSONObject(result);
                            // A missing packages array throws JSONException, which leads to a
                            // retry. Packages handled before a failure have already been queued,
                            // and the next attempt queues them again unless that version is
                            // already installed.
                            JSONArray packages = json.getJSONArray(Constants.PROPERTY_PACKAGES);
                            int length = packages.length();
                            for (int i = 0; i < length; i++){
                                JSONObject packageObj = packages.getJSONObject(i);
                                String packageName = packageObj.optString(Constants.PROPERTY_PACKAGE_NAME);
                                // The version is read as a string and then parsed. A missing or
                                // non-numeric value makes Integer.valueOf throw
                                // NumberFormatException, which none of the catches below handle.
                                String version = packageObj.optString(Constants.PROPERTY_VERSION);
                                String pkgUrl = packageObj.optString(Constants.PROPERTY_URL);
                                download(packageName, Integer.valueOf(version), pkgUrl);
                            }
                            SharedPreferences preferences = getSharedPreferences(PREINSTALL_PREF_NAME, MODE_PRIVATE);
                            // commit() writes synchronously. Once the flag is set, onCreate no
                            // longer starts this thread on later service starts.
                            preferences.edit().putBoolean(PREINSTALL_FETCHED_KEY, true).commit();
                            break;
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    catch (ClientProtocolException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Log.v("AppStore", e.toString());
                    }
                    finally {
                        // Runs after every attempt, including the successful one just before the
                        // break.
                        client.getConnectionManager().shutdown();
                    }
                }

                Log.v("AppStore", "fetch preinstall info failed, wait 1 min");

                // The sleep also applies while offline, so connectivity is checked about once a
                // minute. An interrupt is only logged, and the loop continues.
                try {
                    Thread.sleep(60*1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v("AppStore", "install service");
        super.onCreate();
        // These fields are initialised before checkExistedDownloads and the fetch thread, both of
        // which depend on them. The reconciliation runs synchronously on this thread.
        mDb = DownloadsDatabaseHelper.getInstance(this);
        mPackageManager = getPackageManager();
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        checkExistedDownloads();
        SharedPreferences preferences = getSharedPreferences(PREINSTALL_PREF_NAME, MODE_PRIVATE);
        boolean fetched = preferences.getBoolean(PREINSTALL_FETCHED_KEY, false);
        if (!fetched){
            new Thread(fetchTask).start();
        }
    }

    /**
     * Only TYPE_PREINSTALL rows are handled. A DOWNLOADING row takes DownloadManager's successful,
     * failed or paused state, while pending or running keep DOWNLOADING. Successful rows are then
     * installed, and any other non-DOWNLOADING row is deleted and queued again. For example, a
     * download that DownloadManager reports as paused becomes PAUSED, so its row is deleted and
     * download() enqueues the package anew.
     */
    private void checkExistedDownloads(){
        ArrayList<DownloadItem> downloadItems = mDb.getAllItems();
        for(DownloadItem item : downloadItems){
            if (item.type == DownloadItem.TYPE_PREINSTALL){
                Query query = new Query();
                query.setFilterById(item.downloadId);
                Cursor c = mDownloadManager.query(query);
                if (item.status == DownloadsDatabaseHelper.STATUS_DOWNLOADING){
                    // If DownloadManager has no record of the id, the cursor is empty and the row
                    // stays DOWNLOADING, so it is left alone below.
                    if (c != null && c.moveToFirst()){
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int newStatus = item.status;
                        if (status == DownloadManager.STATUS_SUCCESSFUL){
                            newStatus = DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL;
                        }
                        else if (status == DownloadManager.STATUS_FAILED){
                            newStatus = DownloadsDatabaseHelper.STATUS_DOWNLOAD_FAILED;
                        }
                        else if (status == DownloadManager.STATUS_PAUSED){
                            newStatus = DownloadsDatabaseHelper.STATUS_DOWNLOAD_PAUSED;
                        }
                        if (item.status != newStatus){
                            mDb.updateItemStatus(item.id, newStatus);
                            // The local copy is updated as well, so the checks that follow see the
                            // new status.
                            item.status = newStatus;
                        }
                    }
                }
                if (item.status == DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL){
                    if (c != null && c.moveToFirst()){
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        Utils.installApp(this, uriString);
                    }
                }
                else if (item.status!=DownloadsDatabaseHelper.STATUS_DOWNLOADING){
                    mDb.deleteItem(item.id);
                    // download() can return without queuing when the installed version is already
                    // as new. In that case the deleted row is not replaced.
                    download(item.packageName, item.version, item.url);
                }
                if (c != null){
                    c.close();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All the work starts in onCreate. If the system kills the service, it is not recreated
        // unless a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Builds the form fields for the preinstall request. The country code is sent under the key
     * locale.
     */
    private LinkedList getPostParams() {
        LinkedList params = new LinkedList();

        String remixosVersion = SystemPropertiesHelper.getRemixOSVersion();
        String model = Build.DEVICE;
        params.add(new BasicNameValuePair("device_model", model));

        String language = Locale.getDefault().getLanguage();
        params.add(new BasicNameValuePair("language", language));

        String country = Locale.getDefault().getCountry();
        params.add(new BasicNameValuePair("locale", country));

        String serialNumber = Build.SERIAL;
        params.add(new BasicNameValuePair("serial_number", serialNumber));

        params.add(new BasicNameValuePair("remixos_version", remixosVersion));

        String androidVersion = Build.VERSION.RELEASE;
        params.add(new BasicNameValuePair("android_version", androidVersion));

        return params;
    }


    /**
     * Skips the download when the installed versionCode is at least the requested one; for
     * example, installed 12 and requested 12 queues nothing. A package that is not installed
     * throws NameNotFoundException, which is only logged, so the download goes ahead. The row's
     * app name is set to the package name, and addItem stores the row as PENDING even though
     * DownloadManager already holds the request.
     */
    private void download(final String packageName, final int version, String url){
        try {
            PackageInfo pi = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            int packageVersion = pi.versionCode;
            if (packageVersion >= version){
                return;
            }
        }
        catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse(url);
        Request request = new Request(uri);
        // Records the download with the APK MIME type.
        request.setMimeType("application/vnd.android.package-archive");
        long downloadId = mDownloadManager.enqueue(request);
        mDb.addItem(packageName, version, url, downloadId, DownloadItem.TYPE_PREINSTALL, packageName);
    }

    /**
     * Returns true if any network reports CONNECTED. This says nothing about whether the host can
     * be reached.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] info = conManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
