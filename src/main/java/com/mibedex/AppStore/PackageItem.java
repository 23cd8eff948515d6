/*
 * A value object for one package entry in a server JSON reply, together with a parser for replies
 * shaped as param, then packages, then an array of objects.
 */
package com.mibedex.AppStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageItem {
	/**
	 * Never returns null. Malformed JSON, a missing param object or a missing packages array each
	 * yield an empty list. Array entries that are not objects are skipped. Missing fields become
	 * empty strings through optString, or 0 for version through optInt.
	 */
	public static ArrayList<PackageItem> parsePackageListFromJsonString(String result){
		ArrayList<PackageItem> resultList = new ArrayList<PackageItem>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			return resultList;
		}
		JSONObject param = jsonObject.optJSONObject(Constants.PROPERTY_PARAM);
		JSONArray packages = param != null ? param.optJSONArray(Constants.PROPERTY_PACKAGES) : null;
		if (packages != null){
			for (int i = 0, n = packages.length(); i < n; i++){
				JSONObject packageObject = packages.optJSONObject(i);
				if (packageObject != null){
					PackageItem item = new PackageItem();
					item.appName = packageObject.optString(Constants.PROPERTY_APP_NAME);
					item.packageName = packageObject.optString(Constants.PROPERTY_PACKAGE_NAME);
					item.url = packageObject.optString(Constants.PROPERTY_URL);
					item.version = packageObject.optInt(Constants.PROPERTY_VERSION);
					resultList.add(item);
				}
			}
		}
		return resultList;
	}
	
	public String packageName;
	public String url;
	public int version;
	public String appName;
}
