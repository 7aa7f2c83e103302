/*
 * The app's own content provider: it lends the camera app the vision photo files of
 * getCacheDir()/trinity_vision and the package installer the downloaded update APK, as
 * content://<package>.fileprovider/<folder word>/<file name>. Each URI maps back to the file of
 * that name in its folder only.
 */
package com.torvavo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class TrinityFileProvider extends ContentProvider {
    private static final String VISION_FOLDER = "vision";
    private static final String UPDATE_FOLDER = "updates";

    static Uri uriForFile(Context context, File file) {
        return uriFor(context, VISION_FOLDER, file);
    }

    static Uri uriForUpdateFile(Context context, File file) {
        return uriFor(context, UPDATE_FOLDER, file);
    }

    private static Uri uriFor(Context context, String folder, File file) {
        // Only the file's name goes into the URI, so a file shared this way must sit directly in
        // the directory that folder() returns for the same word, or fileFor() will resolve a
        // different file or none.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".fileprovider")
                .appendPath(folder).appendPath(file.getName()).build();
    }

    /**
     * The update folder is the one MainActivity downloads into: the app's external Downloads
     * folder, or the cache directory when there is none.
     */
    private static File folder(Context context, String word) {
        if (VISION_FOLDER.equals(word)) return new File(context.getCacheDir(), "trinity_vision");
        if (!UPDATE_FOLDER.equals(word)) return null;
        // getExternalFilesDir can return null when external storage is unavailable, hence the
        // cache fallback.
        File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads == null ? context.getCacheDir() : downloads, "trinity_updates");
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Only two-segment paths resolve, and an unknown folder word yields null, so
        // "/vision/a.jpg" maps to trinity_vision/a.jpg while "/vision" or "/other/a.jpg" do not.
        File dir = segments.size() == 2 ? folder(getContext(), segments.get(0)) : null;
        // A null folder becomes an empty name so that the single check below rejects both bad
        // folders and bad names.
        String name = dir == null ? "" : segments.get(1);
        // The name must be one path component: "a/b" gives getName() "b", which differs, so it is
        // refused, as are "" and "..".
        if (name.isEmpty() || name.equals("..") || !name.equals(new File(name).getName())) {
            throw new FileNotFoundException("No shared file for " + uri);
        }
        return new File(dir, name);
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; each call resolves its folder afresh from getContext().
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Lower-casing with Locale.ROOT lets "PHOTO.JPG" match; unknown extensions return null.
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return null;
    }

    /**
     * "r" opens read-only; the camera's "w" or "rw" opens for writing, creating the file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // fileFor throws before any file is opened, so an unmapped URI never reaches
        // ParcelFileDescriptor.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // file.length() is 0 for a file that does not exist yet, such as a photo the camera
            // has not written.
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // A URI that maps to no shared file yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Files enter the folders only through openFile in a write mode, not through this method.
        throw new UnsupportedOperationException("insert is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported");
    }
}
