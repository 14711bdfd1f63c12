package ru.lorbebex.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Журнал вылетов: необработанное исключение любого потока дописывается в
 * filesDir/crash.log (время, поток, стек), затем уходит прежнему обработчику,
 * так что процесс завершается как обычно.
 */
final class CrashLog {

    static final String FILE = "crash.log";

    private CrashLog() {}

    static void install(Context ctx) {
        // The file is resolved now: in a crash the context may be half torn down.
        File file = new File(ctx.getFilesDir(), FILE);
        // Taken before replacing it, so the crash is still handed on and the process ends as
        // usual.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Opened in append mode, so earlier crashes stay in the file.
            try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
                w.println(new Date() + " [" + thread.getName() + "]");
                e.printStackTrace(w);
                w.println();
            } catch (Throwable t) {
                Log.e(Alarms.TAG, "crash log failed", t);
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
