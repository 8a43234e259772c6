/*
 * Each method maps one log level to the android.util.Log call of the same letter and passes the
 * message unchanged; the three-argument e also passes the throwable. The private constructor keeps
 * the class purely static.
 */
package tv.belsario.utils;

import android.util.Log;

/**
 * The library's log: every call goes to android.util.Log under the caller's tag.
 */
public final class Logger {

    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
