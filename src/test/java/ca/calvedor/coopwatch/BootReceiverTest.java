package ca.calvedor.coopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * The receiver is called directly with the application context, as Android would call it.
     */
    private void boot(String action) { new BootReceiver().onReceive(app, new Intent(action)); }

    private ServiceController<CoopMicService> monitor() {
        Intent start = new Intent(app, CoopMicService.class).setAction("start").putExtra("url", "http://127.0.0.1:1/")
                .putExtra("token", "secret").putExtra("mic", "coop1");
        // Robolectric lets the foreground start succeed, so this sets MONITORING and saves the
        // provision.
        return Robolectric.buildService(CoopMicService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void resumesOnlyWhenMonitoringWasOn() {
        // The phone goes down while monitoring: the service saw "start" and was never stopped.
        monitor().destroy();

        // An unrelated broadcast must start nothing.
        boot("android.intent.action.AIRPLANE_MODE");
        assertNull(shadowOf(app).getNextStartedService());
        boot(Intent.ACTION_BOOT_COMPLETED);
        Intent resumed = shadowOf(app).getNextStartedService();
        assertEquals("start", resumed.getAction());
        // The boot start carries no extras, so the service has to fall back on the saved
        // provision.
        assertNull(resumed.getExtras());

        // The restarted service runs on the saved provision; "stop" ends monitoring, so the next boot starts nothing.
        ServiceController<CoopMicService> service = Robolectric.buildService(CoopMicService.class, resumed).create()
                .startCommand(0, 2);
        // stop clears MONITORING, which is what the next boot checks.
        service.withIntent(new Intent(app, CoopMicService.class).setAction("stop")).startCommand(0, 3);
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedStartPromptsUntilMonitoringRuns() {
        ServiceController<CoopMicService> service = monitor();
        // Android refuses a foreground start from the background.
        new BootReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent i) { throw new IllegalStateException("not allowed"); }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(nm).getNotification(4202));
        // Once monitoring runs again, the prompt goes.
        service.startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(4202));
        service.destroy();
    }
}
