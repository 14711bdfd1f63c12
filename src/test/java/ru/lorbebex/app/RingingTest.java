/*
 * Robolectric tests of a due alarm ringing. ring fires a past alarm through AlarmsTest.fire, takes
 * the service intent the receiver started, and runs AlarmService with it. press sends one of the
 * foreground notification's action intents back into onStartCommand, as a tap would. The tests
 * check the ringing notification, the dismissed and snoozed events, the ten-minute snooze alarm,
 * the self-stop after ten minutes, and AlarmActivity's buttons and its finish broadcast.
 */
package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A due alarm fired through the receiver; returns the service it started, started. */
    private AlarmService ring() throws Exception {
        // 500 ms late is well inside the lateness limit, so the alarm rings rather than only
        // rearming.
        AlarmsTest.fire(app, "w", "alarm", System.currentTimeMillis() - 500);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Start id 1; press uses start id 2, so both commands reach the same service.
        return Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
    }

    /** Taps an action of the ringing notification: 0 snooze, 1 stop. */
    private void press(AlarmService service, int action) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The PendingIntent's saved Intent is what the system would deliver on a tap.
        service.onStartCommand(shadowOf(n.actions[action].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void alarmRingsInForegroundAndStopDismisses() throws Exception {
        AlarmService service = ring();
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertEquals(Alarms.CH_ALARM, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        // Two actions: index 0 snoozes and index 1 stops, as press relies on.
        assertEquals(2, n.actions.length);
        // The ringing title is kept in a static field, taken from the spec.
        assertEquals("Встать", AlarmService.currentTitle);

        press(service, 1);
        JSONArray events = Alarms.events(app);
        assertEquals("dismissed", events.getJSONObject(events.length() - 1).getString("kind"));
        assertTrue(shadow.isStoppedBySelf());
        // Stop leaves the foreground state and ends the service.
        assertTrue(shadow.isForegroundStopped());
    }

    @Test public void snoozeArmsTenMinutesAheadAndRingingStopsByItself() throws Exception {
        AlarmService service = ring();
        press(service, 0);
        JSONObject last = Alarms.events(app).getJSONObject(Alarms.events(app).length() - 1);
        assertEquals("snoozed", last.getString("kind"));
        assertEquals("w", last.getString("id"));
        // The snooze is stored as its own spec under "snooze:w", while the event keeps the id w.
        Alarms.Spec snoozed = Alarms.load(app, "snooze:w");
        ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(snoozed.occurrences.get(0).longValue(), a.triggerAtTime);
        // 600 000 ms is ten minutes ahead, with a 5 s tolerance for the time the test takes.
        assertTrue(Math.abs(a.triggerAtTime - System.currentTimeMillis() - 600_000) < 5_000);
        assertNotNull(a.getAlarmClockInfo());

        AlarmService again = ring();
        // Advancing the looper ten minutes with no tap makes the service stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shadowOf(again).isStoppedBySelf());
    }

    /**
     * Depth-first search of the view tree for a button with exactly this text; null if none.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    @Test public void alarmScreenSendsCommandsAndClosesOnFinish() throws Exception {
        // The screen comes up over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The keyguard was locked first so that the screen shows over the lock screen.
        AlarmService service = ring();
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent)
                .getSavedIntent();
        String[] buttons = { "Выключить", "Отложить на 10 минут" };
        String[] actions = { AlarmService.ACTION_STOP, AlarmService.ACTION_SNOOZE };
        for (int i = 0; i < 2; i++) {
            AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
            View root = screen.findViewById(android.R.id.content);
            // Back is ignored: the screen must stay until a button is pressed.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            button(root, buttons[i]).performClick();
            // Each button starts the service with its action and then finishes the screen.
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
            assertTrue(screen.isFinishing());
        }

        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, open).setup();
        // setPackage limits the broadcast to this app. The screen built above closes on it without
        // a button press.
        app.sendBroadcast(new Intent(AlarmActivity.ACTION_FINISH).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }
}
