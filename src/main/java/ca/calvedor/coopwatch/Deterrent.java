package ca.calvedor.coopwatch;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coop deterrent.
 *
 * Plays the owner's own alarm sound on the alarm audio stream and blinks
 * the camera torch as a strobe.
 *
 * The sound file is stored privately in the app's files dir as
 * "alarm_sound.<ext>" (set/cleared via the CoopMic plugin, which
 * receives the bytes base64 over the Capacitor bridge).
 */
final class Deterrent {

    private static final String TAG = "CoopDeterrent";
    private static final String SOUND_STEM = "alarm_sound";

    private Deterrent() {}

    static File soundFile(Context ctx) {
        // Matches any extension, so at most one "alarm_sound.*" file should exist; saveSound and
        // startRecording clear old ones first to keep that true.
        File[] fs = ctx.getFilesDir().listFiles((d, n) -> n.startsWith(SOUND_STEM + "."));
        return (fs == null || fs.length == 0) ? null : fs[0];
    }

    static boolean hasSound(Context ctx) { return soundFile(ctx) != null; }

    /** File size, 0 when no sound is set (status readout). */
    static long soundBytes(Context ctx) {
        File f = soundFile(ctx);
        return f != null ? f.length() : 0;
    }

    static void clearSound(Context ctx) {
        File[] fs = ctx.getFilesDir().listFiles((d, n) -> n.startsWith(SOUND_STEM + "."));
        if (fs != null) for (File f : fs) try { f.delete(); } catch (Exception ignored) {}
    }

    static File saveSound(Context ctx, byte[] data, String ext) throws Exception {
        clearSound(ctx);
        // Only letters and digits are kept, so "../m p3" becomes "mp3" and the file can't leave
        // the files dir; empty input becomes "dat".
        String safe = (ext == null || ext.isEmpty()) ? "dat" : ext.replaceAll("[^a-zA-Z0-9]", "");
        if (safe.isEmpty()) safe = "dat";
        File out = new File(ctx.getFilesDir(), SOUND_STEM + "." + safe);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); }
        return out;
    }

    // --- record the alarm sound from the device mic ---------------------------
    private static MediaRecorder recorder;

    /**
     * Synchronized with stopRecording because both share the static recorder field.
     */
    static synchronized void startRecording(Context ctx) throws Exception {
        // Any take still running is stopped and the old sound deleted before a new .m4a is
        // written.
        stopRecordingQuietly();
        clearSound(ctx);
        File out = new File(ctx.getFilesDir(), SOUND_STEM + ".m4a");
        // The Context constructor exists from API 31; the no-argument one is deprecated there.
        MediaRecorder r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(ctx) : new MediaRecorder();
        // A busy mic or a revoked permission throws here; the recorder is released so it holds
        // nothing.
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 44.1 kHz AAC at 96 kbps is roughly 12 KB per second of recording.
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(96000);
            r.setOutputFile(out.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            throw e;
        }
        recorder = r;
    }

    /** Stop recording; returns true when a sound was saved. */
    static synchronized boolean stopRecording(Context ctx) {
        // With no recording in progress, this reports whether a sound already exists and changes
        // nothing.
        if (recorder == null) return hasSound(ctx);
        boolean ok = true;
        try { recorder.stop(); } catch (Exception e) { ok = false; }
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
        if (!ok) clearSound(ctx); // stop failed (e.g. too-short take) — don't leave half output
        return hasSound(ctx);
    }

    private static void stopRecordingQuietly() {
        if (recorder == null) return;
        try { recorder.stop(); } catch (Exception ignored) {}
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    private static final AtomicBoolean firing = new AtomicBoolean(false);

    /** Fire the deterrent once: blink + play sound, non-overlapping. */
    static void fire(Context ctx) {
        // The compareAndSet lets only one caller through until the 5 s reset, so overlapping
        // triggers are dropped rather than queued.
        if (!firing.compareAndSet(false, true)) return; // already in progress
        // The application context outlives the caller, and both the flash thread and the player
        // keep hold of it.
        Context app = ctx.getApplicationContext();
        try {
            flashBurst(app);
            playSound(app);
        } catch (Exception e) {
            Log.e(TAG, "fire failed", e);
        }
        // allow firing again after 5 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> firing.set(false), 5000);
    }

    private static void playSound(Context ctx) {
        File f = soundFile(ctx);
        if (f == null) return;
        try {
            // Raise the alarm-stream volume to max so the deterrent is audible;
            // failures are ignored.
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                try { am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0); } catch (Exception ignored) {}
            }
            // The player releases itself on completion or error; the callbacks run on the calling
            // thread's looper, or the main one.
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(f.getAbsolutePath());
            // Prepared asynchronously so fire returns at once; start runs only after the player is
            // ready.
            mp.setOnPreparedListener(m -> {
                try {
                    m.setVolume(1f, 1f);
                    m.start();
                } catch (Exception e) { Log.e(TAG, "start failed", e); }
            });
            mp.setOnCompletionListener(m -> { try { m.release(); } catch (Exception ignored) {} });
            mp.setOnErrorListener((m, what, extra) -> {
                Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
                try { m.release(); } catch (Exception ignored) {}
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playSound failed", e);
        }
    }

    private static void flashBurst(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Runs on its own thread because the strobe sleeps for about 3 s in total.
        new Thread(() -> {
            try {
                CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                if (cm == null) return;
                String id = null;
                // Uses the first camera that reports a flash unit.
                for (String c : cm.getCameraIdList()) {
                    Boolean has = cm.getCameraCharacteristics(c)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (Boolean.TRUE.equals(has)) { id = c; break; }
                }
                if (id == null) return; // no torch on this device — sound still plays
                for (int i = 0; i < 10; i++) { // ~3s strobe: 10 x (160ms on + 140ms off)
                    try { cm.setTorchMode(id, true); } catch (Exception ignored) {}
                    Thread.sleep(160);
                    try { cm.setTorchMode(id, false); } catch (Exception ignored) {}
                    Thread.sleep(140);
                }
            } catch (Exception e) {
                Log.e(TAG, "flashBurst failed", e);
            }
        }, "coop-flash").start();
    }
}
