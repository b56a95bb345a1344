package ca.calvedor.coopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.CoopServer;

/** The app as it joins itself: MainActivity's bridge, called the way the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class CoopWatchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private Application app;
    private WebView web;
    private MessageHandler page;
    private CoopServer server;
    private ServiceController<CoopMicService> service;
    /**
     * Shared by the callback ids and the startIds, so both stay unique within a test.
     */
    private int ids;

    @Before
    public void startApp() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webview);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        web = activity.getBridge().getWebView();
        // Capacitor's page messages arrive through this JavaScript interface. Posting to it stands
        // in for the page.
        page = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    }

    @After
    public void stopAll() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    /** Posts a call as the page does; returns the bridge's answer to it. */
    private JSONObject call(String method, String options) throws Exception { return answer(post(method, options)); }

    private String post(String method, String options) {
        // A fresh callbackId for each call, so answer can tell its reply apart from others.
        String id = "c" + ++ids;
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"CoopMic\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    private JSONObject answer(String id) throws Exception {
        String[] js = new String[1];
        // Only the last evaluated script is visible, so this polls until that script names this
        // callbackId.
        waitFor(() -> (js[0] = shadowOf(web).getLastEvaluatedJavascript()) != null && js[0].contains("\"" + id + "\""));
        // The reply's JSON is taken from the first { to the last }.
        return new JSONObject(js[0].substring(js[0].indexOf('{'), js[0].lastIndexOf('}') + 1));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a main-looper idle plus 10 ms, about ten seconds. Then the assert
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Hands the intents that the app started to the service, as Android would. */
    private void deliver() {
        // Drains every queued start into one controller, so later intents reach the same running
        // instance, as on a device.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CoopMicService.class).create();
            service.withIntent(i).startCommand(0, ++ids);
        }
    }

    private JSONObject status() throws Exception { return call("getStatus", "{}").getJSONObject("data"); }

    private void startMonitoring(String token) throws Exception {
        // Port 0 lets the server pick a free port. It accepts only the token "secret".
        server = new CoopServer(0, "secret", tmp.getRoot().toPath());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Every sample byte is 7, so the server file shows whether the audio arrived
                // unchanged. The 20 ms sleep keeps the capture loop from spinning.
                for (int i = 0; i < len; i++) b[off + i] = 7;
                try { Thread.sleep(20); } catch (InterruptedException ignored) {}
                return len;
            }
        });
        assertTrue(call("start", "{\"url\":\"http://127.0.0.1:" + server.port() + "/\",\"token\":\"" + token
                + "\",\"mic\":\"coop1\"}").getBoolean("success"));
        deliver();
    }

    @Test
    public void startsWithCoopMicOnTheBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("CoopMic"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://localhost"));
        assertTrue(call("getStatus", "{}").getBoolean("success"));
    }

    @Test
    public void permissionsAreAskedByAlias() throws Exception {
        String id = post("requestPermissions", "{\"permissions\":[\"mic\",\"camera\",\"notifications\"]}");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS), Set.of(asked));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[asked.length]);
        JSONObject states = answer(id).getJSONObject("data");
        assertEquals("granted", states.getString("mic"));
        assertEquals("granted", call("checkPermissions", "{}").getJSONObject("data").getString("mic"));
    }

    @Test
    public void alarmSoundIsSavedFiredAndCleared() throws Exception {
        // The assertions below show the ext is reduced to "mp3": path and space characters do not
        // reach the file name.
        JSONObject saved = call("setAlarmSound", "{\"data\":\"AAECAw==\",\"ext\":\"../m p3\"}");
        assertEquals(4, saved.getJSONObject("data").getInt("bytes"));
        assertTrue(new File(app.getFilesDir(), "alarm_sound.mp3").exists());
        assertTrue(call("hasAlarmSound", "{}").getJSONObject("data").getBoolean("has"));
        JSONObject fired = call("testAlarm", "{}").getJSONObject("data");
        assertTrue(fired.getBoolean("has"));
        assertEquals(4, fired.getInt("bytes"));
        AudioManager am = app.getSystemService(AudioManager.class);
        // testAlarm raises the alarm stream to its maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        call("clearAlarmSound", "{}");
        assertFalse(call("hasAlarmSound", "{}").getJSONObject("data").getBoolean("has"));
        assertFalse(call("setAlarmSound", "{\"data\":\"\"}").getBoolean("success"));
        assertFalse(call("setAlarmSound", "{\"data\":\"*not base64*\"}").getBoolean("success"));
    }

    @Test
    public void recordingReplacesTheSound() throws Exception {
        call("setAlarmSound", "{\"data\":\"AAECAw==\",\"ext\":\"mp3\"}");
        assertTrue(call("recStart", "{}").getBoolean("success"));
        // Robolectric's recorder writes no file, so the take leaves no sound, and the old one is gone.
        JSONObject stopped = call("recStop", "{}").getJSONObject("data");
        assertFalse(stopped.getBoolean("ok"));
        assertFalse(stopped.getBoolean("has"));
    }

    @Test
    public void startStreamsTheMicToTheServerUntilStop() throws Exception {
        // Without a mic the plugin refuses the start and no service intent is sent.
        assertFalse(call("start", "{\"url\":\"http://127.0.0.1:1/\",\"token\":\"secret\"}").getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedService());
        startMonitoring("secret");
        File pcm = new File(tmp.getRoot(), "coop1.pcm");
        // 32000 bytes is one full one-second chunk.
        waitFor(() -> pcm.length() >= 32000);
        for (byte b : Files.readAllBytes(pcm.toPath())) assertEquals(7, b);
        JSONObject s = status();
        assertTrue(s.getBoolean("running") && s.getBoolean("connected") && s.getLong("bytesSent") >= 32000);
        assertEquals("coop1", s.getString("mic"));
        assertTrue(CoopMicService.shouldAutoResume(app));

        call("stop", "{}");
        deliver();
        // stop must both remove the foreground notice and end the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).isForegroundStopped());
        assertFalse(status().getBoolean("running"));
        assertFalse(CoopMicService.shouldAutoResume(app));
    }

    @Test
    public void forgetDropsTheProvision() throws Exception {
        startMonitoring("secret");
        call("forget", "{}");
        assertFalse(CoopMicService.shouldAutoResume(app));
    }

    @Test
    public void setCameraSwitchesTheRunningService() throws Exception {
        startMonitoring("secret");
        call("setCamera", "{\"enabled\":true}");
        deliver();
        assertTrue(status().getBoolean("camera"));
        assertEquals("Microphone and camera in use", shadowOf(shadowOf(service.get()).getLastForegroundNotification())
                .getContentText());
    }

    @Test
    public void wrongTokenShowsTheRefusal() throws Exception {
        startMonitoring("wrong");
        // The refusal surfaces only as the error text from post. The server writes nothing for a
        // bad token.
        waitFor(() -> { try { return status().optString("error").contains("401"); } catch (Exception e) { return false; } });
        assertFalse(status().getBoolean("connected"));
        assertFalse(new File(tmp.getRoot(), "coop1.pcm").exists());
    }

    @Test
    public void refusedForegroundPromptsToResume() throws Exception {
        // Built ahead so deliver reuses this instance, whose startForeground throws.
        service = Robolectric.buildService(CoopMicService.class).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        startMonitoring("secret");
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4202));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // MONITORING is never set when the foreground start is refused.
        assertFalse(CoopMicService.shouldAutoResume(app));
    }
}
