package ru.lorbebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** Приёмник точных срабатываний расписания (см. {@link Alarms}). */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Only ACTION_FIRE is handled; a missing id or an unreadable or deleted spec is dropped
        // silently.
        if (!Alarms.ACTION_FIRE.equals(intent.getAction())) return;
        String id = intent.getStringExtra(Alarms.EXTRA_ID);
        Alarms.Spec spec = (id == null) ? null : Alarms.load(context, id);
        if (spec == null) return;

        // Слоты, просроченные больше чем на 15 минут (например, телефон был выключен),
        // не стреляют — просто заводим следующий.
        long first = spec.occurrences.isEmpty() ? 0 : spec.occurrences.get(0);
        // 15 minutes is 900000 ms. A first slot of 0 is never treated as stale.
        boolean stale = first > 0 && System.currentTimeMillis() - first > 15 * 60_000L;
        if (!stale) {
            // The event is logged before the alarm shows, so it is recorded even if the service
            // fails to start.
            Alarms.recordEvent(context, spec.id, "fired", 0);
            if ("alarm".equals(spec.kind)) {
                Intent svc = new Intent(context, AlarmService.class)
                        .putExtra(Alarms.EXTRA_ID, spec.id)
                        .putExtra("title", spec.title)
                        .putExtra("body", spec.body);
                try {
                    // Can throw when a foreground service start is not allowed; the catch then
                    // shows a plain reminder so the slot is not lost.
                    ContextCompat.startForegroundService(context, svc);
                } catch (Exception e) {
                    // Сервис не стартовал — показываем обычное уведомление.
                    Log.e(Alarms.TAG, "alarm service start failed, showing notification", e);
                    Alarms.showReminder(context, spec);
                }
            } else {
                // «Напоминание» — обычное уведомление в шторке.
                Alarms.showReminder(context, spec);
            }
        }
        // Runs for stale and fired slots alike. Without it the chain would stop after this slot.
        Alarms.arm(context, spec);   // сам уберёт сработавший слот и заведёт следующий
    }
}
