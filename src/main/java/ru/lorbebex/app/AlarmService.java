/*
 * Runs one alarm ring as a foreground service. A start intent carrying an id, title and body
 * stores them and posts a full-screen notification with snooze and stop actions. It then loops the
 * default alarm sound with rising volume and starts vibration. ACTION_STOP and ACTION_SNOOZE
 * arrive from those notification actions and from AlarmActivity. Both end in stopRinging, which
 * silences, broadcasts ACTION_FINISH to close the activity, drops the notification and stops the
 * service. A main-thread Handler carries the volume ramp and the ring time limit, and stopSound
 * clears all of its callbacks.
 */
package ru.lorbebex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground-звонок будильника. Играет системный будильник (USAGE_ALARM),
 * вибрирует, показывает полноэкранное уведомление и {@link AlarmActivity}.
 * Останавливается по нажатию «Выключить», «Отложить» или само через
 * {@link #RING_LIMIT_MS}.
 */
public class AlarmService extends Service {

    /**
     * Command actions carry no extras; the service acts on the alarm held in its current fields.
     */
    static final String ACTION_STOP = "ru.lorbebex.app.ALARM_STOP";
    static final String ACTION_SNOOZE = "ru.lorbebex.app.ALARM_SNOOZE";

    /** На сколько минут откладывает «Отложить». */
    private static final long SNOOZE_MIN = 10;
    /**
     * If nobody presses a button within ten minutes, the ring stops on its own.
     */
    private static final long RING_LIMIT_MS = 10 * 60_000L;
    /**
     * One fixed notification id, so a restarted ring replaces the foreground notification instead
     * of adding a second one.
     */
    private static final int NOTIF_ID = 0xD0A;

    /** Заголовок и текст текущего звонка; их читает {@link AlarmActivity}. */
    static String currentTitle = "";
    /**
     * Static so AlarmActivity can read them without binding; nothing resets them when a ring ends,
     * so they keep the last values.
     */
    static String currentBody = "";

    private MediaPlayer player;
    private Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starting level of the ramp; stopSound resets it so the next ring again starts quiet.
     */
    private float volume = 0.15f;
    /**
     * Id from the last start intent; it is null before the first ring and carries the snooze
     * prefix when a snoozed alarm fires.
     */
    private String currentId;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it skips both command branches and reaches the stopSelf
        // check below.
        String action = intent == null ? null : intent.getAction();

        // Кнопки уведомления работают и без открытого экрана.
        if (ACTION_STOP.equals(action)) {
            // recordEvent ignores a null id and strips the snooze prefix itself.
            Alarms.recordEvent(this, currentId, "dismissed", 0);
            stopRinging();
            return START_NOT_STICKY;
        }
        if (ACTION_SNOOZE.equals(action)) {
            Alarms.Spec s = new Alarms.Spec();
            // currentId может нести префикс "snooze:" — убираем, иначе откладывание
            // отложенного плодит "snooze:snooze:...".
            s.id = (currentId == null) ? "unknown" : currentId.replace(Alarms.SNOOZE_PREFIX, "");
            s.title = currentTitle;
            s.body = currentBody;
            // Schedules a separate one-slot spec SNOOZE_MIN minutes from now; the original spec
            // and its next slot are left as they are.
            Alarms.snooze(this, s, SNOOZE_MIN);
            Alarms.recordEvent(this, currentId, "snoozed", (int) SNOOZE_MIN);
            stopRinging();
            return START_NOT_STICKY;
        }

        // Only a real start intent gets past this point.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        // Повторный старт во время звонка — перезапуск звука вместо наложения двух дорожек.
        stopSound();
        currentId = intent.getStringExtra(Alarms.EXTRA_ID);
        // nz gives a default for a null or empty extra, so the title is never empty.
        currentTitle = nz(intent.getStringExtra("title"), "Будильник");
        currentBody = nz(intent.getStringExtra("body"), "");

        // Тип foreground-сервиса — воспроизведение медиа (Android 10+).
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);

        // Sound, vibration and the timer start after startForeground, which has to follow the
        // startForegroundService call in AlarmReceiver promptly.
        startSound();
        startVibration();
        // Shares the handler with the ramp chain; stopSound removes both.
        handler.postDelayed(this::stopRinging, RING_LIMIT_MS);
        return START_NOT_STICKY;
    }

    /**
     * Returns dflt when s is null or empty; e.g. nz("", "x") gives "x".
     */
    private static String nz(String s, String dflt) { return (s == null || s.isEmpty()) ? dflt : s; }

    private Notification buildNotification() {
        // The same PendingIntent opens AlarmActivity both as the full-screen intent and when the
        // notification is tapped.
        PendingIntent openPi = PendingIntent.getActivity(this, 1,
                new Intent(this, AlarmActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Request codes 2 and 3, together with the different actions, keep the stop and snooze
        // PendingIntents apart.
        PendingIntent stopPi = PendingIntent.getService(this, 2,
                new Intent(this, AlarmService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent snoozePi = PendingIntent.getService(this, 3,
                new Intent(this, AlarmService.class).setAction(ACTION_SNOOZE),
                PendingIntent.FLAG_IMMUTABLE);

        // Posted on the alarm channel, which ensureChannels creates without sound or vibration
        // because this service provides both.
        return new NotificationCompat.Builder(this, Alarms.CH_ALARM)
                .setSmallIcon(R.drawable.ic_stat_bro)
                .setContentTitle(currentTitle)
                .setContentText(currentBody.isEmpty() ? "Будильник" : currentBody)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   // экран блокировки
                .setOngoing(true)
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi)
                .addAction(0, "Отложить на 10 мин", snoozePi)
                .addAction(0, "Выключить", stopPi)
                .build();
    }

    private void startSound() {
        // Tries the default alarm sound first, then the ringtone, then the notification sound,
        // each time only if the previous lookup returned null.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            player = new MediaPlayer();
            // USAGE_ALARM plays on the alarm stream, so the ring follows the alarm volume rather
            // than the media volume.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            // Держим процессор бодрствующим, пока играет звук.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setVolume(volume, volume);
            // Prepares synchronously; if anything in this block throws, the error is logged and
            // the ring goes on with vibration only.
            player.prepare();
            player.start();
            // The first ramp step runs two seconds after playback starts.
            handler.postDelayed(this::rampVolume, 2_000);
        } catch (Exception e) {
            // Плохой или недоступный URI: лог, а не крэш.
            Log.e(Alarms.TAG, "alarm sound failed", e);
        }
    }

    /** Плавно нарастающая громкость, как у будильника телефона (начинаем тихо). */
    private void rampVolume() {
        if (player == null) return;
        // Each step adds 0.06 from 0.15, capped at 1: 0.15 → 0.21 → 0.27 …, reaching 1 on the 15th
        // step, about 30 s after start.
        volume = Math.min(1f, volume + 0.06f);
        // If the player was stopped or released in the meantime, ramping stops instead of
        // crashing.
        try { player.setVolume(volume, volume); } catch (IllegalStateException ignored) { return; }
        // Reschedules itself until full volume; stopSound breaks the chain by clearing the
        // handler.
        if (volume < 1f) handler.postDelayed(this::rampVolume, 2_000);
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Timings in ms: start at once, vibrate 600, pause 900. Repeat index 0 loops the whole
        // pattern until cancel().
        long[] pattern = {0, 600, 900};
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    }

    private void stopSound() {
        // Removes every pending callback on this handler, which means the ramp steps and the ring
        // limit.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // stop() can throw when the player never reached a started or prepared state; release
            // still runs.
            try { player.stop(); } catch (IllegalStateException ignored) {}
            player.release();
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
        // Reset so that a restarted ring ramps up from the quiet level again.
        volume = 0.15f;
    }

    private void stopRinging() {
        stopSound();
        // Закрыть экран поверх блокировки, если он ещё жив.
        sendBroadcast(new Intent(AlarmActivity.ACTION_FINISH).setPackage(getPackageName()));
        // Снимаем foreground-статус и убираем уведомление.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // onDestroy then runs stopSound again; with the player already null, this only cancels
        // vibration once more.
        stopSelf();
    }

    @Override public void onDestroy() {
        // Covers ends that skip stopRinging, such as stopSelf on a null intent.
        stopSound();
        super.onDestroy();
    }
}
