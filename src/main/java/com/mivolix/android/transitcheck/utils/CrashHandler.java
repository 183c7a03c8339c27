package com.mivolix.android.transitcheck.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
    This is a very simple exception handler that intercepts the crash before it kills the components
    that are attached to it. This helps us by allowing us gain more insight of what is happening when
    a crash occurs with our exception traces.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Captures whatever default handler exists at construction, so create this before installing
     * it. Each crash is then passed on to the earlier handler.
     */
    public CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Pass it off to crashlytics
        FirebaseCrashlytics.getInstance().recordException(e);

        // The stack trace is rendered to a string because the logger takes text.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        printWriter.close();

        // Send the trace and the exception to the logger
        Logger.logError(TAG+" UncaughtHandlerTrace", stackTrace);
        Logger.logError(TAG+" UncaughtHandler", e.toString());

        //Pass off to the default handler to do its thing
        defaultHandler.uncaughtException(t, e);
    }
}
