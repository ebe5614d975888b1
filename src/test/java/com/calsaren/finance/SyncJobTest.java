/*
 * Drives OfflineSyncJob through its branches after a setup in which a Phone script signs in as
 * admin and queues one offline document with an amount, an employer and a receipt image. run
 * starts the job directly and polls its shadow until the job reports finished. The tests then read
 * the reschedule flag, the first queued entry of user 1, the stored cursor and grant, and the
 * documents the site received. The queue and grant live in OfflineStore under the application, so
 * a second run sees what the first one left.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import site.FinanceSite;
import start.Phone;

/** OfflineSyncJob's branches: no network, an unreadable receipt, notices of others and an expired grant. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private FinanceSite site;
    private Application app;

    @Before public void signIn() throws Exception {
        site = FinanceSite.start();
        site.routeJvm();
        Phone phone = new Phone(Robolectric.buildActivity(MainActivity.class).setup().get(), site);
        app = phone.activity.getApplication();
        for (String line : new String[]{"type نام کاربری = admin", "type رمز عبور = admin-pass", "tap ورود", "tap اسناد آفلاین",
                "choose کارفرما = شرکت دریا", "type مبلغ = 1500", "tap انتخاب رسید", "pick examples/receipt.png", "tap افزودن به صف ارسال"})
            phone.play(line);
    }

    @After public void stop() { site.close(); }

    /** Runs the one-shot upload job to its end; returns its shadow. */
    private ShadowJobService run() throws Exception {
        OfflineSyncJob job = Robolectric.buildService(OfflineSyncJob.class).create().get();
        // Hand-built parameters with job id 601; the remaining arguments are null, empty or false.
        job.onStartJob(new JobParameters(null, null, 601, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        // The job finishes asynchronously, so this waits up to 1000 rounds of 20 ms (about 20
        // seconds).
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job);
    }

    /**
     * First queued entry of user 1, the admin the setup signed in as.
     */
    private JSONObject entry() throws Exception { return OfflineStore.entries(app, 1).getJSONObject(0); }

    @Test public void noNetworkRetriesAndAnAlteredReceiptIsBlocked() throws Exception {
        // Pointing the HTTPS proxy at port 1 makes the upload fail for lack of a network: the job
        // asks for a reschedule and sets no error on the entry. routeJvm then restores the route.
        System.setProperty("https.proxyPort", "1");
        assertTrue(run().getIsRescheduleNeeded());
        assertEquals("", entry().optString("error"));
        site.routeJvm();
        File[] receipts = new File(app.getFilesDir(), "offline-receipts/1").listFiles();
        // Overwriting the stored receipt with three bytes makes it unreadable, so the job blocks
        // the entry with an error instead of retrying, and the site receives nothing.
        Files.write(receipts[0].toPath(), new byte[]{1, 2, 3});
        assertFalse(run().getIsRescheduleNeeded());
        assertEquals("فایل رسید در گوشی قابل خواندن نیست.", entry().optString("error"));
        assertTrue(site.documents().isEmpty());
    }

    @Test public void othersDocumentsAreNoticedOnce() throws Exception {
        // User 2 submits a document directly, so the admin's run should raise a notice of one new
        // document.
        site.submitAs(2, MainActivity.obj("request_id", "m-1", "kind", "income", "data", MainActivity.obj("group_id", 1,
                "amount", "20", "currency", "USD", "external_party_name", "شرکت دریا")));
        run();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> "1 سند جدید در سایت ثبت شده است.".equals(String.valueOf(n.extras.get("android.text")))));
        // The first run moves the cursor past that document. A second run must leave the cursor
        // unchanged, and the site then holds two documents: user 2's and the admin's queued one.
        long cursor = OfflineStore.cursor(app, 1);
        assertTrue(cursor > 0);
        notices.cancelAll();
        run();
        assertEquals(cursor, OfflineStore.cursor(app, 1));
        assertEquals(2, site.documents().size());
    }

    @Test public void anExpiredGrantRevokesTheOfflineIdentityWithoutSending() throws Exception {
        long expires = System.currentTimeMillis() / 1000L + 1;
        // Re-enrolls user 1 with no groups and a grant expiring one second ahead, then waits until
        // the clock reaches the expiry.
        OfflineStore.enroll(app, "admin", "admin-pass", MainActivity.obj("me", MainActivity.obj("id", 1, "role", "admin"),
                "groups", new org.json.JSONArray()), MainActivity.obj("token", "t", "expires", expires));
        while (System.currentTimeMillis() / 1000L < expires) Thread.sleep(50);
        // On the expired grant the job does not reschedule, active becomes empty and nothing
        // reaches the site.
        assertFalse(run().getIsRescheduleNeeded());
        assertEquals(0, OfflineStore.active(app).length());
        assertTrue(site.documents().isEmpty());
    }
}
