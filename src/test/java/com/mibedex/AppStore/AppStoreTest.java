/*
 * Drives the store activity through its WebView client as the WebView itself would, checking which
 * layers show, what is posted to the store host and what is logged. Each test launches the store
 * from the shared base class, calls the client's callbacks directly, then reads the recorded posts
 * and loaded URLs from the WebView shadow.
 */
package com.mibedex.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;

/** Opening the store, and a page that fails and is reloaded. */
public class AppStoreTest extends StoreTest {
    private static final String PAGE_404 = "file:///android_asset/central404.html";

    @Test
    public void launcherOpensTheStore() {
        AppStore store = launch();

        assertTrue(page(store) instanceof BridgeWebView);
        assertEquals(View.VISIBLE, store.findViewById(R.id.loading_bg).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.progress_layer).getVisibility());
        assertEquals(1, webView(store).posts.size());
        String post = webView(store).posts.get(0);
        // Posts are recorded as the URL, a space, then the body, so this checks that the body
        // begins with the device model.
        assertTrue(post, post.startsWith(Constants.getHost() + " device_model=" + Build.DEVICE + "&language="));
        assertTrue(post, post.contains("&apk_version=2&build_number=" + Build.VERSION.RELEASE));
        // Opening the store also starts the install service.
        assertEquals(InstallService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The page finishing is what hides the loading background and logs the load time.
        webView(store).getWebViewClient().onPageFinished(page(store), Constants.getHost());
        assertEquals(View.GONE, store.findViewById(R.id.loading_bg).getVisibility());
        assertTrue(logged("page_load_time"));
    }

    @Test
    public void loadErrorShowsReloadAndReloadPostsAgain() {
        AppStore store = launch();
        WebViewClient client = webView(store).getWebViewClient();

        client.onReceivedError(page(store), WebViewClient.ERROR_HOST_LOOKUP, "host not found", Constants.getHost());
        assertEquals(View.VISIBLE, store.findViewById(R.id.reload_layer).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.loading_bg).getVisibility());
        assertEquals(PAGE_404, webView(store).getLastLoadedUrl());
        client.onPageFinished(page(store), Constants.getHost());
        assertFalse("a failed page has no load time", logged("page_load_time"));

        store.findViewById(R.id.reload_button).performClick();
        assertEquals(View.GONE, store.findViewById(R.id.reload_layer).getVisibility());
        assertEquals(2, webView(store).posts.size());
        // Reload repeats the launch post with exactly the same body.
        assertEquals(webView(store).posts.get(0), webView(store).posts.get(1));
    }

    @Test
    public void linkFollowedOfflineShowsReload() {
        AppStore store = launch();
        WebViewClient client = webView(store).getWebViewClient();
        // Online, the client returns false, so the WebView follows the link itself.
        assertFalse(client.shouldOverrideUrlLoading(page(store), Constants.getHost() + "/apps"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity check reads offline, so the client takes the
        // link over and shows the reload layer instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(page(store), Constants.getHost() + "/apps"));
        assertEquals(View.VISIBLE, store.findViewById(R.id.reload_layer).getVisibility());
        assertEquals(PAGE_404, webView(store).getLastLoadedUrl());
    }
}
