// Stand-in for the WebView bridge library (com.github.lzyzsd:jsbridge), which Maven Central does
// not serve. A WebView that carries messages between the page and the app:
// - the page calls window.WebViewJavascriptBridgeNative.send(message), message being the JSON text
//   {"handlerName": …, "data": …, "callbackId": …} to call a handler, or
//   {"responseId": …, "responseData": …} to answer a message of the app's;
// - the app reaches the page by WebViewJavascriptBridge._handleMessageFromNative(message), with
//   {"responseId": …, "responseData": …} answering the page's callbackId, or
//   {"handlerName": …, "data": …, "callbackId": …} from callHandler.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "WebViewJavascriptBridgeNative";
    private static final String TO_PAGE = "WebViewJavascriptBridge._handleMessageFromNative(%s);";

    private Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    private Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private long uniqueId = 0;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        // Only this two-argument constructor exists here, and it installs no BridgeWebViewClient,
        // whereas the library's constructors set their own client.
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, JS_INTERFACE);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        try {
            JSONObject message = new JSONObject().put("handlerName", handlerName).put("data", data);
            if (callBack != null) {
                String callbackId = "java_cb_" + (++uniqueId);
                callbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
            // The message goes to the page at once; the library holds messages sent before the
            // page has loaded and delivers them afterwards, which this stub does not.
            dispatch(message);
        } catch (JSONException e) {
            Log.e("BridgeWebView", "callHandler " + handlerName, e);
        }
    }

    /** The page's way in; messages are handled on the UI thread. */
    @JavascriptInterface
    public void send(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                receive(message);
            }
        });
    }

    private void receive(String message) {
        try {
            JSONObject m = new JSONObject(message);
            if (m.has("responseId")) {
                CallBackFunction callBack = callbacks.remove(m.getString("responseId"));
                if (callBack != null) {
                    callBack.onCallBack(m.optString("responseData", null));
                }
                return;
            }
            final String callbackId = m.optString("callbackId", null);
            BridgeHandler handler = handlers.get(m.optString("handlerName"));
            if (handler == null) {
                handler = defaultHandler;
            }
            handler.handler(m.optString("data", null), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId == null) {
                        return;
                    }
                    try {
                        dispatch(new JSONObject().put("responseId", callbackId).put("responseData", data));
                    } catch (JSONException e) {
                        Log.e("BridgeWebView", "answer " + callbackId, e);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("BridgeWebView", "not a bridge message: " + message, e);
        }
    }

    private void dispatch(JSONObject message) {
        // Nothing here injects the page-side WebViewJavascriptBridge script as the library does,
        // so the page must define it itself.
        evaluateJavascript(String.format(TO_PAGE, JSONObject.quote(message.toString())), null);
    }
}
