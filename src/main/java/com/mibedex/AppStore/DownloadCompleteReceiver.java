/*
 * Reacts to a download-complete broadcast by finding the matching row through its DownloadManager
 * id. If DownloadManager reports success, it marks that row successful and hands the downloaded
 * file's local path to Utils.installApp.
 */
package com.mibedex.AppStore;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The -1 default marks a missing extra, and any negative id is ignored.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (downloadId >= 0) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = null;
			DownloadsDatabaseHelper db = DownloadsDatabaseHelper.getInstance(context);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadItem item = db.getDownloadItemByDownloadId(downloadId);
			// Downloads with no row in the table are skipped entirely, so only downloads this app
			// recorded get installed.
			if (item != null){
				c = manager.query(query);
				if (c != null && c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					// Failed, paused or running downloads leave the row unchanged. Only success
					// triggers the status update and the install.
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						// update db
						db.updateItemStatus(item.id, DownloadsDatabaseHelper.STATUS_DOWNLOAD_SUCCESSFUL);
						// install
						String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						Utils.installApp(context, uriString);
					}
				}
				if (c != null){
					c.close();
				}
			}
		}
	}
}
