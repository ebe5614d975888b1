/*
 * Serves staged update APK files from the "app-updates" folder in the app cache to other apps
 * through content URIs, for reading only. attachInfo refuses to attach unless the manifest entry
 * is unexported and grants URI permissions, so other apps reach the files through per-URI grants.
 * openFile and query both resolve the URI through file(). file() accepts only the path
 * "apk/<name>" with a name such as pfk-manager-12.apk, and the resolved file must sit directly in
 * the folder. insert, update and delete always throw.
 */
package com.calsaren.finance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/* Read-only provider that serves staged update APKs from the cache directory. */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The configuration is checked before super.attachInfo, so a provider that is exported or
        // lacks grantUriPermissions fails before it is ever attached.
        if (info.exported || !info.grantUriPermissions)
            throw new SecurityException("Unsafe update provider configuration");
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        if (parts.size() != 2 || !"apk".equals(parts.get(0)) ||
                !parts.get(1).matches("pfk-(manager|partner)-[0-9]+\\.apk"))
            throw new FileNotFoundException("Invalid update path");
        try {
            File directory = new File(getContext().getCacheDir(), "app-updates").getCanonicalFile();
            File value = new File(directory, parts.get(1)).getCanonicalFile();
            if (!directory.equals(value.getParentFile()) || !value.isFile())
                throw new FileNotFoundException("Update file unavailable");
            return value;
        } catch (IOException error) {
            throw new FileNotFoundException("Update file unavailable");
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw", "w" and even "rt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update provider");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File value = file(uri);
            // A null projection defaults to display name and size, the two columns share sheets
            // usually ask for.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Requested columns other than display name and size get null in the single row.
            for (int index = 0; index < projection.length; index++)
                row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index]) ? value.getName() :
                        OpenableColumns.SIZE.equals(projection[index]) ? value.length() : null;
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid or missing file gives a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("Read-only");
    }
}
