/*
 * Exposes the native side to the web page as the Capacitor plugin "Bro". Each method reads its
 * options from the PluginCall and hands them to Alarms, ShareIntake, Speech or WebUpdate. It then
 * resolves the call, or rejects it with a message the page sees as success false. Blocking work
 * runs on its own named thread, and speech calls are posted to the main thread. Results reach the
 * page as call answers or as listener events: share, speechPartial, speechLevel, speechDone and
 * speechError. webConfirm also tells MainActivity to cancel its pending rollback timer.
 */
package ru.lorbebex.app;

import android.Manifest;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONObject;

/**
 * Единственный мост веб-панели к нативной части: будильники и напоминания,
 * «Поделиться», распознавание речи и обновление панели.
 */
@CapacitorPlugin(
        name = "Bro",
        permissions = {
            @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
            @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
        })
public class BroPlugin extends Plugin {

    // One holder per plugin instance, so speechFinish and speechStop act on the session that
    // speechStart began. All three touch it only from the main thread.
    private final Speech speech = new Speech();

    // ── будильники и напоминания ────────────────────────────────────────────

    @PluginMethod public void schedule(PluginCall call) {
        // The whole call data is the spec. In AlarmsTest it carries id, kind, title, body and occ,
        // a list of epoch-millisecond times that may include past ones.
        Alarms.arm(getContext(), Alarms.Spec.fromJson(call.getData()));
        call.resolve();
    }

    @PluginMethod public void cancel(PluginCall call) {
        String id = call.getString("id");
        // Without an id nothing is cancelled and the page gets success false, as AlarmsTest checks
        // with empty options.
        if (id == null) { call.reject("id required"); return; }
        Alarms.cancel(getContext(), id);
        call.resolve();
    }

    @PluginMethod public void events(PluginCall call) {
        // Answers {events: [...]}, each entry carrying at least id, kind and seq, and
        // snooze_minutes for snoozes.
        call.resolve(new JSObject().put("events", Alarms.events(getContext())));
    }

    // Removes the events the page has handled. In AlarmsTest, with events numbered 1, 2 and 3, seq
    // 2 leaves only event 3. A missing seq gives optLong's default of 0.
    @PluginMethod public void dropEvents(PluginCall call) {
        // JSON numbers come as Integer or Long; getLong takes only Long.
        Alarms.dropEvents(getContext(), call.getData().optLong("seq"));
        call.resolve();
    }

    // ── «Поделиться» ────────────────────────────────────────────────────────

    /** Called by the bridge for the starting intent and for each onNewIntent. */
    @Override protected void handleOnNewIntent(Intent intent) {
        // Launcher and other non-share intents send no event. Passing true to notifyListeners
        // keeps the event until a share listener is added, so a page that loads later still gets
        // it.
        if (!ShareIntake.isShare(intent)) return;
        // read copies up to 50 MiB a file: off the main thread. The event waits for the page's
        // listener, which is not there yet on a cold start.
        new Thread(() -> notifyListeners("share", ShareIntake.read(getContext(), intent), true),
                "BroShare").start();
    }

    @PluginMethod public void clearShared(PluginCall call) {
        // Per ShareTest, this empties the cache's shared folder that the copied files went into.
        ShareIntake.clear(getContext());
        call.resolve();
    }

    // ── речь ────────────────────────────────────────────────────────────────

    @PluginMethod public void speechAvailable(PluginCall call) {
        // Both flags come back in one answer so the page can choose its input mode with a single
        // call.
        call.resolve(new JSObject()
                .put("available", Speech.available(getContext()))
                .put("onDevice", Speech.onDevice(getContext())));
    }

    @PluginMethod public void speechStart(PluginCall call) {
        // Read before the hop to the main thread. It is null when the page sends no lang.
        String lang = call.getString("lang");
        // SpeechRecognizer lives on the main thread.
        getBridge().executeOnMainThread(() -> {
            // Each Sink callback becomes a page event. The recognizer's results therefore never
            // come back in this call's answer.
            speech.start(getContext(), lang, new Speech.Sink() {
                @Override public void partial(String text) {
                    notifyListeners("speechPartial", new JSObject().put("text", text));
                }
                @Override public void level(float rmsDb) {
                    notifyListeners("speechLevel", new JSObject().put("rmsDb", rmsDb));
                }
                @Override public void done(String text) {
                    notifyListeners("speechDone", new JSObject().put("text", text));
                }
                @Override public void error(String code) {
                    notifyListeners("speechError", new JSObject().put("code", code));
                }
            });
            // Resolved once start has returned on the main thread; the call tells the page only
            // that listening began.
            call.resolve();
        });
    }

    @PluginMethod public void speechFinish(PluginCall call) {
        getBridge().executeOnMainThread(() -> { speech.finish(); call.resolve(); });
    }

    @PluginMethod public void speechStop(PluginCall call) {
        getBridge().executeOnMainThread(() -> { speech.stop(); call.resolve(); });
    }

    // ── обновление веб-панели ───────────────────────────────────────────────

    @PluginMethod public void webInstall(PluginCall call) {
        // Missing options become empty strings rather than null, and WebUpdate.install receives
        // them as they are.
        String url = call.getString("url", ""), sha = call.getString("sha256", ""),
                version = call.getString("version", "");
        // install blocks on the download.
        new Thread(() -> {
            try {
                WebUpdate.install(getContext(), url, sha, version);
                call.resolve();
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" so reject
                // always gets a string.
                call.reject(String.valueOf(e.getMessage()), e);
            }
        }, "BroWebInstall").start();
    }

    @PluginMethod public void webConfirm(PluginCall call) {
        WebUpdate.confirm(getContext());
        // The timer lives on the activity. If the plugin is attached to another activity type,
        // only the stored confirmation happens.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).trialConfirmed();
        call.resolve();
    }

    @PluginMethod public void webRollback(PluginCall call) {
        // The bridge is passed so the rollback can act on the running page, not only on stored
        // state.
        WebUpdate.rollback(getContext(), getBridge());
        call.resolve();
    }

    @PluginMethod public void webVersion(PluginCall call) {
        String v = WebUpdate.activeVersion(getContext());
        // JSONObject.NULL keeps the key on the page as null; putting a Java null would drop the
        // key.
        call.resolve(new JSObject().put("version", v == null ? JSONObject.NULL : v));
    }
}
