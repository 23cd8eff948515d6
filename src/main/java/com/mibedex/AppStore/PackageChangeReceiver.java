/*
 * When a package is added or replaced, reads its installed versionCode and clears the download
 * rows for that exact package and version. Each removed row's download is also removed from
 * DownloadManager. All other broadcast actions are ignored.
 */
package com.mibedex.AppStore;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("AppStore", "package receiver");
		if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			return;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		Log.v("AppStore", "package installed " + intent.getDataString());
		Uri data = intent.getData();
		// For package broadcasts the data URI has the form package:<name>, so the scheme-specific
		// part is the package name.
		String packageName =data.getEncodedSchemeSpecificPart();
		
		PackageManager pm = context.getPackageManager();
		DownloadsDatabaseHelper db = DownloadsDatabaseHelper.getInstance(context);
		DownloadItem downloadItem = null;
		//get the current package version
		int packageVersion;
	
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				packageVersion = pi.versionCode;
				//删除已安装版本的其他下载项
				while((downloadItem = db.findDownloadItem(packageName, packageVersion)) != null){
					if (downloadItem.downloadId < 0){
						return;
					}
					db.deleteItem(downloadItem.id);
					downloadManager.remove(downloadItem.downloadId);
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
		
	}
}
