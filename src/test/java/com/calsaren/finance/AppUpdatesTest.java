/*
 * Drives AppUpdates against a FinanceSite started for each test and routed for JVM connections,
 * using the Robolectric application and a fresh ApiClient. The calls run in order: check finds the
 * published release, download fetches its file, and verify checks that file against the release
 * and the installed package's signer. To make verify fail, the tests swap the package manager's
 * signing info or flip a byte of the downloaded file.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.FinanceSite;
import start.UpdateDevice;

/** AppUpdates' refusals: nothing published, a cancelled download, an altered file and another signer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private FinanceSite site;
    private Application app;
    private AppUpdates updates;

    /**
     * A new site and a new AppUpdates are made for every test, and stop closes the site
     * afterwards.
     */
    @Before public void start() throws Exception {
        site = FinanceSite.start();
        site.routeJvm();
        app = RuntimeEnvironment.getApplication();
        updates = new AppUpdates(app, new ApiClient());
    }

    @After public void stop() { site.close(); }

    private static String message(AppUpdates.Release release, File file, AppUpdates updates) {
        // Fails the test if verify returns normally; otherwise it gives back the message of the
        // IOException.
        return assertThrows(IOException.class, () -> updates.verify(file, release)).getMessage();
    }

    @Test public void nothingPublishedAndACancelledDownloadAreRefused() throws Exception {
        // Until UpdateDevice.publish runs, the site has no release, so check throws.
        assertEquals("بخش به‌روزرسانی هنوز روی سایت منتشر نشده است.",
                assertThrows(IOException.class, updates::check).getMessage());
        UpdateDevice.publish(site, app);
        AppUpdates.Release release = updates.check();
        // After cancel, download refuses at once. prepareDownload then resets that state, so the
        // next download succeeds and is closed.
        updates.cancel();
        assertEquals("دریافت به‌روزرسانی لغو شد.",
                assertThrows(IOException.class, () -> updates.download(release, (done, total) -> { })).getMessage());
        updates.prepareDownload();
        updates.download(release, (done, total) -> { }).close();
    }

    @Test public void anAlteredFileOrAnotherSignerIsNotInstalled() throws Exception {
        UpdateDevice.publish(site, app);
        AppUpdates.Release release = updates.check();
        File file = updates.download(release, (done, total) -> { }).file;
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        SigningInfo own = installed.signingInfo;
        // The installed package is given a single made-up signature, so verify must refuse the
        // signer. Restoring the real info then lets verify pass, which shows the file was intact
        // before the change below.
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        assertEquals("امضای نسخه جدید با برنامه نصب‌شده یکسان نیست؛ نصب متوقف شد.", message(release, file, updates));
        installed.signingInfo = own;
        updates.verify(file, release);
        // Byte 100 has its lowest bit flipped in place. The size stays the same, so only the
        // content check can catch it.
        try (RandomAccessFile altered = new RandomAccessFile(file, "rw")) {
            altered.seek(100);
            int value = altered.read();
            altered.seek(100);
            altered.write(value ^ 1);
        }
        assertEquals("کنترل صحت فایل به‌روزرسانی ناموفق بود.", message(release, file, updates));
    }
}
