package com.dorvilor.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Static logger of the SDK over android.util.Log. The one-message forms log under the tag
 * "Artisan". After {@link #init(Context, String)} every line is also appended to a file in the
 * app's files directory.
 */
public final class ArtisanDebug {

    /** Tag used by the forms that take no tag. */
    public static final String TAG = "Artisan";

    /** Null until init() runs; then every logged line is appended to it. */
    private static volatile File logFile;

    private ArtisanDebug() {
    }

    /**
     * Also writes every following line to the given file in context.getFilesDir().
     *
     * @param context  any context of the app
     * @param fileName the name of the log file, for example "ArtisanLogFile.txt"
     */
    public static void init(Context context, String fileName) {
        logFile = new File(context.getFilesDir(), fileName);
    }

    /** Logs a debug message under the tag "Artisan". */
    public static void d(String msg) {
        d(TAG, msg);
    }

    /** Logs a debug message under the given tag. */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg, null);
    }

    /** Logs an error message under the tag "Artisan". */
    public static void e(String msg) {
        e(TAG, msg);
    }

    /** Logs an error message under the given tag. */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg, null);
    }

    /** Logs an error message and its cause under the tag "Artisan". */
    public static void e(String msg, Throwable throwable) {
        e(TAG, msg, throwable);
    }

    /** Logs an error message and its cause under the given tag. */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        append("E", tag, msg, throwable);
    }

    /** Logs an info message under the tag "Artisan". */
    public static void i(String msg) {
        i(TAG, msg);
    }

    /** Logs an info message under the given tag. */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        append("I", tag, msg, null);
    }

    /** Logs a verbose message under the tag "Artisan". */
    public static void v(String msg) {
        Log.v(TAG, msg);
        append("V", TAG, msg, null);
    }

    /** Logs a warning under the tag "Artisan". */
    public static void w(String msg) {
        w(TAG, msg);
    }

    /** Logs a warning under the given tag. */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg, null);
    }

    /**
     * Appends one line (and the stack trace, if any) to the log file. A failed write is reported
     * to logcat only, so logging never throws.
     */
    private static void append(String level, String tag, String msg, Throwable throwable) {
        File file = logFile;
        if (file == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(DateUtils.format(new Date())).append(' ').append(level).append('/')
                .append(tag).append(": ").append(msg).append('\n');
        if (throwable != null) {
            line.append(Log.getStackTraceString(throwable)).append('\n');
        }
        synchronized (ArtisanDebug.class) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line.toString());
            } catch (IOException ex) {
                Log.w(TAG, "Could not write to the log file " + file + ": " + ex.getMessage());
            }
        }
    }
}
