/*
 * The start: a stand-in for the phone and its WebView. It launches MainActivity under Robolectric,
 * which plays Android, and does the host's part and no more, reading one command a line from
 * standard input and printing what comes back. It is not a test; surefire does not run it.
 * Run it with: mvn -q test-compile exec:java -Dtrinity.hub.url=http://127.0.0.1:8765
 */
package com.torvavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs as one JUnit test: run registers a speech recognizer service and a camera activity with the
 * package manager, starts MainActivity, then reads input lines, handing each to command and
 * calling settle after it. settle idles the main looper and calls report until the threads named
 * "Thread-" that appeared during the command have ended, or sixty seconds pass. report prints each
 * newly recorded script, started intent, visibility change and newly loaded url. It also keeps the
 * latest permission, speech and chooser intents, which grant, deny, voice, camera, gallery and the
 * cancel commands answer, so each of those commands needs its request to have been started first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TrinityHost {
    private static final String HELP = String.join("\n",
            "Commands, one a line:",
            "  get <path or url>            request through the activity's WebViewClient",
            "  call <method> [json args]    call an AndroidBridge method, e.g. call activateLicense \"KEY\"",
            "  pick                         tap the page's image input",
            "  grant | deny                 answer the microphone permission request",
            "  voice <text> | voice-cancel  answer the speech recognizer",
            "  camera <image file>          the camera writes the file and answers the image chooser",
            "  gallery <image file or uri>  the gallery answers the image chooser with that picture or URI",
            "  pick-cancel                  cancel the image chooser",
            "  download-complete <apk file> | download-fail   finish the pending update download",
            "  back                         press Back; prints the page the view goes back to",
            "  help | quit");

    private MainActivity activity;
    private WebView view;
    private String loadedUrl;
    private int visibility = View.VISIBLE;
    private int scriptsShown;
    private Intent permissionRequest;
    private Intent speech;
    private Intent chooser;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(TrinityHost.class);
        for (Failure failure : result.getFailures()) System.out.println("host stopped: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        packages.addServiceIfNotPresent(recognizer);
        packages.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("TRINITY JARDINAGE started; type help for the commands");
        settle(new HashSet<>());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!activity.isFinishing() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle(before);
        }
        if (activity.isFinishing()) System.out.println("activity finished");
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        ShadowActivity shadow = shadowOf(activity);
        switch (words[0]) {
            case "help": System.out.println(HELP); break;
            case "get": print(RecordingWebView.request(view, rest.startsWith("/") ? "https://trinity.local" + rest : rest), true); break;
            case "call": call(rest); break;
            case "pick":
                // A real WebView hands onShowFileChooser a non-null FileChooserParams, but this
                // call passes null, so any code that reads the params gets null here.
                shadowOf(view).getWebChromeClient().onShowFileChooser(view,
                        uris -> System.out.println("image input <- " + Arrays.toString(uris)), null);
                break;
            case "grant":
            case "deny":
                boolean grant = words[0].equals("grant");
                String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
                else shadowOf(activity.getApplication()).denyPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // As Android: the answer comes back as the result of the permission request it started.
                shadow.receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "voice":
                Intent transcript = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(rest)));
                shadow.receiveResult(speech, Activity.RESULT_OK, transcript);
                break;
            case "voice-cancel": shadow.receiveResult(speech, Activity.RESULT_CANCELED, null); break;
            case "camera":
                Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
                Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(new File(rest).toPath()));
                }
                shadow.receiveResult(chooser, Activity.RESULT_OK, null);
                break;
            case "gallery": shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryUri(rest))); break;
            case "pick-cancel": shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null); break;
            case "download-complete": finishDownload(new File(rest)); break;
            case "download-fail": finishDownload(null); break;
            case "back":
                activity.onBackPressed();
                if (!activity.isFinishing()) System.out.println("back to " + view.getUrl());
                break;
            default: System.out.println("unknown command; type help");
        }
    }

    /** Calls the bridge as a page script would: the arguments are JSON values, comma separated. */
    private void call(String text) throws Exception {
        String[] parts = text.split("\\s+", 2);
        JSONArray args = new JSONArray("[" + (parts.length > 1 ? parts[1] : "") + "]");
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) values[i] = args.get(i);
        Object value = RecordingWebView.callBridge(view, parts[0], values);
        if (value != null) System.out.println("=> " + value);
    }

    /** As a gallery: an image file is put into the media store and handed on by its URI; anything else is a URI. */
    private static Uri galleryUri(String argument) throws Exception {
        File file = new File(argument);
        if (!file.isFile()) return Uri.parse(argument);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        return uri;
    }

    /** As DownloadManager: the pending download ends, with the given file at its destination, or fails. */
    private void finishDownload(File apk) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = shadowOf(manager).getRequestCount() - 1;  // Robolectric numbers the downloads from 0
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        if (apk != null) {
            File destination = new File(shadowOf(request).getDestination().getPath());
            Files.copy(apk.toPath(), destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Robolectric keeps what it once read at a path, so the file is read from a path of its own.
            File copy = File.createTempFile("download", ".apk");
            copy.deleteOnExit();
            Files.copy(apk.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            PackageInfo read = app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(destination.getPath(), read);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } else {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Runs the main looper, printing what the activity does, until the threads the command started end. */
    private void settle(Set<Thread> before) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        boolean running;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith("Thread-")) running = true;
            }
            if (running) Thread.sleep(20);
        } while (running && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() throws Exception {
        while (scriptsShown < RecordingWebView.scripts.size()) {
            System.out.println("page <- " + RecordingWebView.scripts.get(scriptsShown++));
        }
        ShadowActivity shadow = shadowOf(activity);
        Intent started;
        while ((started = shadow.getNextStartedActivity()) != null) {
            System.out.println("started: " + started.toUri(0));
            if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.getAction())) speech = started;
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) chooser = started;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                permissionRequest = started;
                System.out.println("permission asked: "
                        + Arrays.toString(started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            }
        }
        if (view.getVisibility() != visibility) {
            visibility = view.getVisibility();
            System.out.println("view " + (visibility == View.VISIBLE ? "visible" : "hidden"));
        }
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(loadedUrl)) {
            loadedUrl = url;
            // A real WebView adds the page to its back history by itself; here the host has to
            // push the entry before Back can return to it.
            shadowOf(view).pushEntryToHistory(url);
            System.out.println("load " + url);
            print(RecordingWebView.request(view, url), false);
            // Unlike a real WebView, onPageFinished is called right after the intercept even when
            // it returned null and nothing was fetched. It only runs when the last loaded url
            // differs from the one seen before, so loading the same url again is not reported.
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            report();
        }
    }

    private static void print(WebResourceResponse response, boolean body) throws Exception {
        if (response == null) {
            System.out.println("not intercepted: the WebView would fetch it from the network");
            return;
        }
        byte[] bytes;
        try (InputStream in = response.getData()) { bytes = in.readAllBytes(); }
        String type = response.getMimeType();
        System.out.println(response.getStatusCode() + " " + type + " (" + bytes.length + " bytes)");
        if (body && !type.startsWith("image/")) System.out.println(new String(bytes, StandardCharsets.UTF_8));
    }
}
