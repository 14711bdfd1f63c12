package ru.lorbebex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

/** Старт приложения: веб-панель в Capacitor с плагином {@link BroPlugin}. */
public class MainActivity extends BridgeActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Откат пробной версии панели, если она не подтвердилась вовремя. */
    private final Runnable rollback = () -> WebUpdate.rollback(this, bridge);

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate: the bridge reads serverBasePath while it comes up, so a second
        // unconfirmed start already opens the builtin assets.
        boolean trial = WebUpdate.checkTrialOnBoot(this);
        // Registered before super.onCreate so the bridge built there includes Bro.
        registerPlugin(BroPlugin.class);
        super.onCreate(savedInstanceState);
        // The timer runs only for a trial version; trialConfirmed removes it.
        if (trial) handler.postDelayed(rollback, WebUpdate.CONFIRM_TIMEOUT_MS);
    }

    /** Панель подтвердила пробную версию: откат по таймеру не нужен. */
    void trialConfirmed() { handler.removeCallbacks(rollback); }

    @Override public void onDestroy() {
        // Otherwise a pending rollback could run after the activity and its bridge are gone.
        handler.removeCallbacks(rollback);
        super.onDestroy();
    }
}
