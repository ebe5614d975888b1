/*
 * Shows the offline upload as Android notifications: one progress notice that OfflineSyncJob
 * updates while it sends (with the counts of OfflineStore.progress), and one notice of new
 * documents on the site. Both open the app when tapped; clear removes them.
 */
package com.calsaren.finance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class SyncNotices {
    private static final String CHANNEL = "offline-sync";
    private static final int PROGRESS = 1;
    private static final int DOCUMENTS = 2;

    private SyncNotices() {}

    static boolean enabled(Context c) { return c.getSystemService(NotificationManager.class).areNotificationsEnabled(); }

    /** While sending, the notice is ongoing and shows sent of total; otherwise it shows the text alone. */
    static void progress(Context c, long userId, boolean sending, String text) throws Exception {
        if (!enabled(c)) return;
        int[] counts = OfflineStore.progress(c, userId);
        Notification.Builder notice = builder(c, android.R.drawable.stat_notify_sync, "اسناد آفلاین", text)
                .setOngoing(sending).setOnlyAlertOnce(true);
        if (sending) notice.setProgress(counts[1], counts[0], false).setSubText(counts[0] + " از " + counts[1]);
        else if (counts[2] > 0) notice.setSubText(counts[2] + " سند در صف");
        c.getSystemService(NotificationManager.class).notify(PROGRESS, notice.build());
    }

    /** Returns whether the notice could be shown. */
    static boolean newDocuments(Context c, int count) {
        if (!enabled(c)) return false;
        c.getSystemService(NotificationManager.class).notify(DOCUMENTS, builder(c,
                android.R.drawable.stat_notify_more, "سند جدید", count + " سند جدید در سایت ثبت شده است.")
                .setAutoCancel(true).build());
        return true;
    }

    static void clear(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.cancel(PROGRESS);
        manager.cancel(DOCUMENTS);
    }

    private static Notification.Builder builder(Context c, int icon, String title, String text) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "همگام‌سازی اسناد", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new Notification.Builder(c, CHANNEL).setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }
}
