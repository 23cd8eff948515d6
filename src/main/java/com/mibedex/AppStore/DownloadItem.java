/*
 * A plain record mirroring one row of the package_items table, filled by
 * DownloadsDatabaseHelper.convertDownloadItem. Its type field takes TYPE_USER_INSTALL or
 * TYPE_PREINSTALL.
 */
package com.mibedex.AppStore;

public class DownloadItem {
    public int id;
    public String packageName;
    public String url;
    public long downloadId;
    public long downloadTimestamp;
    public long systemBootTimestamp;
    public int version;
    public int status;
    public int type;
    public String appName;
    
    public static final int TYPE_USER_INSTALL = 0;
    public static final int TYPE_PREINSTALL = 1;
}
