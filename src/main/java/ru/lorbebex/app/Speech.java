/*
 * Runs one speech recognition session at a time and reports progress and the outcome to a Sink.
 * start replaces any earlier session and picks the on-device recognizer on API 31+ when it exists,
 * otherwise the default one. Its listener forwards sound levels and non-empty partials and keeps
 * the latest partial in lastPartial. The listener then ends with done or error and destroys the
 * recognizer. finish asks for the final result; stop cancels and destroys at once. The recognizer
 * field and lastPartial are shared between these methods and the listener.
 */
package ru.lorbebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Speech recognition with live partials, preferring the on-device recognizer when available.
 *
 * Partial results are streamed to the sink as they arrive, and the finished text is
 * delivered once recognition ends.
 */
final class Speech {

    /**
     * partial and level may fire many times. A session reaching onResults or onError ends with
     * exactly one done or error.
     */
    interface Sink {
        void partial(String text);
        void level(float rmsDb);
        void done(String text);
        void error(String code);
    }

    static boolean available(Context ctx) {
        // True if either the default recognizer or the on-device one exists.
        return SpeechRecognizer.isRecognitionAvailable(ctx) || onDevice(ctx);
    }

    static boolean onDevice(Context ctx) {
        // The API check comes first because isOnDeviceRecognitionAvailable exists only from API
        // 31.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
    }

    /**
     * Null whenever no session is active.
     */
    private SpeechRecognizer recognizer;
    /**
     * Reset in start, so text from an earlier session can never reach done.
     */
    private String lastPartial = "";

    /**
     * Calling stop first cancels and destroys any running recognizer before a new one is created.
     */
    @SuppressWarnings("deprecation")
    void start(Context ctx, String lang, Sink sink) {
        stop();
        lastPartial = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
        } else {
            recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
        }

        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) { sink.level(rmsdB); }
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}

            @Override public void onPartialResults(Bundle results) {
                String text = first(results);
                // Empty partials are dropped, so lastPartial only ever holds real text.
                if (text != null && !text.isEmpty()) {
                    lastPartial = text;
                    sink.partial(text);
                }
            }

            @Override public void onResults(Bundle results) {
                String text = first(results);
                // An empty final result must never wipe text the user was already watching.
                sink.done(text != null && !text.isEmpty() ? text : lastPartial);
                // After release the field is null, so a later finish or stop does nothing.
                release();
            }

            @Override public void onError(int error) {
                // "No match"/"no speech" with partials already received: deliver the partials
                // instead of reporting a failure.
                if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                        && !lastPartial.isEmpty()) {
                    sink.done(lastPartial);
                } else {
                    sink.error(code(error));
                }
                release();
            }

            @Override public void onEvent(int eventType, Bundle params) {}
        });

        // Requests free-form dictation in the given language, with partial results and a
        // preference for offline recognition. It sets 2.5 s of silence as complete and 2 s as
        // possibly complete.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                // Long dictation: do not cut the listener off after a short pause.
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);
        recognizer.startListening(intent);
    }

    /** Stop capturing and deliver whatever has been recognised. */
    void finish() {
        // Ends capture only. The final result or error then arrives through the listener, which
        // releases the recognizer.
        if (recognizer != null) recognizer.stopListening();
    }

    void stop() {
        if (recognizer != null) {
            // cancel and then destroy, so unlike finish, the recognizer is gone as soon as this
            // returns.
            recognizer.cancel();
            release();
        }
    }

    private void release() {
        if (recognizer != null) {
            // A second call does nothing, since the field is then null.
            recognizer.destroy();
            recognizer = null;
        }
    }

    private static String first(Bundle results) {
        // Returns null when the bundle or the list is missing or empty; otherwise the first entry.
        ArrayList<String> list = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Maps a SpeechRecognizer error to a short code. Unlisted errors become "error_" followed by
     * the number.
     */
    @SuppressWarnings("deprecation")
    private static String code(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permission";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no_speech";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            default: return "error_" + error;
        }
    }
}
