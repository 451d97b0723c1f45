/*
 * Serves the app's own files to other apps by content URI: content://<package>.files/files/...
 * for the files dir and .../cache/... for the cache dir. The provider is not exported, so a
 * receiving app reads only the URIs it was granted.
 */
package com.melritec.nsh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public final class FilesProvider extends ContentProvider {
    private static final String[] ROOTS = {"files", "cache"};

    private static File root(Context context, String name) {
        return name.equals("files") ? context.getFilesDir() : context.getCacheDir();
    }

    /**
     * Null for a file outside the app's files and cache dirs.
     */
    static Uri uriFor(Context context, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : ROOTS) {
                String dir = root(context, name).getCanonicalPath() + File.separator;
                if (path.startsWith(dir)) {
                    return new Uri.Builder().scheme("content")
                            .authority(context.getPackageName() + ".files")
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(dir.length()), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * The MIME type for the file name's extension, or application/octet-stream when unknown.
     */
    static String typeOf(Context context, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !Arrays.asList(ROOTS).contains(segments.get(0)))
            throw new FileNotFoundException(uri.toString());
        return new File(root(getContext(), segments.get(0)),
                TextUtils.join(File.separator, segments.subList(1, segments.size())));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return typeOf(getContext(), new File(uri.getPath()));
    }

    /**
     * Answers the display name and size, whatever projection is asked for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileOf(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
