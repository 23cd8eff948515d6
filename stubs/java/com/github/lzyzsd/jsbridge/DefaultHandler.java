// Stand-in for the WebView bridge library (com.github.lzyzsd:jsbridge), which Maven Central does
// not serve: takes the page's messages that name no registered handler, and answers them empty.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // Answers empty; the library's answers a fixed non-empty text.
            function.onCallBack("");
        }
    }
}
