// Stand-in for the WebView bridge library (com.github.lzyzsd:jsbridge), which Maven Central does
// not serve: a handler that the page's messages are handed to.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
