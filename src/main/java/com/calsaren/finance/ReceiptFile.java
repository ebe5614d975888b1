/*
 * One picked attachment (name, type and bytes) for the multipart sends of ApiClient. select reads
 * a file the user picked, with a size cap, and takes its type from its leading bytes through
 * DocumentPolicy.previewMime. keep, load and delete hold the receipt of a queued offline document
 * in the app's private files until OfflineSyncJob has sent it; load checks the size and SHA-256
 * that keep recorded.
 */
package com.calsaren.finance;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

final class ReceiptFile {
    static final int LIMIT = 8 * 1024 * 1024;
    final String name;
    final String mime;
    final byte[] bytes;

    ReceiptFile(String name, String mime, byte[] bytes) { this.name = name; this.mime = mime; this.bytes = bytes; }

    static ReceiptFile select(Context c, Uri uri) throws Exception {
        String name = null;
        try (Cursor cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment() == null ? "receipt" : uri.getLastPathSegment();
        byte[] bytes;
        try (InputStream input = c.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("فایل انتخاب‌شده خوانده نشد.");
            bytes = read(input, LIMIT);
        }
        String mime = DocumentPolicy.previewMime(bytes, bytes.length);
        if (mime.isEmpty()) throw new IllegalArgumentException("فقط تصویر JPEG یا PNG یا فایل PDF پذیرفته می‌شود.");
        return new ReceiptFile(name, mime, bytes);
    }

    /** Reads the whole stream, failing once more than limit bytes arrive. */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int size; (size = input.read(buffer)) != -1; ) {
            if (output.size() + size > limit) throw new IOException("حجم فایل از " + limit / (1024 * 1024) + " مگابایت بیشتر است.");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }

    private static File file(Context c, long userId, String requestId) {
        return new File(new File(c.getFilesDir(), "offline-receipts/" + userId), requestId);
    }

    /** Writes the bytes for a queued document and returns what load needs to read them back. */
    JSONObject keep(Context c, long userId, String requestId) throws Exception {
        File target = file(c, userId, requestId);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("جای ذخیره رسید آماده نیست.");
        try (FileOutputStream output = new FileOutputStream(target)) { output.write(bytes); }
        return new JSONObject().put("name", name).put("mime", mime).put("size", bytes.length).put("sha256", sha256(bytes));
    }

    static ReceiptFile load(Context c, long userId, String requestId, JSONObject receipt) throws Exception {
        byte[] bytes;
        try (InputStream input = new FileInputStream(file(c, userId, requestId))) { bytes = read(input, LIMIT); }
        if (bytes.length != receipt.getInt("size") || !sha256(bytes).equals(receipt.getString("sha256")))
            throw new IOException("فایل رسید تغییر کرده است.");
        return new ReceiptFile(receipt.getString("name"), receipt.getString("mime"), bytes);
    }

    static void delete(Context c, long userId, String requestId) { file(c, userId, requestId).delete(); }

    private static String sha256(byte[] bytes) throws Exception {
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
