/*
 * The phone's side of the start (host, not part of the app): plays one action line on
 * MainActivity under Robolectric the way a person and Android would, waits until the app is idle,
 * and returns the screen's visible text with any new toast, notice or started intent. The start
 * (Play) and the tests drive the app through it. Actions:
 *   tap TEXT                 tap the button, option or dialog button with that text
 *   type LABEL = TEXT        type into the field with that label (or hint)
 *   choose LABEL = ITEM      choose a spinner item
 *   pick PATH | save PATH    answer the file picker / the create-document request with a file
 *   unlock                   pass the phone's lock prompt
 *   cancel                   dismiss the lock prompt, or else cancel the pending picker or
 *                            create-document request
 *   allow | deny             answer the pending permission request
 *   back                     the back key (closes a dialog first)
 *   network off | network on the phone loses or regains its network (the site keeps its data)
 *   sync                     Android runs the scheduled OfflineSyncJob
 *   wait MS                  let time pass
 * {site-port} in a line stands for the site stand-in's proxy port.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsaren.finance.MainActivity;
import com.calsaren.finance.OfflineSyncJob;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.FinanceSite;

public final class Phone {
    public final MainActivity activity;
    private final FinanceSite site;
    private int toasts;
    private final java.util.Set<String> notices = new java.util.HashSet<>();
    private OfflineSyncJob job;
    private String played;

    public Phone(MainActivity activity, FinanceSite site) throws Exception {
        this.activity = activity;
        this.site = site;
        device.PhoneKeyStore.install();
        // The phone's speaker: a clip handed to MediaPlayer is read and shown as what plays. The
        // stream is left open: the descriptor is the app's, and the app closes it.
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                return played = "speaker: " + new String(new java.io.FileInputStream(descriptor).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException exception) {
                throw new IllegalStateException(exception);
            }
        });
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        settle();
    }

    /** Plays one action line and waits until the app is idle again; returns the screen after it. */
    public String play(String line) throws Exception {
        act(site == null ? line : line.replace("{site-port}", Integer.toString(site.port())));
        settle();
        return show();
    }

    void act(String line) throws Exception {
        String verb = line.split(" ", 2)[0], rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        String[] pair = rest.split(" = ", 2);
        ShadowActivity shadow = shadowOf(activity);
        switch (verb) {
            case "tap": {
                View view = find(rest, View.class);
                if (view instanceof CompoundButton) ((CompoundButton) view).setChecked(true); else view.performClick();
                break;
            }
            case "type": ((EditText) field(pair[0], EditText.class)).setText(pair.length > 1 ? pair[1] : ""); break;
            case "choose": {
                Spinner spinner = (Spinner) field(pair[0], Spinner.class);
                for (int i = 0; i < spinner.getCount(); i++) if (pair[1].equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
                break;
            }
            case "unlock": device.ShadowPhoneLock.pass(); break;
            case "cancel":
                if (device.ShadowPhoneLock.pending()) { device.ShadowPhoneLock.dismiss(); break; }
                // falls through: no prompt is open, so the picker or create-document request is cancelled
            case "pick": case "save": {
                Intent request = shadow.getNextStartedActivityForResult().intent;
                boolean answer = !"cancel".equals(verb);
                shadow.receiveResult(request, answer ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        answer ? new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())) : null);
                break;
            }
            case "allow": case "deny": {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if ("allow".equals(verb)) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, "allow".equals(verb) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Android answers through the activity's own dispatch, which ends the pending request.
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) dialog.dismiss(); else activity.onBackPressed();
                break;
            }
            case "network":
                if ("off".equals(rest)) System.setProperty("https.proxyPort", "1"); else site.routeJvm();
                break;
            case "sync": sync(); break;
            case "wait": Thread.sleep(Long.parseLong(rest)); break;
            default: throw new IllegalArgumentException("Unknown action: " + line);
        }
    }

    /** Idles the main looper until the activity's worker and the sync job have nothing running. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        Field field = MainActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        ThreadPoolExecutor worker = (ThreadPoolExecutor) field.get(activity);
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = worker.getActiveCount() == 0 && (job == null || shadowOf(job).getIsJobFinished()) ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Android starts the one-shot upload job that the app scheduled, as it would with a network. */
    private void sync() {
        if (activity.getSystemService(JobScheduler.class).getPendingJob(601) == null) {
            System.out.println("(no upload job is scheduled)");
            return;
        }
        job = Robolectric.buildService(OfflineSyncJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, 601, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private List<View> visible() {
        List<View> views = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) walk(dialog.getWindow().getDecorView(), views);
        else walk(activity.findViewById(android.R.id.content), views);
        return views;
    }

    private static void walk(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out);
    }

    private View find(String text, Class<? extends View> type) {
        for (View view : visible())
            if (type.isInstance(view) && view instanceof TextView && !(view instanceof EditText)
                    && text.equals(((TextView) view).getText().toString()) && view.isEnabled()) return view;
        throw new IllegalArgumentException("Nothing to tap named: " + text);
    }

    /** A field whose label (the first text of its box) or hint is the given text. */
    private View field(String label, Class<? extends View> type) {
        for (View view : visible()) {
            if (!type.isInstance(view)) continue;
            ViewGroup box = (ViewGroup) view.getParent();
            View first = box.getChildAt(0);
            if (first != view && first instanceof TextView && label.equals(((TextView) first).getText().toString())) return view;
            if (view instanceof TextView && label.equals(String.valueOf(((TextView) view).getHint()))) return view;
        }
        throw new IllegalArgumentException("No field labelled: " + label);
    }

    public String show() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) out.append("[dialog] ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
        for (View view : visible()) {
            String line = null;
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                line = "  «" + edit.getText() + "»" + (edit.getError() == null ? "" : "  ! " + edit.getError());
            } else if (view instanceof CompoundButton) line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText();
            else if (view instanceof Button) line = "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)");
            else if (view instanceof TextView) line = ((TextView) view).getText().toString();
            else if (view instanceof Spinner) line = "  {" + ((Spinner) view).getSelectedItem() + "}";
            else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) line = "<picture " + view.getContentDescription() + ">";
            if (line != null && !line.trim().isEmpty()) out.append(line).append('\n');
        }
        for (Intent sent; (sent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("intent: ").append(sent.getAction()).append(' ').append(sent.getData()).append(' ').append(sent.getType());
            if ("content".equals(sent.getScheme())) try (android.database.Cursor row = activity.getContentResolver().query(sent.getData(), null, null, null, null)) {
                if (row != null && row.moveToFirst()) out.append(" (served: ").append(row.getString(0)).append(", ").append(row.getLong(1)).append(" bytes)");
            }
            out.append('\n');
        }
        for (android.app.Notification notice : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            String text = "notice: " + notice.extras.get(android.app.Notification.EXTRA_TITLE) + " | " + notice.extras.get(android.app.Notification.EXTRA_TEXT)
                    + (notice.extras.get(android.app.Notification.EXTRA_SUB_TEXT) == null ? "" : " | " + notice.extras.get(android.app.Notification.EXTRA_SUB_TEXT));
            if (notices.add(text)) out.append(text).append('\n');
        }
        if (played != null) out.append(played).append('\n');
        played = null;
        if (ShadowToast.shownToastCount() > toasts) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        return out.toString();
    }
}
