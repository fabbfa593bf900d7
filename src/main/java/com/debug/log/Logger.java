/*
 * Static helpers that write to the Android log at info, debug, error or verbose level. Each joins
 * any number of values with spaces and tags the line with the calling class and method, read from
 * the stack.
 */
package com.debug.log;

import android.util.Log;

/**
 * The one logger of the app and its libraries: each call logs under the calling class's name.
 */
public final class Logger {

    private static final String TAG = "Launcher";

    private Logger() {
    }

    public static void log(Object... values) {
        Log.i(caller(), join(values));
    }

    public static void debug(Object... values) {
        Log.d(caller(), join(values));
    }

    public static void error(Object... values) {
        Log.e(caller(), join(values));
    }

    public static void trace() {
        Log.v(caller(), "trace");
    }

    public static void logValues(String name, Object... values) {
        Log.d(caller(), name + ": " + join(values));
    }

    private static String join(Object... values) {
        StringBuilder text = new StringBuilder();
        // Values go through StringBuilder.append, so null prints as "null"; ("x", 3) gives "x 3".
        for (Object value : values) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(value);
        }
        return text.toString();
    }

    private static String caller() {
        // Index 0 is caller() and 1 the public Logger method; index 2 is its caller. So every
        // public method must call caller() directly. A call from Foo.bar gives the tag
        // "Launcher/Foo.bar".
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            String name = stack[2].getClassName();
            return TAG + "/" + name.substring(name.lastIndexOf('.') + 1) + "." + stack[2].getMethodName();
        }
        return TAG;
    }
}
