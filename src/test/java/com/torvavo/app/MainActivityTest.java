/*
 * Covers MainActivity's start-up, voice dictation, version report, external links, back navigation
 * and closing, driven through its AndroidBridge as the page would call it. Page launches the
 * activity and plays the page side, and the scripts the activity sends back are matched as exact
 * text. Platform pieces the activity needs, such as a speech recognition service or granted
 * permissions, are registered on Robolectric's shadows just before the step that needs them.
 */
package com.torvavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * The URL carries the web version name with the installed code 43, which is also what
     * getAppVersion reports below.
     */
    private static final String LAUNCH_URL =
            "https://trinity.local/?appVersion=trinity-jardinage-android-v1-0-1-vision-license-code43";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Page.launch();
    }

    @Test
    public void launchPurgesWebCachesOnceForANewWebVersion() throws Exception {
        WebView view = Page.webView(activity);
        ShadowWebView web = shadowOf(view);
        assertEquals(LAUNCH_URL, web.getLastLoadedUrl());
        assertEquals("LocalClient", web.getWebViewClient().getClass().getSimpleName());
        assertEquals("VisionChromeClient", web.getWebChromeClient().getClass().getSimpleName());
        assertEquals("AndroidBridge", web.getJavascriptInterface("AndroidBridge").getClass().getSimpleName());
        // The view stays hidden until the cache purge finishes and the reloaded page is done.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // Finishing the first page load triggers the purge script, which calls back
        // onTechnicalCachePurgeComplete when done.
        web.getWebViewClient().onPageFinished(view, LAUNCH_URL);
        assertTrue(Page.awaitScript("(async function(){").contains("AndroidBridge.onTechnicalCachePurgeComplete()"));
        Page.call(activity, "onTechnicalCachePurgeComplete");
        // The activity then reloads with &cachePurge=done, and only that page's finish makes the
        // view visible.
        assertEquals(LAUNCH_URL + "&cachePurge=done", web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        web.getWebViewClient().onPageFinished(view, LAUNCH_URL + "&cachePurge=done");
        assertEquals(View.VISIBLE, view.getVisibility());

        // A second launch for the same web version shows the view at once and sends no purge
        // script when the page finishes.
        MainActivity again = Page.launch();
        WebView againView = Page.webView(again);
        assertEquals(View.VISIBLE, againView.getVisibility());
        shadowOf(againView).getWebViewClient().onPageFinished(againView, LAUNCH_URL);
        assertTrue(RecordingWebView.scripts.isEmpty());
    }

    @Test
    public void voiceDictationAnswersThePageForItsTarget() throws Exception {
        // With no recognition service present the answer is unavailable; the target is trimmed and
        // lowercased, " Journal-Note " becoming journal-note.
        Page.call(activity, "startVoiceRecognitionForTarget", "en-GB", " Journal-Note ");
        assertEquals(voiceResult("unavailable", "", "journal-note"), Page.awaitScript("window.__trinityVoiceResult"));

        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registering a service that handles the RecognitionService interface makes dictation
        // possible, so the next call asks for RECORD_AUDIO first.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowActivity shadow = shadowOf(activity);
        Page.call(activity, "startVoiceRecognitionForTarget", "en-GB", " Journal-Note ");
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(voiceResult("permission_denied", "", "journal-note"), Page.awaitScript("window.__trinityVoiceResult"));

        // The permission is granted on the application as well, so the activity's own check agrees
        // with the granted result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent speech = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // en-GB was asked, yet the recognizer intent carries en-US; fr-FR below passes unchanged.
        assertEquals("en-US", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadow.receiveResult(speech, Activity.RESULT_OK, transcript("Semer les radis"));
        assertEquals(voiceResult("success", "Semer les radis", "journal-note"), Page.awaitScript("window.__trinityVoiceResult"));

        // An unknown target falls back to assistant, as does startVoiceRecognition, which takes no
        // target.
        Page.call(activity, "startVoiceRecognitionForTarget", "fr-FR", "somewhere-else");
        speech = shadow.getNextStartedActivityForResult().intent;
        assertEquals("fr-FR", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A blank transcript gives no_result, and the text is passed on untrimmed.
        shadow.receiveResult(speech, Activity.RESULT_OK, transcript("  "));
        assertEquals(voiceResult("no_result", "  ", "assistant"), Page.awaitScript("window.__trinityVoiceResult"));
        Page.call(activity, "startVoiceRecognition", "fr-FR");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(voiceResult("cancelled", "", "assistant"), Page.awaitScript("window.__trinityVoiceResult"));
    }

    @Test
    public void versionExternalUrlCloseAndBack() throws Exception {
        JSONObject version = new JSONObject((String) Page.call(activity, "getAppVersion"));
        assertEquals("1.0.1", version.getString("versionName"));
        assertEquals(43, version.getLong("versionCode"));
        assertEquals("TRINITY_JARDINAGE", version.getString("product_code"));

        ShadowActivity shadow = shadowOf(activity);
        // Refused: plain http, a host other than licensing.example, and a blank string; none
        // starts an activity.
        for (String refused : new String[]{"http://licensing.example/compte", "https://other.example/", "  "}) {
            Page.call(activity, "openExternalUrl", refused);
            assertNull(shadow.getNextStartedActivity());
        }
        // Surrounding spaces are trimmed and the host matches whatever its case, but the browser
        // intent keeps the URL's original case.
        Page.call(activity, "openExternalUrl", " https://LICENSING.example/compte ");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://LICENSING.example/compte", browser.getDataString());

        ShadowWebView web = shadowOf(Page.webView(activity));
        web.pushEntryToHistory(LAUNCH_URL);
        web.pushEntryToHistory("https://trinity.local/#journal");
        // With two history entries the first back press goes back in the WebView; once there is no
        // more history the next one finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = Page.launch();
        Page.call(other, "closeApp");
        assertTrue(other.isFinishing());
    }

    private static Intent transcript(String text) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text)));
    }

    private static String voiceResult(String status, String text, String target) {
        // Builds the exact script expected, each argument in double quotes, so a result matches
        // only on status, text and target together.
        return "window.__trinityVoiceResult&&window.__trinityVoiceResult(\"" + status + "\",\"" + text + "\",\"" + target + "\");";
    }
}
