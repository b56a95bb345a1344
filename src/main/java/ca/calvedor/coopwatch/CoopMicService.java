package ca.calvedor.coopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Coop capture service.
 *
 * Runs in the foreground and streams the mic (16 kHz mono 16-bit PCM) to the
 * owner's server, one HTTP POST per second of audio, retrying while
 * monitoring is on. The provision (url, token, mic, camera) and whether
 * monitoring is on are kept in SharedPreferences, so BootReceiver can resume
 * after a reboot. Each change is reported through CoopMicPlugin.emitStatus.
 */
public class CoopMicService extends Service {

    private static final String TAG = "CoopMic";
    private static final String PREFS = "coop_mic";
    private static final String MONITORING = "monitoring";
    private static final String CHANNEL = "coop_capture";
    private static final int NOTIF_ID = 4201;
    private static final int RATE = 16000;
    private static final long RETRY_MS = 5000;

    /**
     * Written on the main thread and read on the capture thread, so every field is volatile.
     */
    private volatile String url, token, mic, lastError;
    private volatile boolean camera, running, connected;
    private volatile long bytesSent;
    private volatile Thread worker;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Monitoring was on and a provision is held. */
    static boolean shouldAutoResume(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Camera is left out: a provision without it still resumes, with the camera off.
        return p.getBoolean(MONITORING, false) && p.contains("url") && p.contains("token") && p.contains("mic");
    }

    /** Forget the saved url, token, mic and camera. */
    static void clearProvision(Context ctx) {
        // Leaves MONITORING as it is, but shouldAutoResume is false from here on because url is
        // gone.
        prefs(ctx).edit().remove("url").remove("token").remove("mic").remove("camera").apply();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch, so it does nothing.
        String action = intent != null ? intent.getAction() : null;
        SharedPreferences p = prefs(this);
        if ("stop".equals(action)) {
            stopCapture();
        } else if ("set_camera".equals(action)) {
            camera = intent.getBooleanExtra("camera", false);
            p.edit().putBoolean("camera", camera).apply();
            // While capturing, the foreground type follows the camera; otherwise nothing runs here.
            if (running) goForeground(); else stopSelf();
            emit();
        } else if ("start".equals(action)) {
            // The boot restart carries no extras: the saved provision is used instead.
            if (intent.hasExtra("url")) {
                // All four keys are written together. A putString of null removes the key, so a
                // missing token or mic reads back as "" and the start below is refused.
                p.edit().putString("url", intent.getStringExtra("url"))
                        .putString("token", intent.getStringExtra("token"))
                        .putString("mic", intent.getStringExtra("mic"))
                        .putBoolean("camera", intent.getBooleanExtra("camera", false)).apply();
            }
            url = p.getString("url", "");
            token = p.getString("token", "");
            mic = p.getString("mic", "");
            camera = p.getBoolean("camera", false);
            // An empty url, token or mic means no provision. The service stops without going
            // foreground.
            if (url.isEmpty() || token.isEmpty() || mic.isEmpty()) {
                Log.w(TAG, "start: no provision saved");
                stopSelf();
            } else if (!goForeground()) {
                BootReceiver.promptToResume(this);
                stopSelf();
            } else {
                // Set only after the foreground start succeeded, so a boot resumes only a capture
                // that actually began.
                p.edit().putBoolean(MONITORING, true).apply();
                BootReceiver.clearResumePrompt(this);
                startCapture();
            }
        }
        // After the system kills the service it is not restarted. Resuming rests on MONITORING and
        // BootReceiver.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // MONITORING is left on here, so a service killed while capturing still resumes at the
        // next boot. Only stopCapture turns it off.
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    /** Foreground with an ongoing notice; type microphone, plus camera while the camera is on. */
    private boolean goForeground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Monitoring",
                        NotificationManager.IMPORTANCE_LOW));
            }
            // FLAG_IMMUTABLE exists only from M, and newer Android rejects a PendingIntent that
            // declares neither mutability.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification n = new NotificationCompat.Builder(this, CHANNEL)
                    .setContentTitle("Coop Watch is listening")
                    .setContentText(camera ? "Microphone and camera in use" : "Microphone in use")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build();
            // Calling startForeground again with a new type switches the running service, as
            // set_camera relies on.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (camera ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
            ServiceCompat.startForeground(this, NOTIF_ID, n, type);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "foreground start refused", e);
            lastError = "foreground refused: " + e.getMessage();
            emit();
            return false;
        }
    }

    private void startCapture() {
        running = true;
        emit();
        // A capture already running takes a new provision with its next chunk.
        if (worker != null && worker.isAlive()) return;
        // captureLoop ends once worker no longer points at its own thread.
        worker = new Thread(this::captureLoop, "coop-capture");
        worker.start();
    }

    private void stopCapture() {
        running = false;
        connected = false;
        prefs(this).edit().putBoolean(MONITORING, false).apply();
        if (worker != null) worker.interrupt();
        // Clearing worker also ends a loop that the interrupt misses, at its next check of worker
        // == me.
        worker = null;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        emit();
    }

    private void captureLoop() {
        Thread me = Thread.currentThread();
        // 16000 samples × 2 bytes = 32000 bytes per POST.
        byte[] buf = new byte[RATE * 2]; // one second of 16-bit mono
        AudioRecord rec = null;
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, buf.length));
            rec.startRecording();
            while (running && worker == me) {
                int n = 0;
                // read may return fewer bytes than asked. The chunk is filled completely before it
                // is sent.
                while (n < buf.length) {
                    int r = rec.read(buf, n, buf.length - n);
                    if (r < 0) throw new IOException("mic read failed (" + r + ")");
                    n += r;
                }
                try {
                    // post reads url, token and mic at call time, so a new provision applies from
                    // this chunk on.
                    post(buf, n);
                    bytesSent += n;
                    connected = true;
                    lastError = null;
                    emit();
                } catch (IOException e) {
                    connected = false;
                    lastError = e.getMessage();
                    emit();
                    Thread.sleep(RETRY_MS);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // A mic failure ends capture for good. Only failed posts are retried.
            Log.e(TAG, "capture failed", e);
            lastError = "capture failed: " + e.getMessage();
            connected = false;
            emit();
        } finally {
            if (rec != null) try { rec.release(); } catch (Exception ignored) {}
        }
    }

    /** One chunk as one POST; a non-2xx answer is an IOException, a 401 says the token was refused. */
    private void post(byte[] pcm, int len) throws IOException {
        // A new connection for each chunk.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("X-Mic", mic);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // The body length is known ahead, so it goes out with Content-Length instead of
            // chunked.
            c.setFixedLengthStreamingMode(len);
            try (OutputStream o = c.getOutputStream()) { o.write(pcm, 0, len); }
            int code = c.getResponseCode();
            // Checked before the generic test so the message names 401, which the UI and tests
            // look for.
            if (code == 401) throw new IOException("token refused (401)");
            if (code / 100 != 2) throw new IOException("server answered " + code);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Called from both threads. It sends a snapshot of the current fields.
     */
    private void emit() {
        JSObject s = new JSObject();
        s.put("running", running);
        s.put("connected", connected);
        s.put("mic", mic);
        s.put("camera", camera);
        s.put("bytesSent", bytesSent);
        s.put("error", lastError);
        CoopMicPlugin.emitStatus(s);
    }
}
