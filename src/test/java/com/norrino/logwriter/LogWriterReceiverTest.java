/*
 * Checks the broadcast receiver that turns the log writer on and off: a command without the
 * enabled extra starts nothing, an enabled command with a path starts LogWriterService once, and a
 * disabled command stops it. Robolectric records started and stopped services without creating or
 * destroying them, so the test does both itself and checks that logcat copied a logged line into
 * the file.
 */
package com.norrino.logwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogWriterReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent command) {
        app.sendBroadcast(command);
        // Broadcasts are delivered on the main looper, so it is idled before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent command(boolean enabled, String path) {
        return new Intent(Constants.ACTION_COMMAND).putExtra(Constants.EXTRA_ENABLED, enabled)
                .putExtra(Constants.EXTRA_PATH, path);
    }

    @Test
    public void commandsStartAndStopWritingTheLog() throws Exception {
        // Without the enabled extra no service is started.
        broadcast(new Intent(Constants.ACTION_COMMAND));
        assertNull(shadowOf(app).getNextStartedService());

        File log = new File(folder.getRoot(), "device.log");
        broadcast(command(true, log.getPath()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogWriterService.class.getName(), started.getComponent().getClassName());
        // Android creates the service that was started.
        ServiceController<LogWriterService> service = Robolectric.buildService(LogWriterService.class, started).create();
        // create ran onCreate, which set the flag and launched logcat.
        assertTrue(LogWriterService.isRunning());
        // A second enable command while the service is running starts nothing more.
        broadcast(command(true, log.getPath()));
        assertNull(shadowOf(app).getNextStartedService());

        Log.i("LogWriterReceiverTest", "a line for the log file");
        // logcat writes from a separate process, so this polls up to 100 times 100 ms; checking
        // exists first keeps readString from throwing before the file appears.
        for (int tries = 0; tries < 100 && !(log.exists() && Files.readString(log.toPath()).contains("a line for the log file")); tries++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log.toPath()).contains("a line for the log file"));

        // A disable command needs no path.
        broadcast(command(false, null));
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // The stop is only recorded, so destroy runs onDestroy to kill logcat and clear the flag.
        service.destroy();
        assertFalse(LogWriterService.isRunning());
    }
}
