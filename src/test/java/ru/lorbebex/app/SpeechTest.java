/*
 * Drives the panel's speech calls against Robolectric's shadow recognizer and checks which events
 * reach the page. Each test registers four event listeners on a fresh panel, opens sessions
 * through session(), fires recognizer callbacks on the shadow, and then reads the events back.
 * Together the tests fix how partial text, level, final text, errors, finish and stop map onto
 * those events.
 */
package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private Panel panel;
    private String partial, level, done, error;

    @Before public void start() {
        panel = Panel.start();
        partial = panel.listen("speechPartial");
        level = panel.listen("speechLevel");
        done = panel.listen("speechDone");
        error = panel.listen("speechError");
    }

    /**
     * Returns the shadow of the most recently created recognizer, so each call hands back the new
     * session's recognizer and not the previous one.
     */
    private ShadowSpeechRecognizer session() throws Exception {
        assertTrue(panel.call("speechStart", "{\"lang\":\"ru-RU\"}").getBoolean("success"));
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    /**
     * Awaits n events on the callback and pulls the string under key from each event's data
     * object, keeping the order await returns.
     */
    private List<String> texts(String callback, String key, int n) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject o : panel.await(callback, n)) out.add(o.getJSONObject("data").getString(key));
        return out;
    }

    @Test public void partialsLevelAndFinalTextReachThePanel() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        JSONObject available = panel.call("speechAvailable", "{}").getJSONObject("data");
        assertTrue(available.getBoolean("available") && available.getBoolean("onDevice"));

        ShadowSpeechRecognizer s = session();
        assertEquals("ru-RU", s.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        s.triggerOnPartialResults(results("при"));
        s.triggerOnRmsChanged(3.5f);
        // Finish is requested before the final result arrives; the result must still come through
        // as done, and the recognizer ends up destroyed.
        assertTrue(panel.call("speechFinish", "{}").getBoolean("success"));
        s.triggerOnResults(results("привет"));
        assertEquals(Arrays.asList("при"), texts(partial, "text", 1));
        assertEquals(3.5, panel.await(level, 1).get(0).getJSONObject("data").getDouble("rmsDb"), 0.001);
        assertEquals(Arrays.asList("привет"), texts(done, "text", 1));
        assertTrue(s.isDestroyed());
    }

    @Test public void emptyEndingsDeliverTheLastPartialAndErrorsTheirCodes() throws Exception {
        ShadowSpeechRecognizer s = session();
        s.triggerOnPartialResults(results("раз"));
        // An empty final result falls back to the last partial, so done gets "раз"; a no-match
        // error after a partial likewise yields "два" as done.
        s.triggerOnResults(results(""));
        s = session();
        s.triggerOnPartialResults(results("два"));
        s.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("раз", "два"), texts(done, "text", 2));

        // With no partial, errors go to the error event: no-match maps to no_speech and network to
        // network, while the client error (constant 5) gets the generic name error_5.
        session().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        session().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        session().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(Arrays.asList("no_speech", "network", "error_5"), texts(error, "code", 3));
    }

    @Test public void stopEndsTheSessionWithNeitherDoneNorError() throws Exception {
        ShadowSpeechRecognizer s = session();
        s.triggerOnPartialResults(results("тишина"));
        // Stop destroys the recognizer without producing done or error, so only the partial fired
        // before it is delivered.
        assertTrue(panel.call("speechStop", "{}").getBoolean("success"));
        assertTrue(s.isDestroyed());
        assertEquals(1, panel.answers(partial).size());
        assertEquals(0, panel.answers(done).size() + panel.answers(error).size());
    }
}
