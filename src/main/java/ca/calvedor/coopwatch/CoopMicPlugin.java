/*
 * Bridges the web layer to native capture and the alarm deterrent. start checks its required
 * fields and sends a "start" intent with its settings to CoopMicService, then may ask for a
 * battery-optimization exemption. stop and setCamera send action intents the same way, and forget
 * clears the service's saved provision. Status flows the other way: emitStatus caches each update
 * and, once load has stored the live plugin, forwards it as a "status" event, while getStatus
 * returns the cache. The alarm-sound methods pass straight through to Deterrent.
 */
package ca.calvedor.coopwatch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

// Coop Watch — foreground native microphone capture for Capacitor.
@CapacitorPlugin(
    name = "CoopMic",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class CoopMicPlugin extends Plugin {

    // Static so the capture service can call emitStatus without holding a reference; null until
    // load runs, and until then statuses are only cached.
    private static CoopMicPlugin instance;
    // Starts as an empty object, so getStatus called before any emitStatus resolves with no
    // fields.
    private static JSObject lastStatus = new JSObject();

    @Override
    public void load() { instance = this; }

    // Reads instance once into p so the null check and the call use the same object; listeners are
    // notified on the main thread.
    public static void emitStatus(JSObject status) {
        lastStatus = status;
        CoopMicPlugin p = instance;
        if (p != null) {
            p.getBridge().executeOnMainThread(() -> p.notifyListeners("status", status));
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url", "");
        String token = call.getString("token", "");
        String mic = call.getString("mic", "");
        // getBoolean can return null, and comparing against Boolean.TRUE turns that into false.
        boolean camera = Boolean.TRUE.equals(call.getBoolean("camera", false));
        if (url.isEmpty() || token.isEmpty() || mic.isEmpty()) {
            call.reject("url, token and mic are required");
            return;
        }
        Context ctx = getContext();
        Intent i = new Intent(ctx, CoopMicService.class);
        i.setAction("start");
        i.putExtra("url", url);
        i.putExtra("token", token);
        i.putExtra("mic", mic);
        i.putExtra("camera", camera);
        // From Android 8 a service started this way must promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
        // Runs after the service start, and the call resolves whether or not the exemption screen
        // opens.
        requestBatteryExemption(ctx);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        Intent i = new Intent(ctx, CoopMicService.class);
        i.setAction("stop");
        // Sent as an action intent, so the service handles its own shutdown instead of being
        // stopped from outside.
        ctx.startService(i);
        call.resolve();
    }

    /** Forget the saved provision held by the capture service. */
    @PluginMethod
    public void forget(PluginCall call) {
        CoopMicService.clearProvision(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setCamera(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        Context ctx = getContext();
        Intent i = new Intent(ctx, CoopMicService.class);
        i.setAction("set_camera");
        i.putExtra("camera", enabled);
        ctx.startService(i);
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(lastStatus); }

    // --- alarm sound ----------------------------------------------------------
    // The sound bytes arrive base64-encoded over the bridge.

    @PluginMethod
    public void setAlarmSound(PluginCall call) {
        String data = call.getString("data", "");
        String ext = call.getString("ext", "dat");
        if (data == null || data.isEmpty()) { call.reject("no audio data"); return; }
        try {
            // Bad base64 throws an IllegalArgumentException, which is caught and rejected; "bytes"
            // reports the decoded length.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Deterrent.saveSound(getContext(), bytes, ext);
            JSObject r = new JSObject();
            r.put("saved", true);
            r.put("bytes", bytes.length);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearAlarmSound(PluginCall call) {
        Deterrent.clearSound(getContext());
        call.resolve();
    }

    @PluginMethod
    public void hasAlarmSound(PluginCall call) {
        JSObject r = new JSObject();
        r.put("has", Deterrent.hasSound(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void recStart(PluginCall call) {
        try {
            Deterrent.startRecording(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("rec start failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void recStop(PluginCall call) {
        // Both fields carry the same value, which is also true when no recording was active but a
        // sound was already saved.
        boolean has = Deterrent.stopRecording(getContext());
        JSObject r = new JSObject();
        r.put("ok", has);
        r.put("has", has);
        call.resolve(r);
    }

    @PluginMethod
    public void testAlarm(PluginCall call) {
        // fire returns at once if it already ran within the last 5 seconds, so this reply reports
        // the stored sound, not whether anything played.
        Deterrent.fire(getContext());
        JSObject r = new JSObject();
        r.put("has", Deterrent.hasSound(getContext()));
        r.put("bytes", Deterrent.soundBytes(getContext()));
        call.resolve(r);
    }

    private void requestBatteryExemption(Context ctx) {
        try {
            // The exemption API starts at Android 6, and an app that is already exempt skips the
            // settings screen on each start.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;
            Intent bi = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            bi.setData(Uri.parse("package:" + ctx.getPackageName()));
            bi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(bi);
        } catch (Exception ignored) {}
    }
}
