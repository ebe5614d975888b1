/*
 * Holds static checks for published update metadata and downloaded files, chosen by the manager or
 * partner variant. validate throws one IllegalArgumentException when any rule fails: package name,
 * version code, version name, minimum SDK, size, hex SHA-256 or download URL. apkUrl also requires
 * Rules.trusted to accept the whole URL. digestMatches compares the published hex digest with the
 * hex form of the computed bytes.
 */
package com.calsaren.finance;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/* Validation rules for in-app update metadata and downloads. */
public final class UpdatePolicy {
    /**
     * 100 MiB, which is 104,857,600 bytes, is the largest size validate accepts.
     */
    public static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private UpdatePolicy() {
    }

    public static String variant(boolean manager) {
        return manager ? "manager" : "partner";
    }

    public static String packageName(boolean manager) {
        return "com.calsaren.finance." + variant(manager);
    }

    /**
     * A URI parse error gives false. A matching path is /updates/PFK-manager-1.4.2.apk or
     * /updates/PFK-partner-2.0.0-beta.1.apk, with no query or fragment.
     */
    public static boolean apkUrl(String value, boolean manager) {
        try {
            URI uri = new URI(value);
            return Rules.trusted(value) && uri.getRawQuery() == null &&
                    uri.getRawFragment() == null &&
                    uri.getRawPath().matches("/updates/PFK-" + variant(manager) +
                            "-[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void validate(String packageName, long code, String name, int sdk,
                                long size, String sha256, String url, boolean manager) {
        // The accepted ranges are: version code 1 to 2,100,000,000, name up to 80 characters in
        // the form major.minor.patch with an optional suffix, and SDK 30 to 1000.
        if (!packageName(manager).equals(packageName) || code < 1 || code > 2_100_000_000L
                || name == null || name.length() > 80
                || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?")
                || sdk < 30 || sdk > 1_000 || size < 1
                || size > MAX_APK_BYTES || sha256 == null
                || !sha256.matches("[0-9A-Fa-f]{64}") || !apkUrl(url, manager)) {
            throw new IllegalArgumentException("اطلاعات نسخه منتشرشده معتبر نیست؛ انتشار سایت را بررسی کنید.");
        }
    }

    public static boolean newer(long current, long candidate) {
        // The comparison is strict, so an equal version code is not an update.
        return candidate > current;
    }

    public static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff turns the signed byte -1 into 255, so it prints "ff" instead of a
        // negative number.
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    /* Constant-time comparison of a hex SHA-256 against raw digest bytes. */
    public static boolean digestMatches(String expected, byte[] actual) {
        // The expected value is lowercased to match hex(), which lets uppercase digests that pass
        // validate still compare equal. Strings of different length compare false.
        return expected != null && MessageDigest.isEqual(
                expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
                hex(actual).getBytes(StandardCharsets.US_ASCII));
    }
}
