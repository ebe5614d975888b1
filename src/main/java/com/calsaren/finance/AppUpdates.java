/*
 * Fetches a JSON release manifest, downloads the APK it describes into the app's cache, and checks
 * the file before handing it back as a Download. check() reads a manifest capped at 64 KiB and
 * builds a Release from one entry under "apps". download() consumes that Release and reuses a
 * cached APK if verify() still accepts it. Otherwise it streams a new file while hashing it and
 * enforcing size and time limits, then verifies it. The volatile cancelled flag and activeDownload
 * connection are shared with cancel(), which may run on another thread. prepareDownload() must be
 * called to clear the flag before a later download can succeed.
 */
package com.calsaren.finance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdates {
    public static final String MANIFEST = "https://updates.example/updates/manifest.json";
    private final Context context;
    private final ApiClient api;
    /**
     * The connection download() is currently reading, or null when none is in flight. It is
     * volatile so that cancel() on another thread can see it and disconnect it.
     */
    private volatile HttpURLConnection activeDownload;
    /**
     * cancel() sets this flag and only prepareDownload() clears it. Until then, every download()
     * call fails at its next check.
     */
    private volatile boolean cancelled;

    public AppUpdates(Context context, ApiClient api) {
        // The application context is kept so this object never holds on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.api = api;
    }

    public void prepareDownload() { cancelled = false; }

    /**
     * Maps any status other than 200 to an IOException. A 404 gets its own message. Any
     * JSONException, including a missing key or a bad entry in the Release constructor, is
     * rethrown as an IOException.
     */
    public Release check() throws Exception {
        HttpURLConnection connection = api.openPublic(MANIFEST);
        try {
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == 404) throw new IOException("بخش به‌روزرسانی هنوز روی سایت منتشر نشده است.");
            if (status != 200) throw new IOException("بررسی نسخه از سایت انجام نشد؛ وضعیت اتصال و انتشار را بررسی کنید.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each chunk is written. For example, with 63 KiB
                    // (64,512 bytes) already held, a 4096-byte read makes 68,608, which is above
                    // 65,536, so it fails without storing that chunk.
                    if (bytes.size() + read > 64 * 1024) throw new IOException("اطلاعات نسخه بیش از حد بزرگ است.");
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Only schema version 1 is accepted. A missing key throws a JSONException, which the
            // catch below converts.
            if (json.getInt("schema_version") != 1) throw new IOException("قالب فهرست نسخه‌ها پشتیبانی نمی‌شود.");
            return new Release(json.getJSONObject("apps")
                    .getJSONObject(UpdatePolicy.variant(true)), true);
        } catch (JSONException error) {
            throw new IOException("فهرست نسخه‌های سایت معتبر نیست.", error);
        } finally { connection.disconnect(); }
    }

    /**
     * Rejects the release before any disk or network work if it fails UpdatePolicy.newer against
     * the installed code, needs a higher SDK than the device, or was already cancelled.
     */
    public Download download(Release release, Progress progress) throws Exception {
        if (!UpdatePolicy.newer(installedCode(), release.versionCode))
            throw new IOException("این نسخه از برنامه نصب‌شده جدیدتر نیست.");
        if (release.minSdk > Build.VERSION.SDK_INT)
            throw new IOException("نسخه جدید به اندروید جدیدتری نیاز دارد.");
        if (cancelled) throw new IOException("دریافت به‌روزرسانی لغو شد.");
        File directory = new File(context.getCacheDir(), "app-updates");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("فضای دانلود به‌روزرسانی آماده نیست.");
        // The name depends only on the variant and version code. A repeat call for the same
        // release therefore finds the earlier file here.
        File file = new File(directory, "pfk-" + UpdatePolicy.variant(true) + "-" + release.versionCode + ".apk");
        // Data is written under a separate name, so an interrupted transfer never appears under
        // the final name.
        File partial = new File(directory, file.getName() + ".download.apk");
        // Reuse an earlier download if it still passes verification.
        if (file.isFile()) {
            // If a cached file fails any check, it is deleted and the code falls through to a
            // fresh download.
            boolean valid; try { verify(file, release); valid = true; }
            catch (Exception error) { file.delete(); valid = false; }
            if (valid) {
                if (cancelled) throw new IOException("دریافت به‌روزرسانی لغو شد.");
                return new Download(file, release);
            }
        }
        HttpURLConnection connection = api.openPublic(release.url);
        // The started time drives the overall time limit. complete tells the finally block whether
        // to keep the partial file.
        activeDownload = connection; boolean complete = false; long started = System.nanoTime();
        try {
            if (cancelled) throw new IOException("دریافت به‌روزرسانی لغو شد.");
            if (connection.getResponseCode() != 200) throw new IOException("فایل نسخه جدید از سایت دریافت نشد.");
            // getContentLengthLong returns -1 when the length is unknown, so only a positive value
            // is compared.
            long declared = connection.getContentLengthLong();
            if (declared > 0 && declared != release.bytes)
                throw new IOException("حجم اعلام‌شده فایل با نسخه منتشرشده یکسان نیست.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0, lastProgress = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32768]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled) throw new IOException("دریافت به‌روزرسانی لغو شد.");
                    // 600,000,000,000 ns is 600 seconds, counted since the connection was opened.
                    // The limit is checked only when a chunk arrives, so a single blocked read is
                    // not interrupted by it.
                    if (System.nanoTime() - started > 600_000_000_000L)
                        throw new IOException("دانلود طول کشید؛ دوباره تلاش کنید.");
                    total += read;
                    // The running total may not exceed the manifest size or a hard cap of 100 MiB
                    // (104,857,600 bytes), whichever trips first.
                    if (total > release.bytes || total > 100L * 1024 * 1024)
                        throw new IOException("حجم فایل دانلودشده معتبر نیست.");
                    output.write(buffer, 0, read); digest.update(buffer, 0, read);
                    long now = System.nanoTime();
                    // Progress callbacks are limited to one every 250 ms so the listener is not
                    // flooded.
                    if (now - lastProgress > 250_000_000L) {
                        progress.update(total, release.bytes); lastProgress = now;
                    }
                }
            }
            if (cancelled) throw new IOException("دریافت به‌روزرسانی لغو شد.");
            // The file must match both the exact byte count and the SHA-256 from the manifest. A
            // short read that ended early fails here.
            if (total != release.bytes || !UpdatePolicy.digestMatches(
                    release.sha256, digest.digest()))
                throw new IOException("فایل کامل و معتبر دریافت نشد؛ دوباره دانلود کنید.");
            // The package checks run on the partial file before the rename. The final name
            // therefore only ever holds a file that passed every check.
            verifyPackage(partial, release);
            // The old file is removed first because File.renameTo's behaviour with an existing
            // target is platform-dependent.
            if (file.exists() && !file.delete())
                throw new IOException("فایل قبلی پاک نشد.");
            if (!partial.renameTo(file)) throw new IOException("ذخیره نسخه جدید انجام نشد.");
            // This last update always reports the full total, even if the throttle skipped the
            // previous one.
            complete = true; progress.update(total, release.bytes); return new Download(file, release);
        } finally {
            // Runs on every exit, including cancel and timeout. It releases the connection, clears
            // the shared reference, and removes any unfinished partial file.
            connection.disconnect(); activeDownload = null; if (!complete) partial.delete();
        }
    }

    /**
     * Disconnecting makes a read blocked on another thread fail, so the download loop exits
     * without waiting for the next chunk.
     */
    public void cancel() { cancelled = true; HttpURLConnection connection = activeDownload; if (connection != null) connection.disconnect(); }

    public long installedCode() throws Exception {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    }

    /**
     * Returns a fixed fallback label on any lookup failure instead of throwing.
     */
    public String installedName() {
        try { return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName; }
        catch (Exception e) { return "نامشخص"; }
    }

    /**
     * Runs the checks from cheapest to costliest: file existence and length, then a full SHA-256
     * pass, then the package and signature checks.
     */
    public void verify(File file, Release release) throws Exception {
        if (!file.isFile() || file.length() != release.bytes)
            throw new IOException("فایل به‌روزرسانی ناقص است.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!UpdatePolicy.digestMatches(release.sha256, digest.digest())) throw new IOException("کنترل صحت فایل به‌روزرسانی ناموفق بود.");
        verifyPackage(file, release);
    }

    /**
     * The archive must have this app's package name and the release's application id, version code
     * and version name. It must also pass UpdatePolicy.newer against the installed code and have a
     * minSdkVersion the device meets. Only then are the signer sets compared.
     */
    private void verifyPackage(File file, Release release) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        boolean metadata = archive != null && context.getPackageName().equals(
                archive.packageName) && release.applicationId.equals(archive.packageName)
                && archive.getLongVersionCode() == release.versionCode
                && release.versionName.equals(archive.versionName)
                && UpdatePolicy.newer(current.getLongVersionCode(),
                        archive.getLongVersionCode())
                && archive.applicationInfo != null
                && archive.applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT;
        if (!metadata) throw new IOException("فایل دانلودشده با این برنامه یا این نسخه اندروید سازگار نیست.");
        if (archive.signingInfo == null || current.signingInfo == null
                || !signers(archive.signingInfo).equals(signers(current.signingInfo)))
            throw new IOException("امضای نسخه جدید با برنامه نصب‌شده یکسان نیست؛ نصب متوقف شد.");
    }

    /**
     * Builds a set of SHA-256 hex digests, one per signer certificate. Set equality ignores order
     * and collapses duplicates. An empty set throws rather than letting two empty sets compare
     * equal.
     */
    private Set<String> signers(SigningInfo info) throws Exception {
        Set<String> values = new HashSet<>();
        for (Signature signature : info.getApkContentsSigners()) {
            values.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        if (values.isEmpty()) throw new IOException("امضای برنامه در دسترس نیست.");
        return values;
    }

    /**
     * Called on the download thread with the bytes received so far and the expected total.
     */
    public interface Progress { void update(long done, long total); }

    public static final class Release {
        public final String applicationId; public final long versionCode;
        public final String versionName; public final int minSdk;
        public final long bytes; public final String sha256;
        public final String url; public final String notes;
        /**
         * Each required key throws a JSONException when missing. The production flag is passed
         * unchanged to UpdatePolicy.validate.
         */
        Release(JSONObject json, boolean production) throws Exception {
            applicationId = json.getString("application_id");
            versionCode = json.getLong("version_code");
            versionName = json.getString("version_name");
            minSdk = json.getInt("min_sdk");
            bytes = json.getLong("size_bytes");
            sha256 = json.getString("sha256");
            url = json.getString("apk_url");
            UpdatePolicy.validate(applicationId, versionCode, versionName,
                    minSdk, bytes, sha256, url, production);
            StringBuilder text = new StringBuilder();
            JSONArray list = json.optJSONArray("notes");
            // Only the first 8 notes are read: with 10 entries, entries 8 and 9 are ignored. A
            // missing array yields an empty string.
            for (int i = 0; list != null && i < Math.min(8, list.length()); i++) {
                String line = list.getString(i);
                // Any single note over 800 characters rejects the whole release, not just that
                // line.
                if (line.length() > 800) throw new IOException("توضیح نسخه بیش از حد طولانی است.");
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
            notes = text.toString();
        }
    }

    /**
     * close() deletes the APK, so using try-with-resources removes the file that download() would
     * otherwise reuse later.
     */
    public static final class Download implements AutoCloseable {
        public final File file; public final Release release;
        Download(File file, Release release) { this.file = file; this.release = release; }
        @Override public void close() { file.delete(); }
    }
}
