package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test public void launcherStartsTheAppWithChannelsAndPlugin() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LorbeBex);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Alarms.CH_ALARM));
        assertNotNull(nm.getNotificationChannel(Alarms.CH_REMINDER));

        Panel panel = Panel.start();
        assertNotNull(panel.activity.getBridge().getPlugin("Bro"));
        // The last URL loaded into the WebView is the bridge's local origin.
        assertEquals("https://localhost", shadowOf(panel.webView).getLastLoadedUrl());
    }

    @Test public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Throwable[] passed = new Throwable[1];
        // Records what it receives, to prove CrashLog forwards the throwable.
        Thread.UncaughtExceptionHandler before = (t, e) -> passed[0] = e;
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before install so CrashLog takes it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(before);
        Context app = RuntimeEnvironment.getApplication();
        try {
            CrashLog.install(app);
            Thread t = new Thread(() -> { throw new IllegalStateException("бум"); }, "worker-7");
            t.start();
            // The uncaught handler runs on the dying thread, so join returns only after the log
            // line is written and forwarded.
            t.join();
        } finally {
            // Restored even on failure, so later tests do not run with this handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashLog.FILE).toPath()));
        assertTrue(log, log.contains("[worker-7]"));
        assertTrue(log, log.contains("IllegalStateException: бум"));
        // The stack trace includes the lambda frame from this class, so the full trace was written
        // and not only the message.
        assertTrue(log, log.contains("at ru.lorbebex.app.AppStartTest"));
        assertTrue(passed[0] instanceof IllegalStateException);
    }
}
