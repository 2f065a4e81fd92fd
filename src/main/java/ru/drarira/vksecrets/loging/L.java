package ru.drarira.vksecrets.loging;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug and verbose messages get a "[Class:method:line]: " prefix; error messages are logged
 * without it.
 */
public class L {
    /**
     * Report a debug log message
     */
    public static void d(String msg) {
        Log.d("myLogs", getLocation() + msg);
    }

    /**
     * Report a verbose log message
     */
    public static void v(String msg) {
        Log.v("myLogs", getLocation() + msg);
    }

    /**
     * Report an error log message
     */
    public static void e(String msg) {
        Log.e("myLogs", msg);
    }

    /**
     * Get the current code location
     *
     * @return A string with the class name, method name, and line number of the
     * current location of execution.
     */
    private static String getLocation() {
        // Frames are skipped until this class is reached, and the first frame after it from
        // another class is the caller.
        final String className = L.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        for (int i = 0; i < traces.length; i++) {
            StackTraceElement trace = traces[i];

            try {
                if (found) {
                    // startsWith also passes frames of nested classes of L, whose names begin with
                    // the same prefix.
                    if (!trace.getClassName().startsWith(className)) {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                    continue;
                }
            } catch (ClassNotFoundException e) {}
        }

        // Returned when no caller frame is found or its class cannot be loaded.
        return "[]: ";
    }

    @SuppressWarnings("rawtypes")
    private static String getClassName(Class clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }

            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }
}
