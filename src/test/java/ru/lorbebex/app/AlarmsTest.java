/*
 * Robolectric tests of alarm scheduling, firing, rearming at boot and the event log. They are
 * driven through Panel, as the page calls Bro, or directly through Alarms and broadcasts. spec
 * builds the JSON the page sends to schedule. fire saves such a spec as arm would, delivers
 * AlarmManager's fire broadcast to AlarmReceiver, and idles the main looper so the receiver has
 * finished before the asserts. alarmAt finds the scheduled alarm by its exact trigger time in
 * ShadowAlarmManager.
 */
package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Taken once per test, so every occurrence time and every alarmAt lookup is an offset from the
     * same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Times are written in the order given, as epoch milliseconds.
     */
    static String spec(String id, String kind, long... occ) throws Exception {
        JSONArray a = new JSONArray();
        for (long t : occ) a.put(t);
        return new JSONObject().put("id", id).put("kind", kind).put("title", "Встать")
                .put("body", "Пора").put("occ", a).toString();
    }

    private ScheduledAlarm alarmAt(long t) {
        // Null when nothing is scheduled at that time, which is what the cancel and boot checks
        // rely on.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) if (a.triggerAtTime == t) return a;
        return null;
    }

    /** Saves the spec as arm left it and sends the receiver the AlarmManager's broadcast. */
    static void fire(Context app, String id, String kind, long... occ) throws Exception {
        Alarms.save(app, Alarms.Spec.fromJson(new JSONObject(spec(id, kind, occ))));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(Alarms.ACTION_FIRE)
                .setData(android.net.Uri.parse("bro-alarm://" + id)).putExtra(Alarms.EXTRA_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void scheduleArmsFirstFutureSlotAndCancelRemovesIt() throws Exception {
        Panel panel = Panel.start();
        // now - 1 000 is already past, so the alarm is armed at now + 60 000. An alarm kind gets
        // alarm-clock info.
        JSONObject r = panel.call("schedule", spec("a1", "alarm", now - 1_000, now + 60_000));
        assertTrue(r.toString(), r.getBoolean("success"));
        assertNotNull(alarmAt(now + 60_000).getAlarmClockInfo());
        // Exact alarms are not allowed until the user grants them: the inexact call.
        panel.call("schedule", spec("r1", "reminder", now + 30_000));
        // Exact alarms are not yet permitted, so the reminder is armed as an inexact alarm.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarmAt(now + 30_000).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        panel.call("schedule", spec("r2", "reminder", now + 40_000));
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarmAt(now + 40_000).getWindowLengthMs());

        panel.call("cancel", "{\"id\":\"a1\"}");
        assertNull(alarmAt(now + 60_000));
        assertNull(Alarms.load(app, "a1"));
        // Empty options have no id, so cancel rejects.
        assertEquals(false, panel.call("cancel", "{}").getBoolean("success"));
    }

    @Test public void reminderFiresRecordsArmsNextAndStaleSlotOnlyRearms() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification id is the spec id's hashCode, and the title comes from the spec.
        fire(app, "r", "reminder", now - 1_000, now + 60_000);
        assertEquals("Встать", shadowOf(nm).getNotification("r".hashCode())
                .extras.getString("android.title"));
        assertEquals("fired", Alarms.events(app).getJSONObject(0).getString("kind"));
        assertNotNull(alarmAt(now + 60_000));

        nm.cancelAll();
        fire(app, "r", "reminder", now - 16 * 60_000, now + 120_000);   // over 15 min late: only the next slot
        // The stale slot posts no notification.
        assertEquals(0, shadowOf(nm).size());
        // It also records no event, so the count stays at the one from the first firing.
        assertEquals(1, Alarms.events(app).length());
        assertNotNull(alarmAt(now + 120_000));

        fire(app, "r", "reminder", now - 1_000);                        // the last slot: fired, then the spec is gone
        assertEquals(2, Alarms.events(app).length());
        assertNull(Alarms.load(app, "r"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void bootBroadcastRearmsSavedSpecs() throws Exception {
        // now - 5 is past, so after boot only now + 90 000 should be armed.
        Alarms.save(app, Alarms.Spec.fromJson(new JSONObject(spec("b", "alarm", now - 5, now + 90_000))));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmAt(now + 90_000));
    }

    @Test public void eventsListsAndDropEventsKeepsLaterSeqs() throws Exception {
        // Seqs 1, 2 and 3 are given in call order. The snooze entry is listed under id x with its
        // 10 minutes, as the asserts below show.
        Alarms.recordEvent(app, "x", "fired", 0);
        Alarms.recordEvent(app, "snooze:x", "snoozed", 10);
        Alarms.recordEvent(app, "y", "dismissed", 0);
        Panel panel = Panel.start();
        JSONArray events = panel.call("events", "{}").getJSONObject("data").getJSONArray("events");
        assertEquals(3, events.length());
        assertEquals("x", events.getJSONObject(1).getString("id"));
        assertEquals(10, events.getJSONObject(1).getInt("snooze_minutes"));

        // Events with seq 1 and 2 go; seq 3 stays.
        panel.call("dropEvents", "{\"seq\":2}");
        events = panel.call("events", "{}").getJSONObject("data").getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals(3, events.getJSONObject(0).getLong("seq"));
    }
}
