package com.torvavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocalHostTest {
    private WebView view;

    @Before
    public void launch() {
        view = Page.webView(Page.launch());
    }

    @Test
    public void localHostServesAssetsAndDataSections() throws Exception {
        // Each row is path, expected MIME type and a fragment the body must contain.
        String[][] routes = {
                {"/", "text/html", "<title>TRINITY JARDINAGE</title>"},
                {"/api/data", "application/json", "\"plants\""},
                {"/api/plants", "application/json", "\"id\":\"tomate\""},
                {"/api/lunar", "application/json", "\"phase\""},
                {"/api/weather", "application/json", "\"simulated\":true"},
                {"/manifest.json", "application/manifest+json", "\"start_url\""},
                {"/service-worker.js", "text/javascript", "trinity"},
                {"/icons/icon-192.png", "image/png", "PNG"}};
        for (String[] route : routes) {
            WebResourceResponse response = RecordingWebView.request(view, "https://trinity.local" + route[0]);
            assertEquals(route[0], 200, response.getStatusCode());
            assertEquals(route[0], route[1], response.getMimeType());
            assertTrue(route[0], body(response).contains(route[2]));
        }
        // The plant list holds exactly 12 entries, the same count the assistant's help text
        // quotes.
        assertEquals(12, new JSONArray(body(RecordingWebView.request(view, "https://trinity.local/api/plants"))).length());
        WebResourceResponse missing = RecordingWebView.request(view, "https://trinity.local/styles/missing.css");
        assertEquals(404, missing.getStatusCode());
        assertEquals("text/plain", missing.getMimeType());
        // Missing assets get a plain-text 404 naming the requested path rather than a null
        // response.
        assertEquals("TRINITY Android local asset not found: /styles/missing.css", body(missing));
        // Requests to any other host are not intercepted: null leaves the WebView to load them
        // itself.
        assertNull(RecordingWebView.request(view, "https://licensing.example/"));
    }

    @Test
    public void offlineAssistantAnswersFromTheShippedData() throws Exception {
        assertTrue(answer("Que semer ce mois-ci ?").startsWith(
                "En avril, Trinity indique : Tomate, Carotte, Laitue, Radis, Courgette, Pomme de terre, Poireau, Épinard, Petit pois."));
        assertEquals("En avril, les récoltes ou productions indiquées sont : Laitue, Radis.", answer("Quand récolter ?"));
        // The question spells epinard without an accent and "patates" below is a colloquial word,
        // yet each reaches its plant's entry.
        assertTrue(answer("Comment cultiver l'epinard").startsWith("Épinard : Semis en place en mars et avril"));
        assertTrue(answer("Mes patates").startsWith("Pomme de terre : Plantation des tubercules"));
        // An empty question gives the help text, and a request with no q parameter at all must
        // give the very same answer.
        String help = answer("");
        assertTrue(help.contains("12 plantes"));
        assertEquals(help, new JSONObject(body(RecordingWebView.request(view, "https://trinity.local/api/assistant"))).getString("answer"));
    }

    private String answer(String question) throws Exception {
        // URLEncoder encodes spaces as '+' and accented letters as UTF-8 percent escapes.
        String url = "https://trinity.local/api/assistant?q=" + java.net.URLEncoder.encode(question, "UTF-8");
        JSONObject out = new JSONObject(body(RecordingWebView.request(view, url)));
        // Every assistant answer must carry offline true, as none comes from a network.
        assertTrue(out.getBoolean("offline"));
        return out.getString("answer");
    }

    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream and closes it; decoding as UTF-8 keeps the accented French text
        // intact.
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString(StandardCharsets.UTF_8);
    }
}
