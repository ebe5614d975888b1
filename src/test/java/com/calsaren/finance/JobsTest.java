/*
 * End-to-end tests that play user steps on a MainActivity built by Robolectric through Phone,
 * against a FinanceSite started for each test, routed for JVM connections and closed afterwards.
 * Each step is a line such as "type label = value", "tap label", "choose", "pick", "back",
 * "unlock" or "sync". Phone returns the screen text after each step, and "toast:" lines record
 * toasts. Most tests sign in first, then walk one job from start to finish and check both the
 * shown text and the site's records.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.FinanceSite;
import start.Phone;
import start.UpdateDevice;

/** One short test a job of the app, played on MainActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private FinanceSite site;
    private Phone phone;

    @Before public void start() throws Exception {
        site = FinanceSite.start();
        site.routeJvm();
        phone = new Phone(Robolectric.buildActivity(MainActivity.class).setup().get(), site);
    }

    @After public void stop() { site.close(); }

    /** Plays the lines and returns what the screen showed after each. */
    private String play(String... lines) throws Exception {
        // The outputs are joined so an assertion can look for text shown after any of the steps.
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(phone.play(line));
        return out.toString();
    }

    private String signIn(String login, String password) throws Exception {
        return play("type نام کاربری = " + login, "type رمز عبور = " + password, "tap ورود");
    }

    @Test public void signInOnlineThenOfflineAndOut() throws Exception {
        assertTrue(play("tap ورود").contains("toast: نام کاربری و رمز را وارد کنید."));
        // Saving the login with the phone lock is ticked before signing in. The "unlock" step then
        // completes the prompt, which brings the confirmation toast.
        play("tap ذخیره ورود با قفل گوشی");
        assertTrue(signIn("admin", "admin-pass").contains("خوش آمدید، مدیر نمونه\n[مدیریت نیروها]\n[تأیید نیروها]"));
        assertTrue(play("unlock").contains("toast: ورود روی این گوشی ذخیره شد."));
        android.app.job.JobScheduler jobs = phone.activity.getSystemService(android.app.job.JobScheduler.class);
        // Signing in schedules two jobs, and signing out cancels every one of them.
        assertEquals(2, jobs.getAllPendingJobs().size());
        assertTrue(play("tap خروج").contains("ورود به حساب‌ها"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(play("tap ورود با قفل گوشی", "unlock").contains("خوش آمدید، مدیر نمونه\n"));
        // Cancelling the lock prompt leaves the lock button on screen and shows the platform's
        // cancel toast.
        assertTrue(play("tap خروج", "tap ورود با قفل گوشی", "cancel").contains("[ورود با قفل گوشی]\ntoast: Authentication canceled"));
        // With the network off, sign-in is checked against the stored account. A wrong password is
        // refused, and the right one signs in offline.
        play("network off");
        assertTrue(signIn("admin", "wrong").contains("toast: رمز حساب ذخیره‌شده درست نیست."));
        assertTrue(signIn("admin", "admin-pass").contains("خوش آمدید، مدیر نمونه (ورود آفلاین)"));
    }

    @Test public void homeOpensTheCalculatorAndComesBack() throws Exception {
        signIn("admin", "admin-pass");
        // ۱۵۰۰ × 1320 gives 1,980,000, matching CurrencyCalculator's result in AmountsTest.
        assertTrue(play("tap ماشین‌حساب ارز", "type مبلغ مبدأ = ۱۵۰۰", "type نرخ تبدیل = 1320").contains("1,980,000 IQD"));
        assertTrue(play("back").contains("[اسناد آفلاین]"));
    }

    private void approve(String request) throws Exception {
        // Opens the request, picks approve, submits the decision and goes back to the list.
        play("tap " + request, "choose تصمیم مدیر = تأیید", "tap ثبت تصمیم", "back");
    }

    @Test public void aWorkforceMissionIsOwedByItsRateLessTheApprovedPayment() throws Exception {
        signIn("admin", "admin-pass");
        // A new worker with a daily pay of 40 is sent for approval, so the approval entry shows
        // one waiting request.
        play("tap مدیریت نیروها", "tap افزودن نیرو", "type نام و نام خانوادگی = رضا", "type حقوق روزانهٔ اولیه = 40", "tap ارسال برای تأیید", "tap تأیید نیروها · 1 درخواست منتظر");
        approve("پروندهٔ نیرو · پرونده · رضا");
        play("tap رضا · W-0001 · روزمزد · فعال", "tap ثبت مأموریت جدید", "type عنوان اختیاری؛ در صورت خالی بودن شماره‌گذاری خودکار = سد", "tap ارسال برای تأیید", "back", "tap تأیید نیروها · 1 درخواست منتظر");
        approve("مأموریت · سد · رضا");
        play("tap رضا · W-0001 · روزمزد · فعال", "tap ثبت پرداخت برای این نیرو", "tap ادامهٔ ثبت پرداخت", "type مبلغ پرداخت = 15", "tap ارسال پرداخت برای تأیید", "back",
                "tap تأیید نیروها · 1 درخواست منتظر");
        approve("حقوق / پرداخت طلب · سد · رضا");
        // The approved mission at 40, less the approved payment of 15, leaves 25 dollars owed.
        assertTrue(play("tap مشاهده طلبکاری نیروها تا امروز").contains("رضا\n25 دلار"));
    }

    @Test public void aRequestRejectedInTheApprovalQueueStaysOutOfTheLedger() throws Exception {
        signIn("admin", "admin-pass");
        play("tap مدیریت نیروها", "tap افزودن نیرو", "type نام و نام خانوادگی = رضا", "type حقوق روزانهٔ اولیه = 40", "tap ارسال برای تأیید", "back", "tap تأیید نیروها",
                "tap پروندهٔ نیرو · پرونده · رضا", "choose تصمیم مدیر = رد");
        // Rejecting the only request empties the queue. The worker stays listed but is marked as
        // rejected.
        assertTrue(play("tap ثبت تصمیم").contains("درخواستی در صف تأیید نیست."));
        assertTrue(play("back", "tap مدیریت نیروها").contains("[رضا · W-0001 · روزمزد · ردشده]"));
    }

    @Test public void anEmployerEntryKeepsItsReceiptAndVoiceAndCountsInTheReport() throws Exception {
        signIn("admin", "admin-pass");
        // The first voice recording is denied permission and the second is allowed. The entry then
        // gets a project, ۲۵۰۰ as the amount, a description, a PNG receipt and a PDF document.
        play("tap حساب کارفرماها", "tap کارفرمای جدید", "type نام کارفرما = البرز", "tap ذخیره", "tap پروژه جدید", "type نام پروژه = برج", "tap ذخیره",
                "tap ثبت طلب، دریافت، پرداخت یا هزینه", "tap ضبط ویس", "deny", "tap ضبط ویس", "allow", "back",
                "tap ثبت طلب، دریافت، پرداخت یا هزینه", "choose پروژه = برج (#2)", "type مبلغ = ۲۵۰۰", "type شرح و مبنای ثبت = قرارداد",
                "tap انتخاب رسید", "pick examples/receipt.png", "tap انتخاب سند", "pick examples/document.pdf");
        assertTrue(play("tap ضبط ویس").contains("در حال ضبط ویس…"));
        play("tap پایان ضبط", "tap ثبت و ارسال");
        assertTrue(play("tap پخش ویس").contains("speaker: voice "));
        // The receipt preview renders at 320×192. The PDF preview reports one page, rendered at
        // 320×452.
        assertTrue(play("tap پیش‌نمایش رسید").contains("<picture 320×192>"));
        assertTrue(play("back", "tap پیش‌نمایش سند").contains("1 صفحه\n<picture 320×452>"));
        assertTrue(play("back", "tap گزارش این پروژه").contains("طلب: 2,500 USD"));
        play("tap ذخیره فایل PDF", "save target/report.pdf");
        // The saved report must begin with the PDF signature.
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/report.pdf"))).startsWith("%PDF"));
    }

    @Test public void offlineDocumentsAreQueuedUploadedAndRepaired() throws Exception {
        signIn("admin", "admin-pass");
        // Two documents are queued offline: an IQD entry at rate 1310 with a receipt, and a group
        // expense of 2500000. Then sync runs.
        play("tap اسناد آفلاین", "choose ارز = IQD", "type مبلغ = ۱۵۰۰۰۰۰", "type نرخ ارز سند (هر دلار) = 1310", "choose کارفرما = شرکت دریا", "type شرح = قسط",
                "tap انتخاب رسید", "pick examples/receipt.png", "tap افزودن به صف ارسال",
                "choose گروه = پروژه تهران", "choose نوع سند = هزینه", "type مبلغ = 2500000", "type شرح = مصالح",
                "tap افزودن به صف ارسال", "sync");
        // Only the first document reaches the site. The second waits in the queue, and reloading
        // the queue shows the site's refusal.
        assertEquals(1, site.documents().size());
        assertTrue(play("tap بازخوانی صف").contains("متوقف: ثبت هزینه از وجه گروه فقط برای مدیر مجاز است."));
        // Re-filing the second document as a personal expense lets the next sync send it. The
        // first stored document carries receipt.png.
        play("tap ثبت به‌عنوان هزینه شخصی", "sync");
        assertEquals(2, site.documents().size());
        assertTrue(site.documents().get(0).toString().contains("receipt.png"));
    }

    @Test public void anUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // A release is published before sign-in, so the update screen finds version 1.1.0.
        UpdateDevice.publish(site, phone.activity.getApplication());
        signIn("admin", "admin-pass");
        assertTrue(play("tap به‌روزرسانی برنامه").contains("نسخه 1.1.0"));
        String shown = play("tap دریافت و نصب");
        assertTrue(shown.contains("فایل نسخه 1.1.0 دریافت و بررسی شد."));
        // The checked file is handed to the installer as a content URI from the app's updates
        // provider.
        assertTrue(shown.contains("content://com.calsaren.finance.manager.updates/apk/"));
    }

    @Test public void theProxySettingCarriesRequestsAndTheWebViewUntilCleared() throws Exception {
        signIn("admin", "admin-pass");
        // The site now demands the proxy login u/p, and the settings point at the site's own port
        // as a SOCKS5 proxy.
        site.requireProxyLogin("u", "p");
        play("tap تنظیمات پروکسی", "type نشانی پروکسی = 127.0.0.1", "type درگاه = " + site.port(), "choose نوع پروکسی = SOCKS5",
                "type نام کاربری پروکسی = u", "type رمز پروکسی = p", "tap ذخیره و فعال‌سازی", "back");
        assertTrue(SupportLibReflectionUtil.rules[0][1].startsWith("http://127.0.0.1:"));
        play("tap حساب کارفرماها");
        // The site's latest tunnel record shows SOCKS with user u.
        assertTrue(site.tunnels().get(site.tunnels().size() - 1).contains("(socks, user u)"));
        play("back", "tap تنظیمات پروکسی", "tap حذف پروکسی");
        // Removing the proxy clears the WebView rule.
        assertNull(SupportLibReflectionUtil.rules);
    }
}
