package ca.calvedor.coopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Restarts coop capture after a reboot or app update, but only if
 * CoopMicService says monitoring should auto-resume.
 *
 * The start is attempted defensively and, when the OS refuses it, a
 * "tap to resume" notification is posted instead of crashing.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "CoopBoot";
    private static final String CHANNEL = "coop_resume";
    private static final int NOTIF_ID = 4202;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // LOCKED_BOOT_COMPLETED is matched as a literal string; every other action, and a null
        // intent, returns without doing anything.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        // Resumes only if monitoring was on before shutdown, so a reboot never starts capture the
        // operator had turned off.
        if (!CoopMicService.shouldAutoResume(ctx)) {
            Log.i(TAG, "boot: not monitoring before shutdown, nothing to resume");
            return;
        }
        // Try starting the service directly; fall back to a prompt if the OS refuses.
        try {
            // The "start" action carries no url, token or mic extras here, so the service has to
            // fall back on whatever it already holds.
            Intent i = new Intent(ctx, CoopMicService.class).setAction("start");
            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
            Log.i(TAG, "boot: monitoring restarted");
        } catch (Throwable t) {
            Log.w(TAG, "boot: cannot start capture from the background ("
                    + t.getClass().getSimpleName() + ")", t);
            promptToResume(ctx);
        }
    }

    /** Ask the operator to resume by tapping a notification that opens the app.
     *  Posted at high importance so it shows as a heads-up. */
    static void promptToResume(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created only once; after that its importance is fixed by the user and
            // can't be raised from code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Monitoring stopped",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Shown when the coop is no longer being monitored.");
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents targeting API 31+; FLAG_UPDATE_CURRENT
            // reuses request code 1 rather than stacking copies.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, open, piFlags);

            Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setContentTitle("Coop Watch is not monitoring")
                    .setContentText("Tap to resume listening at the coop.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            "The phone restarted and Android will not let monitoring resume on its own. Tap here to start listening again."))
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setOngoing(true) // can't be swiped away until the operator deals with it
                    .setContentIntent(pi)
                    .build();
            // A fixed NOTIF_ID means repeated prompts replace each other, and clearResumePrompt
            // can cancel the prompt by the same id.
            nm.notify(NOTIF_ID, n);
            Log.i(TAG, "posted resume prompt");
        } catch (Exception e) {
            Log.e(TAG, "promptToResume failed", e);
        }
    }

    /** Clear the "tap to resume" notice once monitoring is running again. */
    static void clearResumePrompt(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception ignored) {}
    }
}
