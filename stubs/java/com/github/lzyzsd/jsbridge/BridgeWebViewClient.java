// Stand-in for the WebView bridge library (com.github.lzyzsd:jsbridge), which Maven Central does
// not serve: the bridge's WebViewClient. The page reaches the bridge through BridgeWebView's
// JavaScript interface, so page navigations pass through as with a plain WebViewClient.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Ignores webView and, unlike the library's client, overrides nothing.
     */
    public BridgeWebViewClient(BridgeWebView webView) {
    }
}
