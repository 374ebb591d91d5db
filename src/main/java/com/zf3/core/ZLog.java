/*
 * Static logging front end that hands each message and its tag to native code. The exception
 * variants first append the Throwable's stack trace to the text.
 */
package com.zf3.core;

import android.util.Log;

/**
 * Every public method goes through one of five native sinks. Verbose and trace both end in the
 * same verbose sink.
 */
public class ZLog {
    /**
     * tmpl is forwarded unchanged, with no formatting applied.
     */
    public static void verbose(String tag, String tmpl) {
        logVerbose(tag, tmpl);
    }

    private static native void logVerbose(String tag, String message);

    public static void trace(String tag, String tmpl) {
        logVerbose(tag, tmpl);
    }

    public static void debug(String tag, String tmpl) {
        logDebug(tag, tmpl);
    }

    /**
     * The stack trace from Log.getStackTraceString is joined after a newline, so "load failed"
     * becomes "load failed\n" followed by the trace lines. tmpl is passed as a %s argument, so
     * percent signs in it are not interpreted.
     */
    public static void debugException(String tag, String tmpl, Throwable exception) {
        String message = String.format("%s\n%s", tmpl, Log.getStackTraceString(exception));
        logDebug(tag, message);
    }

    public static void debugMessage(String tag, String message) {
        logDebug(tag, message);
    }

    private static native void logDebug(String tag, String message);

    public static void info(String tag, String tmpl) {
        logInfo(tag, tmpl);
    }

    private static native void logInfo(String tag, String message);

    public static void warning(String tag, String tmpl) {
        logWarning(tag, tmpl);
    }

    public static void warningException(String tag, String tmpl, Throwable exception) {
        String message = String.format("%s\n%s", tmpl, Log.getStackTraceString(exception));
        logWarning(tag, message);
    }

    private static native void logWarning(String tag, String message);

    /**
     * Builds the same message and uses the same sink as warningException.
     */
    public static void warnWithCause(String tag, String tmpl, Throwable exception) {
        String message = String.format("%s\n%s", tmpl, Log.getStackTraceString(exception));
        logWarning(tag, message);
    }

    /**
     * Produces the same output as errorMessage; both reach the native error sink.
     */
    public static void error(String tag, String tmpl) {
        logError(tag, tmpl);
    }

    public static void errorException(String tag, String tmpl, Throwable exception) {
        String message = String.format("%s\n%s", tmpl, Log.getStackTraceString(exception));
        logError(tag, message);
    }

    public static void errorMessage(String tag, String message) {
        logError(tag, message);
    }

    private static native void logError(String tag, String message);
}
