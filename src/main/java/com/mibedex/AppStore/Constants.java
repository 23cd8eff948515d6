/*
 * Holds the JSON property keys shared by the parsers and picks the server base URL at run time.
 * The choice depends on marker files in the root of external storage, and the result is read again
 * on every call.
 */
package com.mibedex.AppStore;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Constants {
	
	private static final String TEST_FILE = "RemixCentralTestHost";
	private static final String DEV_FILE = "RemixCentralDevHost";
	/** The setting that points the dev host at another address. */
	private static final String DEV_HOST_PROPERTY = "central.dev.host";

	/**
	 * Indexed by the PROD, TEST and DEV constants below, so reordering the entries changes which
	 * server each marker file selects.
	 */
	private static final String[] HOST_URLS = {
	        "https://app.central.example/central",
			"https://app-test.central.example/central",
			"http://192.168.7.139:9002/central",
	};
	
	/**
	 * These are the key names read from server JSON by PackageItem and by InstallService's
	 * preinstall response handling.
	 */
	public static final String PROPERTY_URL = "url";
	public static final String PROPERTY_PARAM = "param";
	public static final String PROPERTY_PROGRESS = "progress";
	public static final String PROPERTY_PACKAGE_NAME = "package_name";
	public static final String PROPERTY_PACKAGES = "packages";
	public static final String PROPERTY_STATUS = "status";
	public static final String PROPERTY_VERSION = "version";
	public static final String PROPERTY_FILE_SIZE = "file_size";
	public static final String PROPERTY_FILE_DOWNLOADED_SIZE = "file_downloaded_size";
	public static final String PROPERTY_APP_NAME = "app_name";

	private static final int PROD = 0;
	private static final int TEST = 1;
	private static final int DEV = 2;

	/**
	 * Checks TEST_FILE first, so when both marker files exist the test host wins. When neither
	 * exists, the PROD entry is returned. Only the dev branch can be redirected, through the JVM
	 * system property, and it falls back to the DEV entry when that property is unset.
	 */
	public static String getHost(){
		
		String host;
		
		File dir = Environment.getExternalStorageDirectory();
		Log.d("AppStore", "external dir " + dir.getAbsolutePath());
		File testFile = new File(dir.getAbsolutePath()+"/"+TEST_FILE);
		if(testFile.exists()){
			host = HOST_URLS[TEST];
		} else {
			File devFile = new File(dir.getAbsolutePath()+"/"+DEV_FILE);
			if (devFile.exists()){
				host = System.getProperty(DEV_HOST_PROPERTY, HOST_URLS[DEV]);
			} else {
			host = HOST_URLS[PROD];
			}
			}
		
		return host;
	}
}
