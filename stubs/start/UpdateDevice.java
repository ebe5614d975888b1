/*
 * Stand-in for the phone's package manager (the device, not the app): Robolectric's
 * PackageManager reads no APK, so this reads target/update.apk the way Android would (its package,
 * version and minimum SDK with `aapt dump badging`, its signer from the APK's signature block),
 * tells Robolectric what getPackageArchiveInfo answers for the app's download paths, and gives the
 * installed app the certificate of the key it was built with (target/release.p12). It then
 * publishes the APK on the site stand-in.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.shadows.ShadowPackageManager;

import site.FinanceSite;

public final class UpdateDevice {
    private UpdateDevice() {}

    public static PackageInfo publish(FinanceSite site, Context app) throws Exception {
        File apk = new File("target/update.apk");
        Process dump = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(dump.getInputStream().readAllBytes());
        dump.waitFor();
        PackageInfo archive = new PackageInfo();
        archive.packageName = find(badging, "package: name='([^']+)'");
        archive.setLongVersionCode(Long.parseLong(find(badging, "versionCode='([0-9]+)'")));
        archive.versionName = find(badging, "versionName='([^']+)'");
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = Integer.parseInt(find(badging, "sdkVersion:'([0-9]+)'"));
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry block = zip.stream().filter(entry -> entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)"))
                    .findFirst().orElseThrow();
            try (InputStream input = zip.getInputStream(block)) {
                archive.signingInfo = signing(CertificateFactory.getInstance("X.509").generateCertificates(input).iterator().next().getEncoded());
            }
        }
        KeyStore release = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/release.p12")) { release.load(input, "release".toCharArray()); }
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        manager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signing(release.getCertificate("release").getEncoded());
        File download = new File(new File(app.getCacheDir(), "app-updates"), "pfk-manager-" + archive.getLongVersionCode() + ".apk");
        manager.setPackageArchiveInfo(download.getAbsolutePath(), archive);
        manager.setPackageArchiveInfo(download.getAbsolutePath() + ".download.apk", archive);
        site.publish(Files.readAllBytes(apk.toPath()), archive.packageName, archive.getLongVersionCode(), archive.versionName,
                archive.applicationInfo.minSdkVersion, Arrays.asList("بهبود پایداری ارسال اسناد"));
        return archive;
    }

    static SigningInfo signing(byte[] certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(certificate)});
        return info;
    }

    private static String find(String text, String pattern) {
        Matcher match = Pattern.compile(pattern).matcher(text);
        if (!match.find()) throw new IllegalStateException("aapt gave no " + pattern);
        return match.group(1);
    }
}
