/*
 * Runs queued offline document uploads as Android JobScheduler work. schedule registers a one-shot
 * job that can retry and a periodic job, both persisted and gated on any network. onStartJob hands
 * each run to one worker thread, and a process-wide flag lets only one sync run at a time. sync
 * reads the active identity and its queued entries from OfflineStore, uploads each entry that has
 * no error through ApiClient, optionally through a local ProxyTunnel, records confirmations or
 * blocks, then polls for notices. Per-job stop flags in jobs let onStopJob and onDestroy cancel
 * work cooperatively.
 */
package com.calsaren.finance;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durably retries queued receipt creation while Android reports a usable network. */
public final class OfflineSyncJob extends JobService {
    private static final int UPLOAD_NOW = 601;
    private static final int CHECK_PERIODIC = 602;
    /**
     * Static, so it is shared by every instance of the service in the process, not only by jobs of
     * one instance.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each running job maps to its own stop flag, and onStartJob's remove(job, stopped) depends on
     * that exact flag object.
     */
    private final ConcurrentHashMap<JobParameters, AtomicBoolean> jobs = new ConcurrentHashMap<>();

    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName service = new ComponentName(context, OfflineSyncJob.class);
        // A pending job is kept rather than scheduled again, because scheduling the same id
        // replaces the pending job. The 30-second exponential backoff applies when this job asks
        // to be rescheduled.
        boolean now = scheduler.getPendingJob(UPLOAD_NOW) != null
                || scheduler.schedule(new JobInfo.Builder(UPLOAD_NOW, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()) == JobScheduler.RESULT_SUCCESS;
        // Fifteen minutes is the shortest period JobScheduler accepts.
        boolean periodic = scheduler.getPendingJob(CHECK_PERIODIC) != null
                || scheduler.schedule(new JobInfo.Builder(CHECK_PERIODIC, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60_000L)
                .build()) == JobScheduler.RESULT_SUCCESS;
        // True if at least one of the two jobs is pending or was newly scheduled.
        return now || periodic;
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(UPLOAD_NOW);
        scheduler.cancel(CHECK_PERIODIC);
    }

    /**
     * Returning true tells the system the work continues on the worker, so jobFinished must be
     * called later unless the job is stopped first.
     */
    @Override public boolean onStartJob(JobParameters job) {
        AtomicBoolean stopped = new AtomicBoolean();
        jobs.put(job, stopped);
        worker.execute(() -> {
            boolean reschedule = false;
            if (!stopped.get()) {
                // If another run holds the flag, only the one-shot job asks to retry; the periodic
                // job simply ends and waits for its next period.
                if (!RUNNING.compareAndSet(false, true)) {
                    reschedule = job.getJobId() == UPLOAD_NOW;
                } else {
                    try {
                        reschedule = sync(job, stopped);
                    } catch (Exception ignored) {
                        Log.w("PFKSync", "Background sync deferred");
                        reschedule = true;
                    } finally {
                        // The flag is released in finally, because a failed run that kept it set
                        // would block every later sync.
                        RUNNING.set(false);
                    }
                }
            }
            // The removal fails if onStopJob or onDestroy already took the entry, and then
            // jobFinished must not be called for a job the system has already stopped.
            if (jobs.remove(job, stopped) && !stopped.get()) {
                // Only the one-shot job may ask for a retry; the periodic job recurs anyway.
                jobFinished(job, reschedule && job.getJobId() == UPLOAD_NOW);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        AtomicBoolean stopped = jobs.remove(job);
        if (stopped != null) stopped.set(true);
        // Returning true asks the system to reschedule the one-shot job with backoff.
        return job.getJobId() == UPLOAD_NOW;
    }

    @Override public void onDestroy() {
        for (AtomicBoolean stopped : jobs.values()) stopped.set(true);
        jobs.clear();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns whether the one-shot job should retry. Exceptions not caught here reach onStartJob,
     * which treats them as a retry.
     */
    private boolean sync(JobParameters job, AtomicBoolean stopped) throws Exception {
        Context app = getApplicationContext();
        JSONObject identity = OfflineStore.active(app);
        long uid = identity.optLong("uid");
        // No signed-in user means there is nothing to send and nothing to retry.
        if (uid <= 0) return false;
        JSONArray entries = OfflineStore.entries(app, uid);
        // pendingAtStart counts entries still pending at the start of the run; it only decides
        // whether a final status notice is posted.
        int pendingAtStart = 0;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("error").isEmpty()) pendingAtStart++;
        }
        // expires is compared in epoch seconds, so expires 1000 with a current time of 1000
        // already counts as expired.
        if (identity.optLong("expires") <= System.currentTimeMillis() / 1000L) {
            if (OfflineStore.revoke(app, identity) && entries.length() > 0) {
                SyncNotices.progress(app, uid, false, "برای همگام‌سازی دوباره آنلاین وارد شوید");
            }
            return false;
        }
        // A stop that arrives before any network work leaves everything queued for a retry.
        if (stopped.get()) return true;

        boolean retry = false;
        boolean blockedPermanently = false;
        ApiClient client = new ApiClient(false);
        // Binds requests to the network the job was granted.
        client.network = job.getNetwork();
        client.deviceToken = identity.getString("token");
        JSONObject proxy = new JSONObject(ProxySecrets.load(app));
        // try-with-resources closes the tunnel on every exit, including the early returns inside
        // the loop.
        try (ProxyTunnel tunnel = openTunnel(proxy, client.network)) {
            if (tunnel != null) {
                // The client talks to an HTTP proxy on loopback at the tunnel's local port.
                client.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.localPort()));
            }
            int attempts = 0;
            // At most 50 uploads per run; entries skipped because they already carry an error do
            // not count.
            for (int i = 0; i < entries.length() && attempts < 50; i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (!entry.optString("error").isEmpty()) continue;
                // If the identity changed during the run, the run stops and asks for a retry.
                if (!OfflineStore.stillActive(app, identity)) return true;
                if (stopped.get()) break;
                attempts++;
                JSONObject body = entry.getJSONObject("body");
                String requestId = body.getString("request_id");
                JSONObject receipt = entry.optJSONObject("receipt");
                ReceiptFile file = null;
                if (receipt != null) {
                    try {
                        // A receipt file that cannot be loaded blocks only that entry; the loop
                        // moves on.
                        file = ReceiptFile.load(app, uid, requestId, receipt);
                    } catch (Exception ignored) {
                        OfflineStore.blocked(app, uid, requestId, "فایل رسید در گوشی قابل خواندن نیست.");
                        blockedPermanently = true;
                        continue;
                    }
                }
                try {
                    SyncNotices.progress(app, uid, true, "در حال ارسال اسناد");
                    JSONObject remote = file == null
                            ? client.request("/android-api.php?action=create", body)
                            : client.sendWithReceipt(body, file);
                    // A response without a positive id goes to the outer IOException handler,
                    // which ends the loop and sets a retry.
                    if (remote.optLong("id") <= 0) throw new IOException("No confirmation from site");
                    OfflineStore.confirmed(app, uid, requestId);
                    // The local receipt file is deleted only after the server confirms the entry.
                    if (file != null) ReceiptFile.delete(app, uid, requestId);
                } catch (ApiClient.ApiError e) {
                    int status = e.status;
                    // Only application errors with these statuses block an entry. Any other error,
                    // including 401, is rethrown to the outer handlers.
                    if (status == 400 || status == 403 || status == 409 || status == 413 || status == 422 || status == 404) {
                        if (!e.isApplicationError) throw e;
                        OfflineStore.blocked(app, uid, requestId, e.getMessage());
                        blockedPermanently = true;
                        continue;
                    } else throw e;
                }
            }
            if (!stopped.get() && OfflineStore.stillActive(app, identity) && SyncNotices.enabled(app)) {
                checkNotices(app, client, identity, uid);
            }
        } catch (ApiClient.ApiError e) {
            // An application 401 revokes the identity and ends without a retry. A notice is posted
            // only if entries remain.
            if (e.status == 401 && e.isApplicationError) {
                if (OfflineStore.revoke(app, identity) && OfflineStore.entries(app, uid).length() > 0) {
                    SyncNotices.progress(app, uid, false, e.getMessage());
                }
                return false;
            }
            retry = true;
        } catch (IOException ignored) {
            retry = true;
        }
        // The retry decision and the status notice are skipped if the identity changed during the
        // run.
        if (OfflineStore.stillActive(app, identity)) {
            JSONArray rest = OfflineStore.entries(app, uid);
            // Entries still waiting without an error keep the job scheduled for another attempt.
            for (int i = 0; i < rest.length(); i++) if (rest.getJSONObject(i).optString("error").isEmpty()) retry = true;
            if (pendingAtStart > 0) {
                // The notice says the run is waiting, that some documents need review, or that
                // syncing is done, checked in that order.
                SyncNotices.progress(app, uid, false, retry
                        ? "در انتظار اتصال یا ادامه ارسال"
                        : blockedPermanently || rest.length() > 0 ? "بعضی اسناد نیاز به بررسی دارند" : "همگام‌سازی اسناد انجام شد");
            }
        }
        return retry;
    }

    /**
     * Fetches up to 5 pages of notices after the stored cursor, adding up their counts. An
     * IOException from here makes sync retry.
     */
    private static void checkNotices(Context app, ApiClient client, JSONObject identity, long uid) throws Exception {
        long cursor = OfflineStore.cursor(app, uid);
        int accepted = 0;
        for (int page = 0; page < 5; page++) {
            JSONObject request = new JSONObject();
            request.put("after", cursor);
            JSONObject response = client.request("/android-api.php?action=notifications", request);
            int count = response.getInt("count");
            long next = response.getLong("cursor");
            // Each page must report 0 to 100 notices, and its cursor must never move back and must
            // advance when count is above 0. For example, cursor 10, count 3 and next 10 fail the
            // check.
            if (count < 0 || count > 100 || next < cursor || (count > 0 && next == cursor)) throw new IOException("Invalid notice cursor");
            accepted += count;
            cursor = next;
            if (!response.optBoolean("more")) break;
        }
        // The cursor is saved only if a notice was shown, so unshown notices are fetched again
        // next time. When accepted is 0, a larger returned cursor is not saved either.
        if (accepted > 0 && OfflineStore.stillActive(app, identity) && SyncNotices.newDocuments(app, accepted)) {
            OfflineStore.advance(app, uid, cursor);
        }
    }

    private static ProxyTunnel openTunnel(JSONObject p, Network network) throws Exception {
        // Returns null when the proxy is disabled, and the client then connects without a proxy.
        if (!p.optBoolean("enabled")) return null;
        ProxyTunnel.Upstream upstream = null;
        if (network != null) {
            // Routes the tunnel's upstream connection through the job's network, using its DNS and
            // a 20-second connect timeout. The socket is closed if the connect fails.
            upstream = (host, port) -> {
                Socket socket = network.getSocketFactory().createSocket();
                try {
                    socket.connect(new InetSocketAddress(network.getByName(host), port), 20_000);
                    return socket;
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
            };
        }
        return new ProxyTunnel(p.getString("host"), p.getInt("port"), p.getBoolean("socks"),
                p.optString("user"), p.optString("password"), upstream);
    }
}
