/*
 * Hosts a gardening single-page app in a WebView and acts as its native side. LocalClient answers
 * every request to one fixed local host from bundled assets and from a parsed data file.
 * AndroidBridge gives page scripts voice input, licensing, vision tokens, update checks and native
 * APK installs, and each of these reports back by calling a window.__trinity…Result handler
 * through evaluateJavascript. Calls to the licensing hub run on plain threads and post their
 * results to the UI thread. Separate preference files keep the web asset version, a pending update
 * download, license activation data and an encrypted vision token, so each flow survives a
 * restart.
 */
package com.torvavo.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * LocalClient intercepts every request to this host and always answers it locally, with an
     * asset, generated JSON or a 404, so the name is never looked up on the network.
     */
    private static final String HOST = "trinity.local";
    /**
     * Holds the installed web asset version and the pending update download id and APK path.
     */
    private static final String PREFS = "trinity_android_runtime";
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to.
     */
    private static final int REQUEST_IMAGE_CHOOSER = 1501;
    private static final int REQUEST_VOICE_RECOGNITION = 1603;
    private static final int REQUEST_VOICE_PERMISSION = 1604;
    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes is the largest picked image isAllowedImageUri accepts.
     */
    private static final long MAX_IMAGE_BYTES = 12L * 1024L * 1024L;
    /**
     * Compared with the stored web_assets_version at each launch, and sent as the appVersion query
     * parameter. Changing this value makes the next launch purge the WebView caches and service
     * workers.
     */
    private static final String APP_WEB_VERSION = "trinity-jardinage-android-v1-0-1-vision-license-code43";
    /**
     * Every hub call and the external URL whitelist build on this base. requestHub appends paths
     * to it directly, so each path must start with a slash. The trinity.hub.url system property
     * points it at another hub, such as the stand-in in stubs/.
     */
    private static final String HUB_URL = System.getProperty("trinity.hub.url", "https://licensing.example");
    /**
     * Applied separately to connect and to read, so one hub call can block its worker thread for
     * about 40 seconds before it fails.
     */
    private static final int HUB_TIMEOUT_MS = 20000;
    private static final String LICENSE_PREFS = "trinity_android_license";
    private static final String VISION_PREFS = "trinity_android_vision";
    /**
     * Android Keystore alias of the AES key that wraps the cached vision token. Ciphertexts
     * written under another key fail to decrypt, and localVisionTokenState then wipes the cache.
     */
    private static final String VISION_KEY_ALIAS = "trinity_vision_token_aes_v1";
    private static final String VISION_TOKEN_PATH = "/api/public/vision/token";
    /**
     * A cached token with 300 seconds or less left is still served but is flagged
     * refresh_required.
     */
    private static final long VISION_REFRESH_THRESHOLD_SECONDS = 5L * 60L;
    private static final String PRODUCT_CODE = "TRINITY_JARDINAGE";
    /**
     * Sent as app_version during activation, and used as the versionName when package info can't
     * be read.
     */
    private static final String LICENSE_APP_VERSION = "1.0.1";
    private static final String ACTIVATION_SOURCE = "TRINITY_JARDINAGE_PUBLIC_V1";
    /**
     * Uppercase hex SHA-256 fingerprint that archiveSignatureMatches compares, ignoring case,
     * against each signing certificate of a downloaded APK.
     */
    private static final String RELEASE_CERT_SHA256 = "52F50ACA983B55746B5B4D8805E37947D5BF4A25A550788AC0CD07696094660C";
    /**
     * A fixed file name, so each new download replaces the APK left by the previous one.
     */
    private static final String UPDATE_APK_NAME = "trinity_jardinage_update.apk";
    /**
     * Together with the 2-second poll delay, this caps polling for a download at about three
     * minutes.
     */
    private static final int UPDATE_POLL_LIMIT = 90;

    private WebView webView;
    /**
     * Lazily parsed form of api/data.json, shared by the assistant and the /api/plants, /api/lunar
     * and /api/weather routes.
     */
    private JSONObject data;
    private String dataJson;
    /**
     * Pending WebView file chooser callback. At most one exists at a time, and it must be answered
     * exactly once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Output URI handed to the camera app. onActivityResult falls back to it when the result
     * intent carries no data URI.
     */
    private Uri cameraPhotoUri;
    /**
     * APK file of the current update download. It is restored from PREFS on launch so onResume can
     * still validate and install it.
     */
    private File pendingUpdateApkFile;
    /**
     * Language and target of the last voice request, kept so the permission callback can restart
     * it and the result can be routed to the right field.
     */
    private String pendingVoiceLanguage = "fr-FR";
    private String pendingVoiceTarget = "assistant";
    /**
     * Three flags drive the version-change cycle: the cache purge runs on the first page load, the
     * page reloads after the purge, and the view becomes visible again once that reload finishes.
     */
    private boolean webAssetsVersionChanged = false;
    private boolean webCachePurgeCompleted = false;
    private boolean waitingForPostPurgeRender = false;
    /**
     * -1 means no download is pending. checkPendingUpdateDownload only queries DownloadManager
     * when the id is greater than zero.
     */
    private long pendingUpdateDownloadId = -1L;
    private boolean updateReceiverRegistered = false;
    /**
     * Runs download polls on the main thread. onDestroy and each new schedule clear it, so at most
     * one poll is queued.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private int updatePollAttempts = 0;
    /**
     * Set once the installer intent is launched. It stops the receiver, the polls and onResume
     * from launching the installer a second time.
     */
    private boolean updateInstallStarted = false;
    /**
     * Receives DownloadManager completion broadcasts for all downloads on the device.
     */
    private final BroadcastReceiver updateDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Completions of unrelated downloads are ignored by comparing their id with the one
            // this activity enqueued.
            if (downloadId == pendingUpdateDownloadId) {
                handleUpdateDownloadComplete(downloadId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(2, 5, 16));
        getWindow().setNavigationBarColor(Color.rgb(2, 5, 16));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        webView = new WebView(this);
        setContentView(webView);
        // The receiver is registered and the pending update state restored before anything can
        // start or finish a download, so a completion for a download from an earlier session is
        // still matched.
        registerUpdateDownloadReceiver();
        restorePendingUpdateState();
        webView.setFitsSystemWindows(true);
        // Pads the page below the status bar. When the dimension resource is missing,
        // systemBarHeight returns 0 and no padding is added.
        webView.setPadding(0, systemBarHeight("status_bar_height"), 0, 0);
        webView.setClipToPadding(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        // File and content access are turned off, so pages reach bundled files only through the
        // intercepted local host.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Must run after the WebView exists because it clears that WebView's cache. When the
        // version changed, the network cache is bypassed and the view stays hidden until the
        // purge-and-reload cycle finishes.
        webAssetsVersionChanged = prepareWebCacheForVersion();
        if (webAssetsVersionChanged) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setVisibility(View.INVISIBLE);
        }
        webView.setBackgroundColor(Color.rgb(2, 5, 16));
        webView.setWebViewClient(new LocalClient());
        webView.setWebChromeClient(new VisionChromeClient());
        // The JavaScript name must stay AndroidBridge, because the purge script and the page call
        // window.AndroidBridge.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        webView.loadUrl(versionedLaunchUrl());
    }

    /**
     * Returns true when the stored asset version differs from APP_WEB_VERSION, which includes a
     * first install with nothing stored. The HTTP cache and history are cleared right away. The
     * new version is not stored here: markWebVersionReady stores it only after the page-side purge
     * reports completion, so an interrupted purge runs again on the next launch.
     */
    private boolean prepareWebCacheForVersion() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String installed = prefs.getString("web_assets_version", "");
        if (!APP_WEB_VERSION.equals(installed)) {
            webView.clearCache(true);
            webView.clearHistory();
            return true;
        }
        return false;
    }

    private void markWebVersionReady() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("web_assets_version", APP_WEB_VERSION)
                .apply();
    }

    private String versionedLaunchUrl() {
        return "https://" + HOST + "/?appVersion=" + Uri.encode(APP_WEB_VERSION);
    }

    /**
     * Appending with "&" relies on versionedLaunchUrl already containing the "?appVersion=" query.
     */
    private String postPurgeLaunchUrl() {
        return versionedLaunchUrl() + "&cachePurge=done";
    }

    /**
     * The script unregisters every service worker and deletes only the Cache Storage entries whose
     * lowercased names contain one of three substrings. Its finally block calls back
     * onTechnicalCachePurgeComplete even when the purge throws, so the view is never left hidden
     * waiting for a callback.
     */
    private void purgeTechnicalWebCaches(WebView view) {
        String script = "(async function(){"
                + "try{"
                + "if('serviceWorker' in navigator){"
                + "var regs=await navigator.serviceWorker.getRegistrations();"
                + "await Promise.all(regs.map(function(r){return r.unregister();}));"
                + "}"
                + "if(window.caches&&caches.keys){"
                + "var keys=await caches.keys();"
                + "await Promise.all(keys.filter(function(key){"
                + "var k=String(key).toLowerCase();"
                + "return k.indexOf('trinity')!==-1||k.indexOf('pulse')!==-1||k.indexOf('jardinage')!==-1;"
                + "}).map(function(key){return caches.delete(key);}));"
                + "}"
                + "}catch(e){console.warn('Trinity technical cache purge',e);}"
                + "finally{"
                + "if(window.AndroidBridge&&AndroidBridge.onTechnicalCachePurgeComplete){AndroidBridge.onTechnicalCachePurgeComplete();}"
                + "}"
                + "})();";
        // No result callback is passed: completion arrives asynchronously through the bridge
        // method, not through the script's return value.
        view.evaluateJavascript(script, null);
    }

    /**
     * Looks up a framework dimension by name, such as status_bar_height, and returns 0 when the
     * resource id can't be found.
     */
    private int systemBarHeight(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private class VisionChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser still open from earlier is answered with null before it is replaced, so
            // the page is never left waiting on an unanswered callback.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.setType("image/*");
            gallery.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
            Intent camera = buildCameraIntent();
            // The gallery intent is the chooser's main target. The camera intent, when one exists,
            // is offered beside it as an extra initial intent.
            Intent chooser = Intent.createChooser(gallery, "TRINITY VISION");
            if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            try {
                startActivityForResult(chooser, REQUEST_IMAGE_CHOOSER);
                return true;
            } catch (Exception e) {
                filePathCallback = null;
                callback.onReceiveValue(null);
                return true;
            }
        }
    }

    /**
     * Returns null when no camera app resolves the intent or when the cache file can't be created.
     * On success, cameraPhotoUri is set as a side effect for onActivityResult.
     */
    private Intent buildCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) == null) return null;
        try {
            File photoFile = createVisionImageFile();
            cameraPhotoUri = TrinityFileProvider.uriForFile(this, photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // ClipData carries the output URI, so the read and write grant flags reach the camera
            // app for that URI.
            cameraIntent.setClipData(android.content.ClipData.newUri(getContentResolver(), "TRINITY VISION", cameraPhotoUri));
            return cameraIntent;
        } catch (IOException e) {
            cameraPhotoUri = null;
            return null;
        }
    }

    /**
     * Uses a timestamped name under the cache directory, so each capture gets a new file. Failing
     * to create the folder raises IOException, and buildCameraIntent then leaves out the camera
     * option.
     */
    private File createVisionImageFile() throws IOException {
        File dir = new File(getCacheDir(), "trinity_vision");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Vision cache unavailable");
        return new File(dir, "vision_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The voice request always returns here, with status success, no_result or cancelled, and
        // never reaches the image chooser logic below.
        if (requestCode == REQUEST_VOICE_RECOGNITION) {
            String recognizedText = "";
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition alternative is used. A blank transcript is reported
                // as no_result, not as success.
                if (results != null && !results.isEmpty()) recognizedText = results.get(0);
                deliverVoiceResult(recognizedText.trim().isEmpty() ? "no_result" : "success", recognizedText);
            } else {
                deliverVoiceResult("cancelled", "");
            }
            return;
        }
        // Ignores other request codes, and a chooser result that arrives after its callback was
        // already answered.
        if (requestCode != REQUEST_IMAGE_CHOOSER || filePathCallback == null) return;
        Uri result = null;
        if (resultCode == RESULT_OK) {
            // A gallery pick returns a data URI. When the intent has none, because the camera
            // wrote to EXTRA_OUTPUT, the prepared cameraPhotoUri is used.
            if (data != null && data.getData() != null) result = data.getData();
            else result = cameraPhotoUri;
        }
        // A URI that fails the scheme, type or size checks is turned into null, so the page gets a
        // cancelled selection and no file.
        if (!isAllowedImageUri(result)) result = null;
        filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        // The callback and camera URI are cleared after every image result, so the next chooser
        // starts fresh.
        filePathCallback = null;
        cameraPhotoUri = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks once without rescheduling, then retries installation when the user returns from
        // the unknown-sources settings screen with the permission now granted and the APK still
        // passing validation.
        checkPendingUpdateDownload(false);
        if (pendingUpdateApkFile != null && pendingUpdateApkFile.exists()
                && getPackageManager().canRequestPackageInstalls()
                && "ok".equals(validateDownloadedUpdateApk(pendingUpdateApkFile))) {
            launchUpdateInstaller(pendingUpdateApkFile);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued download poll so it can't run against a destroyed activity.
        updateHandler.removeCallbacksAndMessages(null);
        if (updateReceiverRegistered) {
            try {
                unregisterReceiver(updateDownloadReceiver);
            } catch (Exception ignored) {}
            updateReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Accepts only content URIs with a JPEG, PNG or WebP type. When the resolver reports no type,
     * the lowercased URI ending decides, so a null-typed URI ending in ".PNG" counts as image/png.
     */
    private boolean isAllowedImageUri(Uri uri) {
        if (uri == null) return false;
        if (!"content".equalsIgnoreCase(uri.getScheme())) return false;
        String type = getContentResolver().getType(uri);
        if (type == null) {
            String value = uri.toString().toLowerCase(Locale.ROOT);
            if (value.endsWith(".jpg") || value.endsWith(".jpeg")) type = "image/jpeg";
            else if (value.endsWith(".png")) type = "image/png";
            else if (value.endsWith(".webp")) type = "image/webp";
        }
        if (!"image/jpeg".equals(type) && !"image/png".equals(type) && !"image/webp".equals(type)) return false;
        // A URI whose descriptor can't be opened is rejected. Sizes up to MAX_IMAGE_BYTES pass,
        // and a URI that yields no descriptor falls through to acceptance.
        try {
            android.content.res.AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor != null) {
                long length = descriptor.getLength();
                descriptor.close();
                return length <= 0L || length <= MAX_IMAGE_BYTES;
            }
        } catch (Exception ignored) { return false; }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first, and only closes the activity when there is no
        // history left.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    private class LocalClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The first page load after a version change only starts the purge; the flag is set
            // first so later load events don't start it again. The page becomes visible on the
            // later load triggered by the purge callback.
            if (webAssetsVersionChanged && !webCachePurgeCompleted) {
                webCachePurgeCompleted = true;
                purgeTechnicalWebCaches(view);
                return;
            }
            // Reached on the load of postPurgeLaunchUrl, after the purge callback set
            // waitingForPostPurgeRender.
            if (waitingForPostPurgeRender) {
                waitingForPostPurgeRender = false;
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning null lets the WebView fetch requests to any other host from the network as
            // usual.
            if (!HOST.equalsIgnoreCase(uri.getHost())) return null;
            // A null path is treated as the root and serves index.html.
            String path = uri.getPath() == null ? "/" : uri.getPath();
            try {
                if ("/".equals(path) || "/index.html".equals(path)) return asset("index.html", "text/html");
                // /api/data streams the raw asset, while the section routes below serialize parts
                // of the cached parsed copy.
                if ("/api/data".equals(path)) return asset("api/data.json", "application/json");
                if ("/api/plants".equals(path)) return json(plantsJson());
                if ("/api/lunar".equals(path)) return json(sectionJson("lunar"));
                if ("/api/weather".equals(path)) return json(sectionJson("weather"));
                // The q parameter may be absent. assistantJson then answers an empty question with
                // the general help text.
                if ("/api/assistant".equals(path)) return json(assistantJson(uri.getQueryParameter("q")));
                if ("/manifest.json".equals(path)) return asset("manifest.json", "application/manifest+json");
                if ("/service-worker.js".equals(path)) return asset("service-worker.js", "text/javascript");
                // Everything under /icons/ is served as PNG whatever its extension.
                if (path.startsWith("/icons/")) return asset(path.substring(1), "image/png");
                // Any other path maps to the asset of the same relative name, with its type taken
                // from the extension by mime.
                String rel = path.startsWith("/") ? path.substring(1) : path;
                return asset(rel, mime(rel));
            } catch (Exception e) {
                return text(404, "text/plain", "TRINITY Android local asset not found: " + path);
            }
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread. Methods
     * that touch views post through runOnUiThread, and network work is moved to new threads.
     */
    private class AndroidBridge {
        /**
         * The single-argument form always sends the transcript to the assistant.
         */
        @JavascriptInterface public void startVoiceRecognition(String preferredLanguage) {
            startVoiceRecognitionForTarget(preferredLanguage, "assistant");
        }

        @JavascriptInterface public void startVoiceRecognitionForTarget(String requestedLanguage, String requestedTarget) {
            runOnUiThread(() -> startVoiceRecognitionInternal(requestedLanguage, requestedTarget));
        }

        /**
         * Stores the new asset version first, so a crash during the reload won't repeat the purge.
         * It then restores normal caching and reloads with cachePurge=done, and the next page load
         * makes the view visible.
         */
        @JavascriptInterface public void onTechnicalCachePurgeComplete() {
            runOnUiThread(() -> {
                markWebVersionReady();
                webAssetsVersionChanged = false;
                webCachePurgeCompleted = true;
                waitingForPostPurgeRender = true;
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.loadUrl(postPurgeLaunchUrl());
            });
        }

        /**
         * Returns synchronously from stored preferences with no network call. The full answer from
         * the hub arrives later through checkLicense.
         */
        @JavascriptInterface public String getLicenseState() {
            return localLicenseState().toString();
        }

        /**
         * Checking uses the stored key, while activating uses the key the page supplied. Both
         * answer through window.__trinityLicenseResult.
         */
        @JavascriptInterface public void checkLicense() {
            validateAndroidLicense(null, false);
        }

        @JavascriptInterface public void activateLicense(String licenseKey) {
            validateAndroidLicense(licenseKey, true);
        }

        /**
         * Includes the decrypted token in the returned JSON when one is cached and still valid.
         */
        @JavascriptInterface public String getVisionTokenState() {
            return localVisionTokenState(true).toString();
        }

        @JavascriptInterface public void requestVisionToken(boolean forceRefresh) {
            requestAndroidVisionToken(forceRefresh);
        }

        @JavascriptInterface public void closeApp() {
            runOnUiThread(() -> finishAndRemoveTask());
        }

        @JavascriptInterface public String getAppVersion() {
            return appVersionInfo().toString();
        }

        /**
         * The hub request runs on a new thread because the bridge thread must not block on network
         * I/O. The result is posted back to the UI thread.
         */
        @JavascriptInterface public void checkForUpdate() {
            new Thread(() -> deliverUpdateResult(fetchUpdateManifest())).start();
        }

        @JavascriptInterface public void openExternalUrl(String target) {
            runOnUiThread(() -> openExternalUrlInternal(target));
        }

        @JavascriptInterface public void downloadAndInstallUpdate(String target) {
            runOnUiThread(() -> startNativeUpdateDownload(target));
        }
    }

    /**
     * The normalized language and target are stored before any check, so a permission grant can
     * restart the same request from onRequestPermissionsResult.
     */
    private void startVoiceRecognitionInternal(String preferredLanguage, String requestedTarget) {
        pendingVoiceLanguage = normalizeVoiceLanguage(preferredLanguage);
        pendingVoiceTarget = normalizeVoiceTarget(requestedTarget);
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            deliverVoiceResult("unavailable", "");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns without speaking. onRequestPermissionsResult either resumes the request or
            // reports permission_denied.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE_PERMISSION);
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingVoiceLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "TRINITY");
        try {
            startActivityForResult(intent, REQUEST_VOICE_RECOGNITION);
        } catch (ActivityNotFoundException e) {
            deliverVoiceResult("unavailable", "");
        } catch (Exception e) {
            deliverVoiceResult("error", "");
        }
    }

    private String normalizeVoiceLanguage(String preferredLanguage) {
        // Any tag starting with "en", such as "en-GB", becomes en-US. Anything else, including
        // null or "de-DE", becomes fr-FR.
        return preferredLanguage != null && preferredLanguage.toLowerCase(Locale.ROOT).startsWith("en") ? "en-US" : "fr-FR";
    }

    // Only known input fields may receive dictated text; anything else goes to the assistant.
    private String normalizeVoiceTarget(String requestedTarget) {
        if (requestedTarget == null) return "assistant";
        // Input is trimmed and lowercased, so " Journal-Note " is accepted as journal-note.
        String target = requestedTarget.trim().toLowerCase(Locale.ROOT);
        if (!"journal-title".equals(target) && !"journal-note".equals(target) && !"plants-search".equals(target)) {
            return "assistant";
        }
        return target;
    }

    /**
     * JSONObject.quote turns each value into an escaped JavaScript string literal. The call only
     * happens when the page has defined the handler.
     */
    private void deliverVoiceResult(String status, String transcript) {
        if (webView == null) return;
        String script = "window.__trinityVoiceResult&&window.__trinityVoiceResult("
                + JSONObject.quote(status == null ? "error" : status)
                + ","
                + JSONObject.quote(transcript == null ? "" : transcript)
                + ","
                + JSONObject.quote(pendingVoiceTarget == null ? "assistant" : pendingVoiceTarget)
                + ");";
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_VOICE_PERMISSION) {
            // An empty grant array, which happens when the request is interrupted, counts as
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecognitionInternal(pendingVoiceLanguage, pendingVoiceTarget);
            } else {
                deliverVoiceResult("permission_denied", "");
            }
        }
    }

    /**
     * Gathers product, platform, version name, version code and hub base. When package info fails,
     * fixed fallback values are used so the page always gets the same keys.
     */
    private JSONObject appVersionInfo() {
        JSONObject out = new JSONObject();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            out.put("product_code", PRODUCT_CODE);
            out.put("platform", "ANDROID");
            out.put("versionName", info.versionName == null ? LICENSE_APP_VERSION : info.versionName);
            out.put("versionCode", info.getLongVersionCode());
            out.put("hubUrl", HUB_URL);
        } catch (Exception e) {
            try {
                out.put("product_code", PRODUCT_CODE);
                out.put("platform", "ANDROID");
                out.put("versionName", LICENSE_APP_VERSION);
                out.put("versionCode", 43);
                out.put("hubUrl", HUB_URL);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Runs on the update-check thread. It starts from the current version fields, adds release
     * fields from the hub on a 2xx JSON reply, and otherwise hands over to updateUnavailable with
     * release_unavailable or update_check_failed.
     */
    private JSONObject fetchUpdateManifest() {
        JSONObject out = new JSONObject();
        try {
            JSONObject current = appVersionInfo();
            out.put("product_code", PRODUCT_CODE);
            out.put("platform", "ANDROID");
            out.put("current_version_name", current.optString("versionName", LICENSE_APP_VERSION));
            out.put("current_version_code", current.optLong("versionCode", 16L));
            HubResponse response = requestHub("GET",
                    "/api/public/releases/latest?product_code=" + PRODUCT_CODE + "&platform=ANDROID", null);
            if (response.status >= 200 && response.status < 300 && response.json != null) {
                JSONObject release = response.json;
                // When the release has no numeric version code this returns -1, which is never
                // greater than an installed code, so update_available is false.
                long latestCode = updateVersionCode(release);
                String latestName = release.optString("latest_version_name", release.optString("version", ""));
                String downloadUrl = release.optString("download_url", "");
                out.put("latest_version_name", latestName);
                out.put("latest_version_code", latestCode);
                out.put("mandatory_update", release.optBoolean("mandatory_update", false));
                out.put("download_url_available", downloadUrl.startsWith("https://"));
                out.put("download_url", downloadUrl);
                // Only a strictly higher code counts: latest 44 against installed 43 gives true,
                // and 43 against 43 gives false.
                out.put("update_available", latestCode > current.optLong("versionCode", 16L));
                out.put("code", "ok");
                return out;
            }
            return updateUnavailable(out, "release_unavailable");
        } catch (Exception e) {
            return updateUnavailable(out, "update_check_failed");
        }
    }

    // The release may carry its version code under several keys; the first purely numeric one is used.
    private long updateVersionCode(JSONObject release) {
        String[] keys = {"latest_version_code", "version_code", "versionCode", "android_version_code", "build_number"};
        for (String key : keys) {
            if (!release.has(key)) continue;
            try {
                String value = release.optString(key, "").trim();
                if (value.matches("\\d+")) return Long.parseLong(value);
            } catch (Exception ignored) {}
        }
        return -1L;
    }

    /**
     * Adds the negative update fields and the error code to the same object, keeping the current
     * version fields already in it.
     */
    private JSONObject updateUnavailable(JSONObject out, String code) {
        try {
            out.put("update_available", false);
            out.put("mandatory_update", false);
            out.put("download_url_available", false);
            out.put("download_url", "");
            out.put("code", code);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * May be called from a worker thread. Posting to the UI thread is needed because
     * evaluateJavascript must run there.
     */
    private void deliverUpdateResult(JSONObject result) {
        if (webView == null) return;
        runOnUiThread(() -> {
            String script = "window.__trinityUpdateResult&&window.__trinityUpdateResult("
                    + result.toString()
                    + ");";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Allows only https URLs whose host equals the hub host, ignoring case; any other scheme or
     * host is refused.
     */
    private boolean isAllowedExternalUrl(Uri uri) {
        if (uri == null) return false;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        return "licensing.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Null, blank, unparsable and non-whitelisted URLs are dropped without telling the page.
     */
    private void openExternalUrlInternal(String url) {
        if (url == null) return;
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return;
        try {
            Uri uri = Uri.parse(trimmed);
            if (!isAllowedExternalUrl(uri)) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Every failure sends one error code to the page and stops. Success enqueues the download,
     * persists the pending state and starts polling.
     */
    private void startNativeUpdateDownload(String url) {
        if (url == null) {
            deliverUpdateNativeResult("error", "invalid_url");
            return;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            deliverUpdateNativeResult("error", "invalid_url");
            return;
        }
        try {
            Uri uri = Uri.parse(trimmed);
            if (!isAllowedExternalUrl(uri)) {
                deliverUpdateNativeResult("error", "blocked_domain");
                return;
            }
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                deliverUpdateNativeResult("error", "download_manager_unavailable");
                return;
            }
            File dir = updateDirectory();
            // The update folder is created on demand, and failing to create it is reported as
            // storage_unavailable.
            if (!dir.exists() && !dir.mkdirs()) {
                deliverUpdateNativeResult("error", "storage_unavailable");
                return;
            }
            File apkFile = new File(dir, UPDATE_APK_NAME);
            // An APK left from an earlier attempt is deleted first, so the download never collides
            // with an existing file of the same name.
            if (apkFile.exists() && !apkFile.delete()) {
                deliverUpdateNativeResult("error", "storage_unavailable");
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("TRINITY JARDINAGE");
            request.setDescription("Téléchargement de la mise à jour TRINITY");
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apkFile));
            // The file and download id are set and persisted before the result is reported, so a
            // restart mid-download can resume through restorePendingUpdateState. Resetting the
            // install flag and poll counter lets a new download be installed.
            pendingUpdateApkFile = apkFile;
            pendingUpdateDownloadId = manager.enqueue(request);
            updateInstallStarted = false;
            updatePollAttempts = 0;
            persistPendingUpdate();
            deliverUpdateNativeResult("downloading", "download_started");
            scheduleUpdateDownloadPoll();
        } catch (Exception e) {
            deliverUpdateNativeResult("error", "download_start_failed");
        }
    }

    /**
     * Uses the app-specific external Downloads folder when it exists, and falls back to the
     * internal cache directory.
     */
    private File updateDirectory() {
        File downloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File base = downloads == null ? getCacheDir() : downloads;
        return new File(base, "trinity_updates");
    }

    /**
     * Reached from the completion receiver or from a poll that sees STATUS_SUCCESSFUL. It checks
     * the download status, the file on disk and the APK's identity before handing the file to the
     * installer.
     */
    private void handleUpdateDownloadComplete(long downloadId) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            deliverUpdateNativeResult("error", "download_manager_unavailable");
            return;
        }
        Cursor cursor = null;
        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor == null || !cursor.moveToFirst()) {
                deliverUpdateNativeResult("error", "download_missing");
                return;
            }
            if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                deliverUpdateNativeResult("error", "download_failed");
                return;
            }
            File apkFile = pendingUpdateApkFile;
            // Requires the file to exist, be non-empty and keep its .apk name; otherwise it
            // reports apk_missing.
            if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0L || !apkFile.getName().endsWith(".apk")) {
                deliverUpdateNativeResult("error", "apk_missing");
                return;
            }
            String validation = validateDownloadedUpdateApk(apkFile);
            if (!"ok".equals(validation)) {
                deliverUpdateNativeResult("error", validation);
                return;
            }
            // Clearing and persisting the id stops later checks from querying DownloadManager
            // again. The APK path stays saved so onResume can still install it.
            pendingUpdateDownloadId = -1L;
            persistPendingUpdate();
            deliverUpdateNativeResult("downloaded", "install_ready");
            deliverUpdateNativeResult("preparing", "preparing_install");
            launchUpdateInstaller(apkFile);
        } catch (Exception e) {
            deliverUpdateNativeResult("error", "download_validation_failed");
        } finally {
            // The cursor is closed on every path, including early returns and exceptions.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Checks, in this order, the package name, a strictly newer version code and a matching
     * signing certificate, and returns the first failing reason. Any exception becomes
     * apk_validation_failed.
     */
    private String validateDownloadedUpdateApk(File file) {
        try {
            PackageInfo archive = getPackageManager()
                    .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return "package_mismatch";
            PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (archive.getLongVersionCode() <= installed.getLongVersionCode()) return "version_not_newer";
            if (!archiveSignatureMatches(archive)) return "signature_mismatch";
            return "ok";
        } catch (Exception e) {
            return "apk_validation_failed";
        }
    }

    // Accepts the archive only if one of its signing certificates has the release SHA-256 fingerprint.
    private boolean archiveSignatureMatches(PackageInfo info) throws Exception {
        // With several signers the current content signers are checked; otherwise the certificate
        // history is checked, which also covers earlier certificates of a rotated key.
        if (info.signingInfo == null) return false;
        SigningInfo signingInfo = info.signingInfo;
        Signature[] signers = signingInfo.hasMultipleSigners()
                ? signingInfo.getApkContentsSigners()
                : signingInfo.getSigningCertificateHistory();
        if (signers == null) return false;
        for (Signature signature : signers) {
            String fingerprint = bytesToHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
            if (RELEASE_CERT_SHA256.equalsIgnoreCase(fingerprint)) return true;
        }
        return false;
    }

    /**
     * Prints each byte as two uppercase hex digits; Java formats a negative byte as unsigned, so
     * -1 becomes "FF".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02X", b));
        return out.toString();
    }

    /**
     * Does nothing once an install has started. Without permission to install packages, it opens
     * the unknown-sources settings and returns without setting the flag, so onResume can try
     * again.
     */
    private void launchUpdateInstaller(File file) {
        if (updateInstallStarted) return;
        try {
            if (!getPackageManager().canRequestPackageInstalls()) {
                deliverUpdateNativeResult("permission", "unknown_sources_required");
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            updateInstallStarted = true;
            Uri uri = TrinityFileProvider.uriForUpdateFile(this, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            startActivity(intent);
            // Persisted pending state is cleared once the installer opens. updateInstallStarted
            // stays true for this activity, so later polls and resumes return early.
            clearPendingUpdate();
        } catch (ActivityNotFoundException e) {
            deliverUpdateNativeResult("error", "installer_unavailable");
        } catch (Exception e) {
            deliverUpdateNativeResult("error", "install_launch_failed");
        }
    }

    /**
     * Removes any queued poll before posting a new one 2 seconds later, so only one poll is ever
     * queued.
     */
    private void scheduleUpdateDownloadPoll() {
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(() -> checkPendingUpdateDownload(true), 2000L);
    }

    // Falls back to polling in case the completion broadcast was missed.
    private void checkPendingUpdateDownload(boolean fromPoll) {
        if (updateInstallStarted) return;
        // Ids of zero or below, including -1, mean no download is being tracked.
        if (pendingUpdateDownloadId > 0L) {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                deliverUpdateNativeResult("error", "download_manager_unavailable");
                return;
            }
            Cursor cursor = null;
            try {
                cursor = manager.query(new DownloadManager.Query().setFilterById(pendingUpdateDownloadId));
                // Pending, running and paused statuses fall through, so a later poll can check
                // again.
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        handleUpdateDownloadComplete(pendingUpdateDownloadId);
                        return;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        deliverUpdateNativeResult("error", "download_failed");
                        clearPendingUpdate();
                        return;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Independent of DownloadManager: a valid APK already on disk, for example one whose id
        // was cleared after an earlier completion, goes straight to installation. A resume only
        // does so once install permission is granted, so it never reopens the settings screen.
        if ((fromPoll || getPackageManager().canRequestPackageInstalls())
                && pendingUpdateApkFile != null && pendingUpdateApkFile.exists() && pendingUpdateApkFile.length() > 0L
                && "ok".equals(validateDownloadedUpdateApk(pendingUpdateApkFile))) {
            pendingUpdateDownloadId = -1L;
            persistPendingUpdate();
            deliverUpdateNativeResult("downloaded", "install_ready");
            deliverUpdateNativeResult("preparing", "preparing_install");
            launchUpdateInstaller(pendingUpdateApkFile);
            return;
        }
        // The postfix increment compares the old count, so polls 1 to 90 reschedule and poll 91
        // reports download_timeout, about 182 seconds after the first was queued.
        if (fromPoll && pendingUpdateDownloadId > 0L && updatePollAttempts++ < UPDATE_POLL_LIMIT) {
            scheduleUpdateDownloadPoll();
        } else if (fromPoll && pendingUpdateDownloadId > 0L) {
            deliverUpdateNativeResult("error", "download_timeout");
        }
    }

    /**
     * Writes the id and the absolute APK path, with an empty path standing for no file. apply
     * writes asynchronously.
     */
    private void persistPendingUpdate() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        editor.putLong("pending_update_download_id", pendingUpdateDownloadId);
        editor.putString("pending_update_apk_path",
                pendingUpdateApkFile == null ? "" : pendingUpdateApkFile.getAbsolutePath());
        editor.apply();
    }

    /**
     * Restores the download id, or -1 when none is saved, and the APK path. The file may no longer
     * exist, and every reader checks exists first.
     */
    private void restorePendingUpdateState() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        pendingUpdateDownloadId = prefs.getLong("pending_update_download_id", -1L);
        String path = prefs.getString("pending_update_apk_path", "");
        if (path != null && !path.isEmpty()) {
            pendingUpdateApkFile = new File(path);
        }
    }

    /**
     * Removes both saved keys and resets the in-memory id and poll count.
     */
    private void clearPendingUpdate() {
        pendingUpdateDownloadId = -1L;
        updatePollAttempts = 0;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove("pending_update_download_id")
                .remove("pending_update_apk_path")
                .apply();
    }

    /**
     * Builds a {status, code} object literal from quoted strings, so any text is escaped before it
     * reaches the page.
     */
    private void deliverUpdateNativeResult(String status, String code) {
        if (webView == null) return;
        runOnUiThread(() -> {
            String script = "window.__trinityNativeUpdateResult&&window.__trinityNativeUpdateResult({status:"
                    + JSONObject.quote(status == null ? "" : status)
                    + ",code:"
                    + JSONObject.quote(code != null ? code : "")
                    + "});";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * The flag keeps the receiver from being registered twice and tells onDestroy whether to
     * unregister. API 33 and later require an explicit export flag on this call.
     */
    private void registerUpdateDownloadReceiver() {
        if (updateReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(updateDownloadReceiver, filter);
        }
        updateReceiverRegistered = true;
    }

    /**
     * Decrypts the stored token and treats it as available only when it is non-empty and expires
     * more than 30 seconds from now. Example: at now 1000 with expiry 1200 it is available, and
     * 200 ≤ 300 marks refresh_required. With expiry 1020 it is unavailable and the stale entry is
     * wiped.
     */
    private JSONObject localVisionTokenState(boolean includeSecret) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = getSharedPreferences(VISION_PREFS, Context.MODE_PRIVATE);
            long expiresAt = prefs.getLong("expires_at_epoch_seconds", 0L);
            long nowSeconds = System.currentTimeMillis() / 1000L;
            String token = decryptVisionToken(
                prefs.getString("access_token_ciphertext", ""),
                prefs.getString("access_token_iv", "")
            );
            boolean available = !token.isEmpty() && expiresAt > nowSeconds + 30L;
            out.put("success", available);
            out.put("token_available", available);
            out.put("code", available ? "vision_token_cached" : "vision_token_missing");
            out.put("expires_at_epoch_seconds", expiresAt);
            out.put("refresh_required", available && (expiresAt - nowSeconds) <= VISION_REFRESH_THRESHOLD_SECONDS);
            // No network call is made here, so hub reachability is reported as unknown.
            out.put("hub_reachable", JSONObject.NULL);
            if (available && includeSecret) out.put("access_token", token);
            // An expired or partial entry is cleared as it is read, so later calls see an empty
            // cache.
            if (!available && (!token.isEmpty() || expiresAt > 0L)) clearVisionTokenCache();
        } catch (Exception e) {
            clearVisionTokenCache();
            try {
                out.put("success", false);
                out.put("token_available", false);
                out.put("code", "vision_token_missing");
                out.put("refresh_required", false);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Runs on a new thread. A cached token is returned without network when it is valid, no
     * refresh is forced and it isn't close to expiry. Otherwise it needs a stored valid license
     * and activation before asking the hub.
     */
    private void requestAndroidVisionToken(boolean forceRefresh) {
        new Thread(() -> {
            JSONObject cached = localVisionTokenState(true);
            boolean cacheAvailable = cached.optBoolean("token_available", false);
            if (cacheAvailable && !forceRefresh && !cached.optBoolean("refresh_required", true)) {
                deliverVisionTokenResult(cached);
                return;
            }
            SharedPreferences prefs = getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE);
            String licenseKey = cleanLicenseKey(prefs.getString("license_key", ""));
            String activationUuid = prefs.getString("activation_uuid", "").trim();
            if (!prefs.getBoolean("license_valid", false) || licenseKey.isEmpty() || activationUuid.isEmpty()) {
                clearVisionTokenCache();
                deliverVisionTokenResult(visionTokenFailure("license_verification_required", false));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("license_key", licenseKey);
                body.put("activation_uuid", activationUuid);
                body.put("fingerprint_hash", stableDeviceFingerprintHash());
                body.put("platform", "ANDROID");
                HubResponse response = requestHub("POST", VISION_TOKEN_PATH, body);
                if (response.status >= 200 && response.status < 300 && response.json != null) {
                    String token = response.json.optString("access_token", "").trim();
                    // Reads the expiry from the token itself. A token expiring within 30 seconds
                    // is thrown as invalid and ends in the catch branch below.
                    long expiresAt = visionTokenExpiry(token);
                    long nowSeconds = System.currentTimeMillis() / 1000L;
                    if (token.isEmpty() || expiresAt <= nowSeconds + 30L) throw new IllegalStateException("invalid vision token response");
                    saveVisionToken(token, expiresAt);
                    deliverVisionTokenResult(localVisionTokenState(true));
                } else if (response.status == 401) {
                    clearVisionTokenCache();
                    deliverVisionTokenResult(visionTokenFailure("license_verification_required", true));
                } else if (response.status == 403 || response.status == 404) {
                    clearVisionTokenCache();
                    deliverVisionTokenResult(visionTokenFailure("vision_not_available_for_license", true));
                } else if (cacheAvailable && (response.status == 429 || response.status >= 500)) {
                    cached.put("code", "vision_token_cached");
                    cached.put("hub_reachable", false);
                    deliverVisionTokenResult(cached);
                } else {
                    // Other statuses count as reaching the hub when they are below 500.
                    deliverVisionTokenResult(visionTokenFailure("vision_temporarily_unavailable", response.status < 500));
                }
            } catch (Exception e) {
                if (cacheAvailable) {
                    try { cached.put("code", "vision_token_cached"); cached.put("hub_reachable", false); } catch (Exception ignored) {}
                    deliverVisionTokenResult(cached);
                } else {
                    deliverVisionTokenResult(visionTokenFailure("vision_temporarily_unavailable", false));
                }
            }
        }).start();
    }

    /**
     * Builds the negative vision result with the same keys as localVisionTokenState, so the page
     * reads both the same way.
     */
    private JSONObject visionTokenFailure(String code, boolean hubReachable) {
        JSONObject out = new JSONObject();
        try {
            out.put("success", false);
            out.put("token_available", false);
            out.put("code", code);
            out.put("hub_reachable", hubReachable);
            out.put("refresh_required", false);
        } catch (Exception ignored) {}
        return out;
    }

    private void deliverVisionTokenResult(JSONObject result) {
        if (webView == null) return;
        runOnUiThread(() -> {
            String script = "window.__trinityVisionTokenResult&&window.__trinityVisionTokenResult("
                    + result.toString()
                    + ");";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Encrypts with the Keystore key in GCM mode. The key requires randomized encryption, so the
     * cipher makes its own IV, which is stored Base64-encoded beside the ciphertext and the
     * expiry.
     */
    private void saveVisionToken(String token, long expiresAt) throws Exception {
        SecretKey key = getOrCreateVisionSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        getSharedPreferences(VISION_PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token_ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("access_token_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putLong("expires_at_epoch_seconds", expiresAt)
                .apply();
    }

    /**
     * An empty ciphertext or IV returns an empty string, meaning no token. A 128-bit tag is
     * expected, so any altered byte makes doFinal throw.
     */
    private String decryptVisionToken(String ciphertext, String iv) throws Exception {
        if (ciphertext == null || ciphertext.isEmpty() || iv == null || iv.isEmpty()) return "";
        SecretKey key = getOrCreateVisionSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * Returns the existing key under VISION_KEY_ALIAS, or generates an AES GCM key inside the
     * Android Keystore when the alias is absent.
     */
    private SecretKey getOrCreateVisionSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(VISION_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(VISION_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                VISION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Clears the whole vision preferences file: ciphertext, IV and expiry together.
     */
    private void clearVisionTokenCache() {
        getSharedPreferences(VISION_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Splits the token into its three dot-separated parts and decodes the header and payload as
     * unpadded Base64url JSON. It rejects any algorithm other than ES256 and returns the payload's
     * exp claim in epoch seconds.
     */
    private long visionTokenExpiry(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) throw new IllegalArgumentException("invalid token");
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        if (!"ES256".equals(header.optString("alg"))) throw new IllegalArgumentException("invalid algorithm");
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        // A missing exp gives 0, which the caller's expiry check rejects.
        return payload.optLong("exp", 0L);
    }

    /**
     * Reports only what was stored after the last successful validation; the key itself is never
     * included, only its masked form.
     */
    private JSONObject localLicenseState() {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE);
            boolean valid = prefs.getBoolean("license_valid", false);
            out.put("license_valid", valid);
            out.put("code", valid ? "license_valid_cached" : "license_missing");
            out.put("masked_license_key", prefs.getString("masked_license_key", ""));
            out.put("activation_uuid", prefs.getString("activation_uuid", ""));
            out.put("product_code", PRODUCT_CODE);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Runs on a new thread and always delivers exactly one result. A check verifies the stored key
     * first and falls back to activation if that fails; an activation goes straight to
     * activateThenVerify. The key is stored only when the final answer is valid.
     */
    private void validateAndroidLicense(String enteredKey, boolean fromActivationScreen) {
        new Thread(() -> {
            try {
                String key = fromActivationScreen ? cleanLicenseKey(enteredKey) : storedLicenseKey();
                // A blank entered or stored key is reported as license_missing without contacting
                // the hub.
                if (key.isEmpty()) {
                    deliverLicenseResult(licenseResult(false, "license_missing", false, ""));
                    return;
                }
                if (!fromActivationScreen) {
                    JSONObject verified = verifyLicense(key);
                    if (verified.optBoolean("license_valid", false)) {
                        storeLicense(key, verified);
                        deliverLicenseResult(verified);
                        return;
                    }
                }
                JSONObject activated = activateThenVerify(key);
                if (activated.optBoolean("license_valid", false)) {
                    storeLicense(key, activated);
                }
                deliverLicenseResult(activated);
            } catch (Exception e) {
                deliverLicenseResult(licenseErrorResult("hub_unavailable", false, "license_validation", e));
            }
        }).start();
    }

    /**
     * Posts the key with a device description built from the stable fingerprint. Statuses map to
     * codes: 409 is activation_limit, 403 and 404 are license_refused, 5xx is hub_unavailable, and
     * other non-2xx is license_invalid. A successful activation is then confirmed with
     * verifyLicense.
     */
    private JSONObject activateThenVerify(String key) {
        try {
            JSONObject activationBody = new JSONObject();
            activationBody.put("license_key", key);
            JSONObject device = new JSONObject();
            device.put("fingerprint_hash", stableDeviceFingerprintHash());
            device.put("fingerprint_version", "sha256-v1");
            device.put("device_label", "TRINITY JARDINAGE Android");
            device.put("platform", "ANDROID");
            device.put("platform_version", Build.VERSION.RELEASE == null ? "Android" : Build.VERSION.RELEASE);
            device.put("app_version", LICENSE_APP_VERSION);
            activationBody.put("device", device);
            activationBody.put("activation_source", ACTIVATION_SOURCE);

            HubResponse response = requestHub("POST", "/api/public/activations", activationBody);
            if (response.status == 409) return licenseResult(false, "activation_limit", true, "");
            if (response.status == 404 || response.status == 403) return licenseResult(false, "license_refused", true, "");
            if (response.status >= 500) return licenseHttpResult("hub_unavailable", false, "activation_post", response.status);
            if (response.status < 200 || response.status >= 300 || response.json == null) return licenseResult(false, "license_invalid", true, "");
            JSONObject activation = response.json.optJSONObject("activation");
            // The product code is compared only when the activation object carries one.
            if (activation != null && activation.has("product_code") && !PRODUCT_CODE.equals(activation.optString("product_code"))) {
                return licenseResult(false, "wrong_product", true, "");
            }
            return verifyLicense(key);
        } catch (Exception e) {
            return licenseErrorResult("hub_unavailable", false, "activation_post", e);
        }
    }

    /**
     * Asks the hub whether this key is active for this device's fingerprint, using the same status
     * mapping as activation. The verdict is read from a nested result object when one exists,
     * otherwise from the top level.
     */
    private JSONObject verifyLicense(String key) {
        try {
            JSONObject body = new JSONObject();
            body.put("license_key", key);
            body.put("fingerprint_hash", stableDeviceFingerprintHash());
            HubResponse response = requestHub("POST", "/api/public/activations/verify", body);
            if (response.status == 409) return licenseResult(false, "activation_limit", true, "");
            if (response.status == 404 || response.status == 403) return licenseResult(false, "license_refused", true, "");
            if (response.status >= 500) return licenseHttpResult("hub_unavailable", false, "verify_post", response.status);
            if (response.status < 200 || response.status >= 300 || response.json == null) return licenseResult(false, "license_invalid", true, "");
            JSONObject result = response.json.optJSONObject("result");
            JSONObject payload = result == null ? response.json : result;
            if (payload.has("product_code") && !PRODUCT_CODE.equals(payload.optString("product_code"))) {
                return licenseResult(false, "wrong_product", true, "");
            }
            if (payload.optBoolean("valid", false)) {
                JSONObject ok = licenseResult(true, "license_valid", true, maskLicenseKey(key));
                // The activation id is read from activation_uuid, then id, and defaults to empty.
                ok.put("activation_uuid", payload.optString("activation_uuid", payload.optString("id", "")));
                ok.put("masked_license_key", payload.optString("masked_license_key", maskLicenseKey(key)));
                return ok;
            }
            // A refusal whose reason or code contains "limit", such as "activation_limit_reached",
            // maps to activation_limit; any other refusal maps to license_refused.
            String detail = payload.optString("reason", payload.optString("code", "license_invalid")).toLowerCase(Locale.ROOT);
            if (detail.contains("limit")) return licenseResult(false, "activation_limit", true, "");
            return licenseResult(false, "license_refused", true, "");
        } catch (Exception e) {
            return licenseErrorResult("hub_unavailable", false, "verify_post", e);
        }
    }

    /**
     * Any status below 500 counts as healthy, including 4xx replies, because they show the hub
     * answered.
     */
    private boolean hubHealthy() {
        try {
            HubResponse response = requestHub("GET", "/api/health", null);
            return response.status >= 200 && response.status < 500;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Blocking call meant for worker threads; connection and I/O errors are thrown to the caller.
     * A body, when given, is sent as UTF-8 JSON with an explicit Content-Length.
     */
    private HubResponse requestHub(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(HUB_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HUB_TIMEOUT_MS);
        connection.setReadTimeout(HUB_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        int status;
        String text;
        // The connection is released in finally, so a failed write or read leaves nothing open.
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
                OutputStream out = connection.getOutputStream();
                out.write(payload);
                out.close();
            }
            status = connection.getResponseCode();
            // Bodies of 4xx and 5xx replies come from the error stream, which can be null, so
            // error JSON is still parsed.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = stream == null ? "" : readStream(stream);
        } finally {
            connection.disconnect();
        }
        JSONObject json = null;
        // Only bodies starting with "{" are parsed. Arrays or plain text leave json null, and a
        // malformed object throws to the caller.
        if (text.trim().startsWith("{")) {
            json = new JSONObject(text);
        }
        return new HubResponse(status, json);
    }

    /**
     * Reads the stream to the end in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) out.write(buffer, 0, read);
        stream.close();
        return out.toString("UTF-8");
    }

    private void storeLicense(String key, JSONObject result) {
        SharedPreferences prefs = getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE);
        String activationUuid = result.optString("activation_uuid", "");
        // When the key or the activation id changes, the cached vision token is wiped so one
        // issued under the previous activation is not reused.
        if (!key.equals(prefs.getString("license_key", "")) || !activationUuid.equals(prefs.getString("activation_uuid", ""))) {
            clearVisionTokenCache();
        }
        prefs.edit()
            .putString("license_key", key)
            .putBoolean("license_valid", true)
            .putString("masked_license_key", result.optString("masked_license_key", maskLicenseKey(key)))
            .putString("activation_uuid", activationUuid)
            .apply();
    }

    /**
     * Writes the verdict under both license_valid and valid, and always adds the product code, so
     * every license result has the same basic keys.
     */
    private JSONObject licenseResult(boolean valid, String code, boolean hubReachable, String masked) {
        JSONObject out = new JSONObject();
        try {
            out.put("license_valid", valid);
            out.put("valid", valid);
            out.put("code", code);
            out.put("hub_reachable", hubReachable);
            out.put("product_code", PRODUCT_CODE);
            out.put("masked_license_key", masked == null ? "" : masked);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Adds the failing step and the exception's class name, so the page can tell where validation
     * stopped without seeing any message text.
     */
    private JSONObject licenseErrorResult(String code, boolean hubReachable, String step, Exception error) {
        JSONObject out = licenseResult(false, code, hubReachable, "");
        try {
            out.put("error_step", step == null ? "unknown" : step);
            out.put("error_type", error == null ? "Exception" : error.getClass().getSimpleName());
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Same as licenseErrorResult, but records the HTTP status both as an HTTP_ error type and as a
     * number.
     */
    private JSONObject licenseHttpResult(String code, boolean hubReachable, String step, int status) {
        JSONObject out = licenseResult(false, code, hubReachable, "");
        try {
            out.put("error_step", step == null ? "unknown" : step);
            out.put("error_type", "HTTP_" + status);
            out.put("http_status", status);
        } catch (Exception ignored) {}
        return out;
    }

    private void deliverLicenseResult(JSONObject result) {
        if (webView == null) return;
        runOnUiThread(() -> {
            String script = "window.__trinityLicenseResult&&window.__trinityLicenseResult("
                    + result.toString()
                    + ");";
            webView.evaluateJavascript(script, null);
        });
    }

    private String storedLicenseKey() {
        return cleanLicenseKey(getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE).getString("license_key", ""));
    }

    private String storedMaskedLicenseKey() {
        return getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE).getString("masked_license_key", "");
    }

    private String cleanLicenseKey(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Keeps the first and last four characters: "ABCD-1234-EFGH" becomes "ABCD****EFGH". Keys of 8
     * characters or fewer become "****".
     */
    private String maskLicenseKey(String value) {
        String key = cleanLicenseKey(value);
        if (key.length() <= 8) return "****";
        return key.substring(0, 4) + "****" + key.substring(key.length() - 4);
    }

    /**
     * Hashes the product code with a random UUID seed that is created once and stored, so the
     * fingerprint stays the same until app data is cleared and reveals nothing about the hardware.
     */
    private String stableDeviceFingerprintHash() throws Exception {
        SharedPreferences prefs = getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE);
        String seed = prefs.getString("device_seed", "");
        // The first call creates and saves the seed; apply writes asynchronously, and later calls
        // in the same process read it back from preferences.
        if (seed.isEmpty()) {
            seed = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("device_seed", seed).apply();
        }
        return sha256(PRODUCT_CODE + ":" + seed);
    }

    /**
     * Returns 64 lowercase hex characters, unlike bytesToHex, which prints uppercase.
     */
    private String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    /**
     * The HTTP status together with the parsed body, which is null when the body was not a JSON
     * object.
     */
    private static class HubResponse {
        final int status;
        final JSONObject json;
        HubResponse(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    // Some packagings store assets with backslash separators, so retry with those.
    private InputStream openAsset(String path) throws IOException {
        try { return getAssets().open(path); }
        catch (IOException first) { return getAssets().open(path.replace("/", "\\")); }
    }

    /**
     * Streams the asset straight to the WebView, which reads the stream. A missing asset throws
     * IOException, which shouldInterceptRequest turns into a 404.
     */
    private WebResourceResponse asset(String path, String type) throws IOException {
        InputStream in = openAsset(path);
        WebResourceResponse response = new WebResourceResponse(type, "UTF-8", in);
        response.setStatusCodeAndReasonPhrase(200, "OK");
        response.setResponseHeaders(defaultHeaders(type));
        return response;
    }

    private WebResourceResponse json(String body) { return text(200, "application/json", body); }

    /**
     * Any status other than 200 gets the reason phrase Not Found.
     */
    private WebResourceResponse text(int status, String type, String body) {
        WebResourceResponse response = new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        response.setStatusCodeAndReasonPhrase(status, status == 200 ? "OK" : "Not Found");
        response.setResponseHeaders(defaultHeaders(type));
        return response;
    }

    /**
     * Every local response is marked no-store, so only the page's own caches keep it. A
     * Content-Type with charset is added only for textual, JSON, JavaScript and manifest types;
     * image/png gets none.
     */
    private Map<String,String> defaultHeaders(String type) {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        if (type != null && (type.startsWith("text/") || type.contains("json") || type.contains("javascript") || type.contains("manifest"))) {
            headers.put("Content-Type", type + "; charset=UTF-8");
        }
        return headers;
    }

    /**
     * The data file is read once and parsed once per activity instance; later calls reuse the
     * cached string and object.
     */
    private JSONObject data() throws Exception { if (data == null) data = new JSONObject(dataJson()); return data; }
    private String dataJson() throws IOException { if (dataJson == null) dataJson = readAsset("api/data.json"); return dataJson; }
    private String readAsset(String path) throws IOException { InputStream in = openAsset(path); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer,0,n); in.close(); return out.toString("UTF-8"); }
    /**
     * A missing section is served as an empty object, not as an error.
     */
    private String sectionJson(String key) throws Exception { Object value = data().opt(key); return value == null ? "{}" : value.toString(); }
    /**
     * A missing or non-array plants entry is served as an empty array.
     */
    private String plantsJson() throws Exception { JSONArray plants = data().optJSONArray("plants"); return plants == null ? "[]" : plants.toString(); }

    /**
     * Wraps the answer with a fixed engine label and offline: true.
     */
    private String assistantJson(String questionRaw) throws Exception {
        JSONObject out = new JSONObject();
        out.put("engine", "trinity-android-offline-v12");
        out.put("answer", assistantAnswer(questionRaw == null ? "" : questionRaw));
        out.put("offline", true);
        return out.toString();
    }

    /**
     * Normalizes the question, then tries, in order: sowing keywords, harvest keywords, a named
     * plant, and finally the help text. The month comes from the data file, not the device clock;
     * month 3 with twelve labels names months[2], and an out-of-range month reads as "ce mois".
     */
    private String assistantAnswer(String questionRaw) throws Exception {
        String q = norm(questionRaw);
        JSONObject root = data();
        JSONArray plants = root.optJSONArray("plants");
        if (plants == null || plants.length() == 0) return "La base locale Android est disponible, mais aucune plante n'a été chargée.";
        int month = root.optInt("month", 1);
        JSONArray months = root.optJSONArray("months");
        String monthLabel = months != null && month >= 1 && month <= months.length() ? months.optString(month - 1, "ce mois") : "ce mois";
        // The checks run on accent-stripped lowercase text, so "Que semer en été ?" matches. A
        // question holding both sowing and harvest words gets the sowing answer.
        if (q.contains("que planter") || q.contains("quoi planter") || q.contains("que semer") || q.contains("semer")) {
            return "En " + monthLabel + ", Trinity indique : " + namesForMonth(plants, "semis", month) + ".";
        }
        if (q.contains("recolter") || q.contains("recolte") || q.contains("production")) {
            return "En " + monthLabel + ", les récoltes ou productions indiquées sont : " + namesForMonth(plants, "harvest", month) + ".";
        }
        // Missing sheet fields fall back to fixed advice text, so a matched plant always gets a
        // complete sentence.
        JSONObject plant = findPlant(plants, q);
        if (plant != null) {
            return plant.optString("name", "Cette plante") + " : " +
                plant.optString("semisText", "Semis à vérifier dans la fiche.") + " Récolte : " +
                plant.optString("harvestText", "Récolte à vérifier dans la fiche.") + " Conseil Trinity : " +
                plant.optString("nc_advice", "Observer le sol, la saison et l'arrosage avant d'intervenir.");
        }
        return "Je fonctionne hors ligne sur Android avec la base Trinity locale : " + plants.length() + " plantes, calendrier, météo simulée, lune et connaissances embarquees. Pose-moi une question sur une plante ou sur quoi planter ce mois-ci.";
    }
    /**
     * Returns the first plant, in array order, whose normalized name, id or synonym appears in the
     * normalized question, so an earlier entry wins when two match.
     */
    private JSONObject findPlant(JSONArray plants, String q) {
        for (int i=0;i<plants.length();i++) { JSONObject plant=plants.optJSONObject(i); if (plant==null)continue; if(q.contains(norm(plant.optString("name")))||q.contains(norm(plant.optString("id")))) return plant; JSONArray synonyms=plant.optJSONArray("synonyms"); if(synonyms!=null)for(int j=0;j<synonyms.length();j++) if(q.contains(norm(synonyms.optString(j)))) return plant; }
        return null;
    }
    /**
     * Lists at most 18 plant names whose field array holds the month, in data order; with none it
     * returns a fixed sentence.
     */
    private String namesForMonth(JSONArray plants,String field,int month){
        StringBuilder names=new StringBuilder(); int count=0;
        for(int i=0;i<plants.length()&&count<18;i++){ JSONObject plant=plants.optJSONObject(i); if(plant==null)continue; JSONArray months=plant.optJSONArray(field); if(containsMonth(months,month)){ if(count>0)names.append(", "); names.append(plant.optString("name")); count++; } }
        return count==0 ? "aucune priorité précise dans la base officielle" : names.toString();
    }
    /**
     * optInt reads non-numeric entries as 0, which never equals a month from 1 to 12.
     */
    private boolean containsMonth(JSONArray months,int month){ if(months==null)return false; for(int i=0;i<months.length();i++) if(months.optInt(i)==month)return true; return false; }
    /**
     * NFD decomposition followed by removing combining marks strips accents; apostrophes become
     * spaces. "Récolter l'ail" becomes "recolter l ail".
     */
    private String norm(String text){ return Normalizer.normalize(text==null?"":text, Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(Locale.FRANCE).replace("'"," "); }
    /**
     * Picks the type from the lowercased extension; unknown extensions are served as
     * application/octet-stream.
     */
    private String mime(String path){ String lower=path.toLowerCase(Locale.ROOT); if(lower.endsWith(".html"))return "text/html"; if(lower.endsWith(".js"))return "text/javascript"; if(lower.endsWith(".json"))return "application/json"; if(lower.endsWith(".css"))return "text/css"; if(lower.endsWith(".png"))return "image/png"; if(lower.endsWith(".jpg")||lower.endsWith(".jpeg"))return "image/jpeg"; if(lower.endsWith(".pdf"))return "application/pdf"; return "application/octet-stream"; }
}
