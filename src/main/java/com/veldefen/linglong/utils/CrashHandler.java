/*
 * Records uncaught exceptions to files before the app goes down. init must run first: it keeps the
 * application context and the handler that was installed before, then installs this one. On each
 * crash uncaughtException writes a timestamp-named file with a header line and the stack trace,
 * then passes the exception to the earlier handler.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to a .txt file in the crash log directory (UserLogManager uploads them), then
 * hands it on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public static String getCrashLogDir() {
        return Environment.getExternalStorageDirectory() + "/linglongcrash/";
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Read before the replacement below, so the earlier handler can still be called once the
        // log is written.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(getCrashLogDir());
            dir.mkdirs();
            PrintWriter writer = new PrintWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"));
            writer.println(context.getPackageName() + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.SDK_INT);
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
