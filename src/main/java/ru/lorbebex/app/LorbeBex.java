package ru.lorbebex.app;

import android.app.Application;

/**
 * Application: ставит перехватчик вылетов до поднятия любого Activity/Service
 * и заводит notification-каналы будильников и напоминаний.
 */
public class LorbeBex extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Installed first so that crashes during later setup are also caught.
        CrashLog.install(this);
        // The channels must exist before any notification is posted to them.
        Alarms.ensureChannels(this);
    }
}
