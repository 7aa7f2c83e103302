/*
 * Stand-in for the WebView engine under Robolectric, used by the start (TrinityHost) and the
 * tests: it keeps every script the activity evaluates, in order, where Robolectric's own shadow
 * keeps only the last, sends a page's request through the activity's WebViewClient, and calls
 * the activity's JavaScript interface as a page script does.
 */
package com.torvavo.app;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Asks the view's WebViewClient for a GET of the url, as the engine does for each request. */
    public static WebResourceResponse request(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Calls the named method of the view's AndroidBridge with the arguments; void methods give null. */
    public static Object callBridge(WebView view, String name, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException("AndroidBridge." + name + " with " + args.length + " arguments");
    }
}
