/*
 * Builds a full-screen alarm screen in code. The screen shows over the lock screen, wakes the
 * display and keeps it on while visible. The title and body are read from static fields of
 * AlarmService, so the service must set them before this screen is created. Each button sends a
 * snooze or stop command to AlarmService and closes the screen. The service can also close it by
 * broadcasting ACTION_FINISH, which the registered receiver turns into finish(). Back navigation
 * is consumed both by onBackPressed and, on API 33+, by a back callback.
 */
package ru.lorbebex.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;

import java.util.Date;

/**
 * Полноэкранный экран будильника — появляется поверх блокировки. Две кнопки:
 * «Отложить на 10 минут» и «Выключить». Звонок и вибрацию держит
 * {@link AlarmService}; эта Activity закрывается, когда сервис присылает
 * {@link #ACTION_FINISH}. Кнопка «назад» звонок не гасит.
 */
public class AlarmActivity extends Activity {

    /** Интент, по которому сервис просит закрыть эту Activity (он гасит звонок). */
    static final String ACTION_FINISH = "ru.lorbebex.app.ALARM_FINISH";

    /**
     * Registered at the end of onCreate and unregistered in onDestroy; any ACTION_FINISH broadcast
     * closes the screen whatever the intent carries.
     */
    private final BroadcastReceiver finisher = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { finish(); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27+ uses the activity methods for showing over the keyguard and waking the screen;
        // older versions get the same effect from window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // The null callback means the outcome of the dismiss request is not reported back.
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Added on every API level, so the display stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Цвета по системной теме: спросонья не слепит в тёмном, в светлом читаемо.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Opaque ARGB colours: black background in dark mode, light grey in light mode.
        int bg = dark ? 0xFF000000 : 0xFFF2F2F7;
        int fg = dark ? 0xFFFFFFFF : 0xFF000000;
        // Alpha 0x99 (about 60% opacity) makes the body text dimmer than the title.
        int sub = dark ? 0x99EBEBF5 : 0x993C3C43;
        int accent = dark ? 0xFF0A84FF : 0xFF007AFF;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(bg);
        root.setPadding(dp(28), dp(96), dp(28), dp(48));

        TextView clock = new TextView(this);
        // Formats the time once, at creation, in the device's 12/24-hour setting; it is not
        // refreshed while the screen stays open.
        clock.setText(DateFormat.getTimeFormat(this).format(new Date()));
        clock.setTextColor(fg);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        clock.setGravity(Gravity.CENTER);
        root.addView(clock);

        TextView title = new TextView(this);
        // onStartCommand fills this static field with a default when the start intent has no
        // title, so the title line is never blank.
        title.setText(AlarmService.currentTitle);
        title.setTextColor(fg);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, 0);
        root.addView(title);

        // The body line is added only when the text is non-empty, so an alarm without text shows
        // just the clock and the title.
        if (AlarmService.currentBody != null && !AlarmService.currentBody.isEmpty()) {
            TextView body = new TextView(this);
            body.setText(AlarmService.currentBody);
            body.setTextColor(sub);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, dp(8), 0, 0);
            root.addView(body);
        }

        // Распорка, чтобы кнопки прижались к низу экрана.
        // Width 1 and weight 1 let this empty view take all leftover height, which pushes the
        // buttons to the bottom.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        // A transparent fill with accent-coloured outline and text marks snooze as the secondary
        // action.
        Button snooze = button("Отложить на 10 минут", 0x00000000, accent, accent);
        snooze.setOnClickListener(v -> send(AlarmService.ACTION_SNOOZE));
        root.addView(snooze, buttonParams());

        // Stop gets a solid accent fill with white text, and a 12dp top margin separates it from
        // snooze.
        Button stop = button("Выключить", accent, 0xFFFFFFFF, accent);
        stop.setOnClickListener(v -> send(AlarmService.ACTION_STOP));
        LinearLayout.LayoutParams lp = buttonParams();
        lp.topMargin = dp(12);
        root.addView(stop, lp);

        setContentView(root);

        // Android 13+: системный «назад» тоже глушим.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back gestures go through this dispatcher, so an empty callback consumes
            // them.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { /* глушим: звонок важнее навигации */ });
        }
        // With RECEIVER_NOT_EXPORTED, only broadcasts from this app are delivered; AlarmService
        // sends ACTION_FINISH with its own package set.
        ContextCompat.registerReceiver(this, finisher,
                new IntentFilter(ACTION_FINISH), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Full-width buttons with a fixed 60dp height.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60));
    }

    /**
     * Builds a flat button with a 16dp rounded background and a 2dp stroke; fill, text and stroke
     * are ARGB ints.
     */
    private Button button(String text, int fill, int textColor, int stroke) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTextColor(textColor);
        // A null state list animator removes the default press elevation change, so the custom
        // background stays flat.
        b.setStateListAnimator(null);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        bg.setColor(fill);
        bg.setStroke(dp(2), stroke);
        b.setBackground(bg);
        return b;
    }

    /** Шлёт сервису команду «отложить»/«выключить» и закрывает эту Activity. */
    private void send(String action) {
        // AlarmService stops the ring for both actions and then broadcasts ACTION_FINISH; finish()
        // below closes the screen without waiting for that broadcast.
        startService(new Intent(this, AlarmService.class).setAction(action));
        finish();
    }

    /**
     * Converts dp to pixels using the display density, rounded; e.g. 28dp at density 2.75 gives
     * 77px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onBackPressed() { /* звонок важнее свайпов: нельзя выйти, не выключив и не отложив */ }

    @Override protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(finisher);
        super.onDestroy();
    }
}
