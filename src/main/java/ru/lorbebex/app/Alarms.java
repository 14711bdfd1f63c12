/*
 * Stores alarm and reminder specs as JSON strings in a private SharedPreferences file keyed by
 * spec id. Each spec's earliest future slot is scheduled with AlarmManager, so that AlarmReceiver
 * gets an ACTION_FIRE broadcast carrying the id. arm is the central step: it drops past slots,
 * saves the rest and sets the next trigger, or deletes the spec when no slots remain.
 * AlarmReceiver calls arm after each fire, rearmAll runs it for every stored spec, and snooze uses
 * it for a one-slot copy under a prefixed id. A second preferences file holds a capped,
 * sequence-numbered event log; the remaining code creates notification channels and posts
 * reminders.
 */
package ru.lorbebex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Общий слой будильников и напоминаний: (а) спеки и их перепланирование,
 * (б) каналы уведомлений, (в) показ напоминаний.
 *
 * <p>Спек — JSON такого вида:
 * {@code { "id": "...", "kind": "reminder"|"alarm", "title": "...",
 *          "body": "...", "occ": [<epoch-ms>, ...] }} —
 * {@code occ} отсортирован по возрастанию.
 */
final class Alarms {

    static final String TAG = "BroAlarms";
    /** Каналы: для напоминаний (со звуком) и для будильников (звук ведёт AlarmService). */
    static final String CH_REMINDER = "reminders_v1";
    static final String CH_ALARM = "alarms_v1";

    /**
     * The same extra key is used on the fire broadcast and on the AlarmService start intent.
     */
    static final String EXTRA_ID = "alarm_id";
    static final String ACTION_FIRE = "ru.lorbebex.app.ALARM_FIRE";

    /**
     * Every key in this file is a spec id, which ids() relies on.
     */
    private static final String PREFS = "bro_alarms";
    /** Префикс id отложенного («Отложить на 10 минут») будильника. */
    static final String SNOOZE_PREFIX = "snooze:";

    // ── спек ────────────────────────────────────────────────────────────────

    static final class Spec {
        String id, kind, title, body;
        /**
         * arm removes slots from the head and schedules the head, so the list must stay in
         * ascending order.
         */
        final List<Long> occurrences = new ArrayList<>();   // epoch ms, по возрастанию

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("kind", kind);
            o.put("title", title);
            // A null body is stored as an empty string; other null fields go through
            // JSONObject.put, which drops the key.
            o.put("body", body == null ? "" : body);
            JSONArray arr = new JSONArray();
            for (long t : occurrences) arr.put(t);
            o.put("occ", arr);
            return o;
        }

        static Spec fromJson(JSONObject o) {
            Spec s = new Spec();
            s.id = o.optString("id");
            // A missing kind defaults to "reminder"; a missing id or title becomes an empty string
            // through optString.
            s.kind = o.optString("kind", "reminder");
            s.title = o.optString("title");
            s.body = o.optString("body", "");
            JSONArray arr = o.optJSONArray("occ");
            if (arr != null) {
                // optLong gives 0 for non-numeric entries; the stored order is kept and not
                // re-sorted.
                for (int i = 0; i < arr.length(); i++) s.occurrences.add(arr.optLong(i));
            }
            return s;
        }
    }

    // ── хранение ────────────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The class lock makes these prefs accessors run one at a time; apply() writes to disk
     * asynchronously.
     */
    static synchronized void save(Context c, Spec s) {
        try { prefs(c).edit().putString(s.id, s.toJson().toString()).apply(); }
        catch (Exception e) { Log.e(TAG, "save failed", e); }
    }

    static synchronized Spec load(Context c, String id) {
        String raw = prefs(c).getString(id, null);
        if (raw == null) return null;
        // Corrupt JSON is treated the same as a missing spec and returns null.
        try { return Spec.fromJson(new JSONObject(raw)); } catch (Exception e) { return null; }
    }

    static synchronized List<String> ids(Context c) {
        // Returns a copy of the key set, so specs can be removed while callers iterate over it.
        return new ArrayList<>(prefs(c).getAll().keySet());
    }

    static synchronized void remove(Context c, String id) { prefs(c).edit().remove(id).apply(); }

    // ── постановка ──────────────────────────────────────────────────────────

    private static PendingIntent firePi(Context c, String id, int flags) {
        Intent i = new Intent(c, AlarmReceiver.class)
                .setAction(ACTION_FIRE)
                .putExtra(EXTRA_ID, id);
        i.setData(Uri.parse("bro-alarm://" + Uri.encode(id)));
        // Every spec uses request code 0, and only the data URI tells them apart; FLAG_IMMUTABLE
        // is always added.
        return PendingIntent.getBroadcast(c, 0, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Можно ли ставить точные тревоги (на 12+ спрашивают отдельное разрешение). */
    static boolean canExact(Context c) {
        // Before API 31 exact alarms need no separate permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Заводит ближайший слот спека: удаляет уже прошедшие, ставит тревогу на
     * ближайший, пересохраняет спек. Без слотов снимает тревогу и удаляет спек.
     */
    static void arm(Context c, Spec s) {
        long now = System.currentTimeMillis();
        while (!s.occurrences.isEmpty() && s.occurrences.get(0) <= now) s.occurrences.remove(0);

        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (s.occurrences.isEmpty()) {
            // The cancel uses an equal PendingIntent (same receiver, action and data), so it
            // clears whatever was set for this id.
            am.cancel(firePi(c, s.id, PendingIntent.FLAG_UPDATE_CURRENT));
            remove(c, s.id);
            return;
        }
        save(c, s);   // оставшиеся слоты переживают перезагрузку
        long next = s.occurrences.get(0);
        PendingIntent pi = firePi(c, s.id, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Alarms use setAlarmClock, which the system shows as the upcoming alarm; its show
            // intent opens MainActivity.
            if ("alarm".equals(s.kind)) {
                PendingIntent show = PendingIntent.getActivity(c, 0,
                        new Intent(c, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(next, show), pi);
            } else if (canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                // Точные запрещены: ставим неточную тревогу.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        } catch (SecurityException se) {
            // When the exact-alarm permission is missing, the schedule call throws
            // SecurityException; the fallback still sets an inexact trigger for the same time.
            Log.w(TAG, "exact alarms denied, falling back", se);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        }
    }

    /**
     * Unschedules the alarm, deletes the spec and clears the notification that showReminder posted
     * under id.hashCode().
     */
    static void cancel(Context c, String id) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        am.cancel(firePi(c, id, PendingIntent.FLAG_UPDATE_CURRENT));
        remove(c, id);
        NotificationManagerCompat.from(c).cancel(id.hashCode());
    }

    static void rearmAll(Context c) {
        // Specs that fail to load are skipped and left in storage; arm deletes the ones that have
        // no future slots left.
        for (String id : ids(c)) {
            Spec s = load(c, id);
            if (s != null) arm(c, s);
        }
    }

    /** «Отложить на minutes»: заводит через {@link #arm} отдельный спек с префиксом {@link #SNOOZE_PREFIX}. */
    static void snooze(Context c, Spec s, long minutes) {
        // The new spec is always kind "alarm" with exactly one slot; e.g. 10 minutes adds 600000
        // ms to now. Because the prefixed id is fixed, snoozing again overwrites the same snooze
        // spec, and the original spec stays as it was.
        Spec snoozed = new Spec();
        snoozed.id = SNOOZE_PREFIX + s.id;
        snoozed.kind = "alarm";
        snoozed.title = s.title;
        snoozed.body = s.body;
        snoozed.occurrences.add(System.currentTimeMillis() + minutes * 60_000L);
        arm(c, snoozed);
    }

    // ── журнал событий (срабатывание / отключение / отложение)

    private static final String EVENTS = "bro_alarm_events";
    private static final int MAX_EVENTS = 200;

    /** Записывает событие в журнал, храня не больше {@link #MAX_EVENTS} последних. */
    static synchronized void recordEvent(Context c, String id, String action, int snoozeMin) {
        if (id == null) return;
        if (id.startsWith(SNOOZE_PREFIX)) id = id.substring(SNOOZE_PREFIX.length()); // событие — про исходный спек
        SharedPreferences p = c.getSharedPreferences(EVENTS, Context.MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(p.getString("q", "[]"));
            // The counter is stored apart from the queue, so sequence numbers keep rising after
            // old entries are trimmed or dropped.
            long seq = p.getLong("seq", 0) + 1;
            JSONObject e = new JSONObject();
            e.put("seq", seq);
            e.put("id", id);
            e.put("kind", action);
            e.put("at", System.currentTimeMillis());
            // snooze_minutes is written only for positive values, so fired and dismissed events
            // lack it.
            if (snoozeMin > 0) e.put("snooze_minutes", snoozeMin);
            // New events go on the tail; once the queue exceeds 200, the oldest are removed from
            // the head.
            arr.put(e);
            while (arr.length() > MAX_EVENTS) arr.remove(0);
            // The queue and the counter are written in one editor commit, so they change together.
            p.edit().putString("q", arr.toString()).putLong("seq", seq).apply();
        } catch (Exception ex) { Log.w(TAG, "event record failed", ex); }
    }

    /**
     * Returns the whole queue, oldest first; unreadable data gives an empty array.
     */
    static synchronized JSONArray events(Context c) {
        try { return new JSONArray(c.getSharedPreferences(EVENTS, Context.MODE_PRIVATE)
                .getString("q", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Keeps only events whose seq is greater than maxSeq; e.g. seq 1–5 with maxSeq 3 leaves 4 and
     * 5. Entries that are not objects are dropped as well.
     */
    static synchronized void dropEvents(Context c, long maxSeq) {
        SharedPreferences p = c.getSharedPreferences(EVENTS, Context.MODE_PRIVATE);
        JSONArray out = new JSONArray();
        JSONArray arr = events(c);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e != null && e.optLong("seq") > maxSeq) out.put(e);
        }
        p.edit().putString("q", out.toString()).apply();
    }

    // ── каналы + показ ──────────────────────────────────────────────────────

    static void ensureChannels(Context c) {
        // Creating a channel with an existing id leaves the user's settings for it unchanged, so
        // this can run on every app start.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel a = new NotificationChannel(
                CH_ALARM, "Будильники", NotificationManager.IMPORTANCE_HIGH);
        a.setDescription("Звонят в назначенное время, даже в беззвучном режиме");
        a.setSound(null, null);                 // звук ведёт само AlarmService
        a.enableVibration(false);
        a.setBypassDnd(true);
        a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(a);

        NotificationChannel r = new NotificationChannel(
                CH_REMINDER, "Напоминания", NotificationManager.IMPORTANCE_HIGH);
        r.setDescription("То, о чём вы просили напомнить");
        // The reminder channel plays the default notification sound with event usage and vibrates,
        // because no service rings for reminders.
        r.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
        r.enableVibration(true);
        nm.createNotificationChannel(r);
    }

    /** Напоминание в общую шторку уведомлений. */
    static void showReminder(Context c, Spec s) {
        // The request code comes from id.hashCode(), so each reminder gets its own content
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(c, s.id.hashCode(),
                new Intent(c, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_REMINDER)
                .setSmallIcon(R.drawable.ic_stat_bro)
                .setContentTitle(s.title)
                .setContentText(s.body != null && !s.body.isEmpty() ? s.body : "Напоминание")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(s.body))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open);
        // The notification id is id.hashCode(), which cancel() uses too, so a repeat with the same
        // id replaces the earlier one. A SecurityException when notifications are not allowed is
        // only logged.
        try { NotificationManagerCompat.from(c).notify(s.id.hashCode(), b.build()); }
        catch (SecurityException se) { Log.w(TAG, "notifications not allowed", se); }
    }
}
