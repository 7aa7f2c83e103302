package com.torvavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hub's answers as MainActivity maps them; the hub here is played on 127.0.0.1 and never accepts a licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HubTest {
    private MainActivity activity;
    private HttpServer hub;
    /**
     * Set on the test thread but read by the server's handler thread, hence volatile; calls counts
     * every request the handler receives.
     */
    private volatile int status;
    private volatile String body;
    private final AtomicInteger calls = new AtomicInteger();

    @Before
    public void startHubAndLaunch() throws Exception {
        // Only the port of trinity.hub.url is used; the host is fixed to 127.0.0.1.
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("trinity.hub.url")).getPort()), 0);
        hub.createContext("/", exchange -> {
            calls.incrementAndGet();
            // The request body is drained before answering so each exchange completes cleanly.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        hub.start();
        activity = Page.launch();
    }

    @After
    public void stopHub() {
        hub.stop(0);
    }

    @Test
    public void licenceResultsFollowTheHubsAnswers() throws Exception {
        // With no stored licence and a blank key the activity answers license_missing locally, and
        // the zero count below proves no request left.
        Page.call(activity, "checkLicense");
        assertEquals("license_missing", licenceResult().getString("code"));
        Page.call(activity, "activateLicense", "  ");
        assertEquals("license_missing", licenceResult().getString("code"));
        assertEquals(0, calls.get());

        // Each row is hub status, hub body, expected result code; for example 200 with a body that
        // is not JSON still ends as license_invalid.
        Object[][] answers = {{409, "{}", "activation_limit"}, {403, "{\"valid\":false}", "license_refused"},
                {404, "{}", "license_refused"}, {200, "ok", "license_invalid"}, {503, "busy", "hub_unavailable"}};
        JSONObject result = null;
        for (Object[] answer : answers) {
            status = (Integer) answer[0];
            body = (String) answer[1];
            Page.call(activity, "activateLicense", "ABCD-1234-EFGH");
            result = licenceResult();
            assertEquals(answer[2], result.getString("code"));
            assertFalse(result.getBoolean("license_valid"));
            // No refused or failed answer may leave a licence behind, so the stored state stays
            // license_missing after every row.
            assertEquals("license_missing", new JSONObject((String) Page.call(activity, "getLicenseState")).getString("code"));
        }
        // These describe the last row only, the 503 answer, which failed at the activation POST.
        assertEquals("activation_post", result.getString("error_step"));
        assertEquals(503, result.getInt("http_status"));

        // With the server stopped the connection fails, which the result reports as
        // hub_unavailable with hub_reachable false.
        hub.stop(0);
        Page.call(activity, "activateLicense", "ABCD-1234-EFGH");
        JSONObject unreachable = licenceResult();
        assertEquals("hub_unavailable", unreachable.getString("code"));
        assertFalse(unreachable.getBoolean("hub_reachable"));
        assertEquals("license_missing", new JSONObject((String) Page.call(activity, "getLicenseState")).getString("code"));
    }

    @Test
    public void updateCheckComparesTheReleaseWithTheInstalledVersion() throws Exception {
        status = 200;
        body = "{\"latest_version_name\":\"1.1.0\",\"latest_version_code\":44,\"download_url\":\"https://licensing.example/app.apk\"}";
        JSONObject newer = updateResult();
        assertTrue(newer.getBoolean("update_available"));
        assertTrue(newer.getBoolean("download_url_available"));
        assertEquals("ok", newer.getString("code"));
        // 43 is the installed version code, so release code 44 counts as newer.
        assertEquals(43, newer.getLong("current_version_code"));

        // A numeric string equal to the installed code is not an update; a value that does not
        // parse as a number is reported as -1 and is not an update either.
        body = "{\"latest_version_code\":\"43\"}";
        assertFalse(updateResult().getBoolean("update_available"));
        body = "{\"latest_version_code\":\"44b\"}";
        JSONObject notNumeric = updateResult();
        assertFalse(notNumeric.getBoolean("update_available"));
        assertEquals(-1, notNumeric.getLong("latest_version_code"));

        status = 404;
        body = "{\"reason\":\"release_not_found\"}";
        assertEquals("release_unavailable", updateResult().getString("code"));
        // A network failure gives update_check_failed, unlike the 404 above, which gives
        // release_unavailable.
        hub.stop(0);
        JSONObject failed = updateResult();
        assertEquals("update_check_failed", failed.getString("code"));
        assertFalse(failed.getBoolean("update_available"));
    }

    @Test
    public void visionTokenNeedsAValidLicence() throws Exception {
        // Without a valid licence the token request stops before the hub: zero calls and no stored
        // token.
        Page.call(activity, "requestVisionToken", false);
        String script = Page.awaitScript("window.__trinityVisionTokenResult&&window.__trinityVisionTokenResult(");
        assertEquals("license_verification_required", argument(script).getString("code"));
        assertEquals(0, calls.get());
        assertEquals("vision_token_missing", new JSONObject((String) Page.call(activity, "getVisionTokenState")).getString("code"));
    }

    private JSONObject licenceResult() throws Exception {
        return argument(Page.awaitScript("window.__trinityLicenseResult&&window.__trinityLicenseResult("));
    }

    private JSONObject updateResult() throws Exception {
        Page.call(activity, "checkForUpdate");
        return argument(Page.awaitScript("window.__trinityUpdateResult&&window.__trinityUpdateResult("));
    }

    private static JSONObject argument(String script) throws Exception {
        // Takes the text between the first "(" after "&&" and the last ")"; for
        // "f&&f({\"code\":\"x\"});" that is {"code":"x"}.
        return new JSONObject(script.substring(script.indexOf("(", script.indexOf("&&")) + 1, script.lastIndexOf(")")));
    }
}
