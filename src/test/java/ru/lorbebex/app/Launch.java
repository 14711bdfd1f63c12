package ru.lorbebex.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the app as the launcher starts it, on Robolectric's phone. Robolectric brings up
 * LorbeBex from the manifest, then MainActivity comes from the launcher intent. Not a test: run
 * with {@code mvn -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // Runs itself through JUnit so Robolectric's runner sets up the Android environment that a
        // bare main lacks.
        Result r = new JUnitCore().run(Launch.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exits with 1 on any failure so the exec step fails.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Panel panel = Panel.start();
        System.out.println("activity: " + panel.activity.getClass().getName());
        System.out.println("page: " + shadowOf(panel.webView).getLastLoadedUrl()
                + " (" + panel.activity.getBridge().getServerBasePath() + ")");
        System.out.println("plugin: " + panel.activity.getBridge().getPlugin("Bro").getId()
                + " -> " + panel.activity.getBridge().getPlugin("Bro").getInstance().getClass().getName());
    }
}
