package com.torvavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

/**
 * Plays the page for the tests: finds the activity's WebView, calls its AndroidBridge as page
 * scripts do, and waits for the scripts the activity sends back.
 */
final class Page {
    private Page() {}

    /** Launches MainActivity as Android does, with no script recorded yet. */
    static MainActivity launch() {
        RecordingWebView.scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object call(Activity activity, String name, Object... args) throws Exception {
        return RecordingWebView.callBridge(webView(activity), name, args);
    }

    /** Runs the main looper until a script starting with the prefix arrives, and returns it. */
    static String awaitScript(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (RecordingWebView.scripts) {
                for (String script : RecordingWebView.scripts) {
                    if (script.startsWith(prefix)) {
                        RecordingWebView.scripts.remove(script);
                        return script;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script " + prefix + " in " + RecordingWebView.scripts);
    }
}
