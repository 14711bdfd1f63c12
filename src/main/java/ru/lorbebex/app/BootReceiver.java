package ru.lorbebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** После перезагрузки или смены времени AlarmManager забывает тревоги — заводим их заново. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored; a null action is fine because the constant is the receiver
        // of equals.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
            Alarms.rearmAll(context);
        }
    }
}
