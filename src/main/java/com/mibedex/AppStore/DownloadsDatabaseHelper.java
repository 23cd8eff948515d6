/*
 * Keeps a SQLite table of download rows, each linking a package name and version to a
 * DownloadManager id and a status from the STATUS_ constants. One shared instance from getInstance
 * serves the service and both receivers. A row is inserted as PENDING by addItem, moved to
 * DOWNLOADING by setItemAsDownloading, and changed later by updateItemStatus or removed by
 * deleteItem. The finder queries return only the first matching row, built by convertDownloadItem.
 */
package com.mibedex.AppStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class DownloadsDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "AppStore";
	
	private static final String DATABASE_NAME = "AppDownloader";
	/**
	 * Raising this value triggers onUpgrade, whose steps must carry oldVersion up to the same
	 * number or the table is rebuilt empty.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_NAME = "package_items";
	private static final String KEY_ID = "id";
	private static final String KEY_PACKAGE_NAME = "package_name";
	private static final String KEY_URL = "url";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CREATION = "creation";
	private static final String KEY_VERSION = "version";
	private static final String KEY_DOWNLOAD_ID = "download_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_APP_NAME = "app_name";
	private static final String KEY_DOWNLOAD_TIMESTAMP = "download_timestamp";
	private static final String KEY_SYSTEM_BOOT_TIMESTAMP = "system_boot_timestamp";
	
	/**
	 * These values are stored in the status column. Callers translate DownloadManager's own status
	 * codes into them, as checkExistedDownloads does.
	 */
	public static final int STATUS_PENDING = -1;
	public static final int STATUS_DOWNLOADING = 0;
	public static final int STATUS_DOWNLOAD_FAILED = 1;
	public static final int STATUS_DOWNLOAD_SUCCESSFUL = 2;
	public static final int STATUS_INSTALLING = 3;
	public static final int STATUS_INSTALLED = 4;
	public static final int STATUS_DOWNLOAD_PAUSED = 5;
	
	public static final int DOWNLOAD_ID_NOT_ASSIGNED = -2;
	
	private static DownloadsDatabaseHelper instance;
	/**
	 * Creates the helper lazily on the first call and returns that same object afterwards. The
	 * context passed on the first call is the one it is built with, and later contexts are
	 * ignored.
	 */
	public static DownloadsDatabaseHelper getInstance(Context context){
		if (instance == null) {
			instance = new DownloadsDatabaseHelper(context);
		}
		return instance;
	}
	
	private DownloadsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get every column here. For older databases, onUpgrade must add the same
		// columns so both paths end with matching schemas. The creation column receives wall-clock
		// milliseconds from addItem.
		String createSql = "CREATE TABLE " + TABLE_NAME + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				KEY_PACKAGE_NAME + " TEXT," +
				KEY_APP_NAME + " TEXT," +
				KEY_VERSION + " INTEGER," +
				KEY_URL + " TEXT," +
				KEY_DOWNLOAD_ID + " INTEGER," +
				KEY_STATUS + " INTEGER," + 
				KEY_CREATION + " INTEGER," +
				KEY_DOWNLOAD_TIMESTAMP + " BIGINT," +
				KEY_SYSTEM_BOOT_TIMESTAMP + " BIGINT," +
				KEY_TYPE + " INTEGER" + 
				");";
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps run in order and fall through, so a version-1 database passes through all
		// three. Each step's transaction commits only if its ALTER statements succeed. On an
		// SQLException the error is logged and oldVersion is left unchanged for that step.
		if(oldVersion < 2){
			db.beginTransaction();
			try{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_TYPE + " INTEGER DEFAULT 0;");
				db.setTransactionSuccessful();
				oldVersion = 2;
			}
			catch(SQLException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}
			finally {
				db.endTransaction();
			}
		}
		if(oldVersion < 3){
			db.beginTransaction();
			try{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_APP_NAME + " TEXT;");
				db.setTransactionSuccessful();
				oldVersion = 3;
			}
			catch(SQLException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}
			finally {
				db.endTransaction();
			}
		}
		if(oldVersion < 4){
			db.beginTransaction();
			try{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_DOWNLOAD_TIMESTAMP + " BIGINT DEFAULT 0;");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SYSTEM_BOOT_TIMESTAMP + " BIGINT DEFAULT 0;");
				db.setTransactionSuccessful();
				oldVersion = 4;
			}
			catch(SQLException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}
			finally {
				db.endTransaction();
			}
		}
		// This is reached only when the last applicable step threw and oldVersion stayed below
		// DATABASE_VERSION. The table is then dropped and recreated, which discards every row.
		if (oldVersion != DATABASE_VERSION){
			Log.w(TAG, "Destroying all old data.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Returns the row for a DownloadManager id, or null when none matches.
	 */
	public DownloadItem getDownloadItemByDownloadId(long downloadId){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(downloadId)});
		DownloadItem item = null;
		if (c.moveToFirst()){
			item = convertDownloadItem(c);
		}
		if (c != null){
			c.close();
		}
		return item;
	}
	
	/**
	 * SQLite LIKE compares ASCII letters case-insensitively and treats % or _ in packageName as
	 * wildcards. When several rows match, only the first one the query yields is returned.
	 */
	public DownloadItem findDownloadItem(String packageName, int version, int status){
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_PACKAGE_NAME + " like ? AND " + KEY_VERSION + " = ? AND " + KEY_STATUS + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		DownloadItem item = null;
		try{
			c = db.rawQuery(sql, new String[]{packageName, String.valueOf(version), String.valueOf(status)});
			if (c != null && c.moveToFirst()){
				item = convertDownloadItem(c);
			}
		}
		finally {
			if (c != null){
				c.close();
			}
		}
		return item;
	}

	/**
	 * PackageChangeReceiver calls this repeatedly, deleting each result, until it returns null.
	 */
	public DownloadItem findDownloadItem(String packageName, int version){
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_PACKAGE_NAME + " like ? AND " + KEY_VERSION + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		DownloadItem item = null;
		try {
			c = db.rawQuery(sql, new String[] { packageName,
					String.valueOf(version) });
			if (c != null && c.moveToFirst()) {
				item = convertDownloadItem(c);
			}
		} finally {
			if (c != null){
			c.close();
			}
		}
		return item;
	}
	
	/**
	 * Returns the PENDING row of the given type with the smallest creation time, or null when none
	 * is waiting.
	 */
	public DownloadItem findEarliestPendingItem(int type){
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_STATUS + " = ? AND " + KEY_TYPE + " = ? ORDER BY " + KEY_CREATION + " LIMIT 1";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		DownloadItem item = null;
		try{
			c = db.rawQuery(sql, new String[]{String.valueOf(STATUS_PENDING), String.valueOf(type)});
			if (c != null && c.moveToFirst()){
				item = convertDownloadItem(c);
			}
		}
		finally{
			if (c != null){
				c.close();
			}
		}
		return item;
	}
	
	/**
	 * Counts the DOWNLOADING rows of one type by selecting them and reading the cursor's row
	 * count.
	 */
	public int getDownloadingItemsCount(int type){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_STATUS + " = ? AND " + KEY_TYPE + " = ?";
		int count = 0;
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(DownloadsDatabaseHelper.STATUS_DOWNLOADING), String.valueOf(type)});
		if (c != null){
			count = c.getCount();
		}
		if (c != null){
			c.close();
		}
		return count;
	}
	
	//insert a new item
	public void addItem(String packageName, int version, String url, long downloadId, int type, String appName){
		// Any existing row for the same package and version, matched with LIKE, is removed first,
		// which keeps at most one row per pair. The new row always starts as PENDING whatever
		// downloadId is passed. The timestamp columns are not set here.
		deleteItem(packageName, version);
		ContentValues values = new ContentValues();
		values.put(KEY_PACKAGE_NAME, packageName);
		values.put(KEY_VERSION, version);
		values.put(KEY_URL, url);
		values.put(KEY_DOWNLOAD_ID, downloadId);
		values.put(KEY_STATUS, STATUS_PENDING);
		values.put(KEY_CREATION, System.currentTimeMillis());
		values.put(KEY_TYPE, type);
		values.put(KEY_APP_NAME, appName);
		this.getWritableDatabase().insert(TABLE_NAME, null, values);
	}
	
	public void setItemAsDownloading(int id, long downloadId){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_DOWNLOAD_ID, downloadId);
		values.put(KEY_STATUS, STATUS_DOWNLOADING);
		// uptimeMillis counts from the last boot, so it only compares within one boot; the boot
		// timestamp from Utils is stored alongside it.
		values.put(KEY_DOWNLOAD_TIMESTAMP, SystemClock.uptimeMillis());
		values.put(KEY_SYSTEM_BOOT_TIMESTAMP, Utils.getSystemBootTimestamp());
		db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
	}
	
	public void updateItemStatus(int id, int status){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
	}
	
	public void deleteItem(String packageName, int version){
		SQLiteDatabase db = this.getWritableDatabase();
		// Because of LIKE, a single call can delete several rows.
		db.delete(TABLE_NAME, KEY_PACKAGE_NAME + " like ? AND " + KEY_VERSION + " = ?", new String[]{packageName, String.valueOf(version)});
	}
	
	public void deleteItem(int id){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Returns every row, or an empty list when the table has none.
	 */
	public ArrayList<DownloadItem> getAllItems(){
		String query = "SELECT * FROM " + TABLE_NAME;
		ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
		Cursor c = this.getReadableDatabase().rawQuery(query, null);
		if (c.moveToFirst()){
			do{
				DownloadItem item = convertDownloadItem(c);
				result.add(item);
			}while (c.moveToNext());
		}
		if (c != null){
			c.close();
		}
		return result;
	}
	
	/**
	 * Columns are read by name, so their order does not matter. However, every KEY_ column must
	 * exist in the row, because getColumnIndex returns -1 for a missing column and the getter then
	 * fails.
	 */
	private static DownloadItem convertDownloadItem(Cursor c){
		DownloadItem item = new DownloadItem();
		item.id = c.getInt(c.getColumnIndex(KEY_ID));
		item.packageName = c.getString(c.getColumnIndex(KEY_PACKAGE_NAME));
		item.appName = c.getString(c.getColumnIndex(KEY_APP_NAME));
		item.url = c.getString(c.getColumnIndex(KEY_URL));
		item.downloadId = c.getLong(c.getColumnIndex(KEY_DOWNLOAD_ID));
		item.version = c.getInt(c.getColumnIndex(KEY_VERSION));
		item.status = c.getInt(c.getColumnIndex(KEY_STATUS));
		item.type = c.getInt(c.getColumnIndex(KEY_TYPE));
		item.downloadTimestamp = c.getLong(c.getColumnIndex(KEY_DOWNLOAD_TIMESTAMP));
		item.systemBootTimestamp = c.getLong(c.getColumnIndex(KEY_SYSTEM_BOOT_TIMESTAMP));
		return item;
	}
	
}
