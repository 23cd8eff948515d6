// Stand-in for the maker's analytics service, which is not to be had here: each event is logged
// with android.util.Log under the tag AppStore instead of being sent.
package com.mibedex.AppStore.analytics;

import android.content.Context;
import android.util.Log;

public class JideAnalyticsHelper {
    public static void customEvent(Context context, String category, String action, String label) {
        customEvent(context, category, action, label, null);
    }

    public static void customEvent(Context context, String category, String action, String label, Long value) {
        Log.i("AppStore", "analytics event category:" + category + " action:" + action
          + " label:" + label + " value:" + value);
    }
}
