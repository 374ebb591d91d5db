// Stand-in for the game's native engine (a C++ shared library on a phone): it records every call
// the Java side makes into the engine, answers from settings a test or run may change, and makes
// at start what the engine makes at launch.
package com.zf3.engine;

import com.zf3.input.AndroidInputManager;
import com.zf3.memory.LowMemoryListener;
import com.zf3.notifications.AndroidNotificationManager;
import com.zf3.threads.AndroidThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Engine {
    /** One call into the engine: the Java class, the native method and its arguments. */
    public static final class Call {
        public final String className;
        public final String method;
        public final List<Object> args;

        Call(String className, String method, Object[] args) {
            this.className = className;
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(className).append('.').append(method).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                text.append(i == 0 ? "" : ", ").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
            }
            return text.append(')').toString();
        }
    }

    // The engine's answers to the Java side.
    public static volatile boolean acceptText = true;
    public static volatile boolean consentGiven = false;
    public static volatile boolean locationAllowed = false;
    public static volatile boolean coppaRestricted = false;
    public static volatile HashMap<String, String> targetParameters = new HashMap<String, String>();

    private static final List<Call> calls = new ArrayList<Call>();
    private static final StringBuilder log = new StringBuilder();
    private static long lastHandle = 1000;

    // What the engine made at launch; null while it is stopped.
    public static AndroidThreadManager threadManager;
    public static AndroidInputManager inputManager;
    public static LowMemoryListener lowMemoryListener;
    public static AndroidNotificationManager notificationManager;

    private Engine() { }

    public static void record(Class<?> javaClass, String method, Object... args) {
        Call call = new Call(javaClass.getSimpleName(), method, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("[engine] " + call);
    }

    /** The calls received so far, in order. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** The calls of one native method, in order. */
    public static List<Call> calls(String method) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Forgets the recorded calls and the log, and restores the default answers. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        synchronized (log) {
            log.setLength(0);
        }
        acceptText = true;
        consentGiven = false;
        locationAllowed = false;
        coppaRestricted = false;
        targetParameters = new HashMap<String, String>();
    }

    public static synchronized long newHandle() {
        return ++lastHandle;
    }

    static void log(String level, String tag, String message) {
        String line = level + "/" + tag + ": " + message;
        System.out.println("[log] " + line);
        synchronized (log) {
            log.append(line).append('\n');
        }
    }

    /** The log text kept since the last reset. */
    public static String logText() {
        synchronized (log) {
            return log.toString();
        }
    }

    static void start() {
        threadManager = new AndroidThreadManager(newHandle());
        inputManager = new AndroidInputManager(newHandle());
        lowMemoryListener = new LowMemoryListener(newHandle());
        notificationManager = new AndroidNotificationManager(newHandle());
    }

    static void stop() {
        if (threadManager == null) {
            return;
        }
        threadManager.cleanup();
        inputManager.cleanup();
        lowMemoryListener.invalidate();
        threadManager = null;
        inputManager = null;
        lowMemoryListener = null;
        notificationManager = null;
    }
}
