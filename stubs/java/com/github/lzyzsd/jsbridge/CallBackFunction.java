// Stand-in for the WebView bridge library (com.github.lzyzsd:jsbridge), which Maven Central does
// not serve: takes the answer to a message.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
