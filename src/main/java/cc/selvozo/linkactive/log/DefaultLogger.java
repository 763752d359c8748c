/*
 * Logger implementation that writes through android.util.Log, using LinkedME.TAG as the default
 * tag. For each level, the shorter overloads all funnel into the (tag, msg, throwable) form, which
 * writes only if isLoggable passes. The Context constructor sets an INFO threshold and fetches a
 * PrefHelper. The int constructor leaves prefHelper null, so only forced log calls write anything.
 */
package cc.selvozo.linkactive.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.referral.PrefHelper;

/**
 * 日志类
 */
public class DefaultLogger implements Logger {
    private static final String TAG = LinkedME.TAG;
    /**
     * Minimum level that can be written; a call at a lower number is dropped.
     */
    private int logLevel;
    private PrefHelper prefHelper;

    /**
     * Chains to the int constructor first, so the threshold starts at INFO, and only then attaches
     * PrefHelper.
     */
    public DefaultLogger(Context ctx) {
        this(Logger.INFO);
        prefHelper = PrefHelper.getInstance(ctx);
    }

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Both conditions must hold: the level is at or above the threshold, and PrefHelper reports
     * debug mode. With debug off, or with no PrefHelper (the level-only constructor), nothing is
     * logged at any level. For example, a threshold of INFO (4) passes WARN (5) and blocks DEBUG (3).
     */
    @Override
    public boolean isLoggable(int level) {
        return this.logLevel <= level && prefHelper != null && prefHelper.isDebug();
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void v(String msg) {
        v(TAG, msg);
    }

    @Override
    public void v(String msg, Throwable tr) {
        v(TAG, msg, tr);
    }

    @Override
    public void v(String tag, String msg) {
        // A null throwable is passed on, and Log.v accepts it and prints just the message.
        v(tag, msg, null);
    }

    @Override
    @SuppressLint("LogTagMismatch")
    public void v(String tag, String msg, Throwable tr) {
        if (isLoggable(Logger.VERBOSE))
            Log.v(tag, msg, tr);
    }

    @Override
    public void d(String msg) {
        d(TAG, msg);
    }

    @Override
    public void d(String msg, Throwable tr) {
        d(TAG, msg, tr);
    }

    @Override
    public void d(String tag, String msg) {
        d(tag, msg, null);
    }

    @Override
    @SuppressLint("LogTagMismatch")
    public void d(String tag, String msg, Throwable tr) {
        if (isLoggable(Logger.DEBUG))
            Log.d(tag, msg, tr);
    }

    @Override
    public void i(String msg) {
        i(TAG, msg);
    }

    @Override
    public void i(String msg, Throwable tr) {
        i(TAG, msg, tr);
    }

    @Override
    public void i(String tag, String msg) {
        i(tag, msg, null);
    }

    @Override
    @SuppressLint("LogTagMismatch")
    public void i(String tag, String msg, Throwable tr) {
        if (isLoggable(Logger.INFO))
            Log.i(tag, msg, tr);
    }

    @Override
    public void w(String msg) {
        w(TAG, msg);
    }

    @Override
    public void w(String msg, Throwable tr) {
        w(TAG, msg, tr);
    }

    @Override
    public void w(String tag, String msg) {
        w(tag, msg, null);
    }

    @Override
    @SuppressLint("LogTagMismatch")
    public void w(String tag, String msg, Throwable tr) {
        if (isLoggable(Logger.WARN))
            Log.w(tag, msg, tr);
    }

    @Override
    public void e(String msg) {
        e(TAG, msg);
    }

    @Override
    public void e(String msg, Throwable tr) {
        e(TAG, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
        e(tag, msg, null);
    }

    @Override
    @SuppressLint("LogTagMismatch")
    public void e(String tag, String msg, Throwable tr) {
        if (isLoggable(Logger.ERROR))
            Log.e(tag, msg, tr);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        // Non-forced form: it writes only when isLoggable(priority) passes.
        log(priority, tag, msg, tr, false);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr, boolean force) {
        // force skips both the threshold and the debug-mode check. The priority is passed straight
        // to Log.println; VERBOSE to ASSERT (2 to 7) have the same numbers as the android.util.Log
        // priorities.
        if (force || isLoggable(priority))
            Log.println(priority, tag, msg);
    }
}
