/*
 * Covers two activity flows that cross into other apps: picking an image for the page's file
 * chooser, and downloading and checking an update before installing it. The image test registers a
 * camera activity, writes a photo through the content URI it was lent, and checks which chooser
 * results reach the page's callback. The update test validates URLs, follows the download through
 * the download manager's saved request id, then completes it repeatedly with different archive
 * details. Answers to the page arrive as __trinityNativeUpdateResult scripts, which Page waits
 * for.
 */
package com.torvavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VisionAndUpdateTest {
    /**
     * Script prefix of every native update answer; each expected answer is this prefix, a
     * JavaScript object literal and ");".
     */
    private static final String NATIVE_UPDATE = "window.__trinityNativeUpdateResult&&window.__trinityNativeUpdateResult(";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Page.launch();
    }

    @Test
    public void imagePickHandsThePageOnlyAllowedImages() throws Exception {
        // A camera activity answering ACTION_IMAGE_CAPTURE must exist for the chooser to offer a
        // capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        List<Uri[]> received = new ArrayList<>();

        Intent chooser = showFileChooser(received);
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The capture intent in the chooser's initial intents holds the content URI the camera is
        // to write the photo to.
        Uri output = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torvavo.app.fileprovider", output.getAuthority());
        // Writing goes through the app's content provider, which opens the vision file for writing
        // and creates it.
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            photo.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // RESULT_OK with no data means the camera photo was taken, so the page receives that same
        // output URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, received.get(0));

        // A file: URI and a GIF from another app are both refused, and the page gets null instead.
        String[] refused = {"file:///sdcard/DCIM/photo.jpg", "content://com.example.gallery/images/12.gif"};
        for (String uri : refused) {
            shadowOf(activity).receiveResult(showFileChooser(received), Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        }
        shadowOf(activity).receiveResult(showFileChooser(received), Activity.RESULT_CANCELED, null);
        // Every chooser call answers exactly once: the photo first, then null for both refusals
        // and the cancel.
        assertEquals(4, received.size());
        for (int i = 1; i < 4; i++) assertNull(received.get(i));
    }

    @Test
    public void updateDownloadIsValidatedBeforeInstall() throws Exception {
        // Blank URLs fail as invalid_url, hosts other than licensing.example as blocked_domain,
        // both before any download starts.
        Page.call(activity, "downloadAndInstallUpdate", "  ");
        assertEquals(NATIVE_UPDATE + "{status:\"error\",code:\"invalid_url\"});", Page.awaitScript(NATIVE_UPDATE));
        Page.call(activity, "downloadAndInstallUpdate", "https://downloads.example/trinity.apk");
        assertEquals(NATIVE_UPDATE + "{status:\"error\",code:\"blocked_domain\"});", Page.awaitScript(NATIVE_UPDATE));

        Page.call(activity, "downloadAndInstallUpdate", "https://licensing.example/downloads/trinity.apk");
        assertEquals(NATIVE_UPDATE + "{status:\"downloading\",code:\"download_started\"});", Page.awaitScript(NATIVE_UPDATE));
        // The download id and APK path are kept in the runtime preferences, which is how a later
        // completion broadcast is matched to this download.
        SharedPreferences prefs = activity.getSharedPreferences("trinity_android_runtime", Context.MODE_PRIVATE);
        long id = prefs.getLong("pending_update_download_id", -1L);
        File apk = new File(prefs.getString("pending_update_apk_path", ""));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        // The bytes written here only have to exist; the checks below use the archive info set on
        // the package manager for this path.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Each row is archive package, archive version code and expected error: another package,
        // code 43 equal to the installed one, and even a matching package with code 44 stops at
        // the signature check here.
        String[][] archives = {{"com.example.other", "44", "package_mismatch"},
                {"com.torvavo.app", "43", "version_not_newer"}, {"com.torvavo.app", "44", "signature_mismatch"}};
        for (String[] archive : archives) {
            PackageInfo info = new PackageInfo();
            info.packageName = archive[0];
            info.setLongVersionCode(Long.parseLong(archive[1]));
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
            completeDownload(id);
            assertEquals(NATIVE_UPDATE + "{status:\"error\",code:\"" + archive[2] + "\"});", Page.awaitScript(NATIVE_UPDATE));
        }
        // A failed download reports download_failed, and no script may be left unmatched
        // afterwards.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        completeDownload(id);
        assertEquals(NATIVE_UPDATE + "{status:\"error\",code:\"download_failed\"});", Page.awaitScript(NATIVE_UPDATE));
        assertTrue(RecordingWebView.scripts.isEmpty());
    }

    private Intent showFileChooser(List<Uri[]> received) {
        WebView view = Page.webView(activity);
        // received::add serves as the page's callback, so every answer of the chooser lands in the
        // list, null included.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser.intent;
    }

    private void completeDownload(long id) {
        // The completion broadcast carries the download id; idling the main looper lets the
        // activity's receiver run before the script is awaited.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
