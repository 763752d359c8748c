/*
 * Leveled logging contract: a threshold getter and setter, an isLoggable test, and five level
 * families (v, d, i, w, e). Each family takes a message alone, with a throwable, with a tag, or
 * with both, and two raw log methods take a priority plus an optional force flag.
 */
package cc.selvozo.linkactive.log;

/**
 * 日志接口
 */
public interface Logger {
    /**
     * 日志级别
     */
    int ALL = 1, VERBOSE = 2, DEBUG = 3, INFO = 4, WARN = 5, ERROR = 6, ASSERT = 7, NONE = 8;

    /**
     * Levels are ordered by number, so in DefaultLogger a threshold of NONE (8) blocks every level
     * through ASSERT (7), and ALL (1) passes them all.
     */
    void setLogLevel(int logLevel);

    boolean isLoggable(int level);

    int getLogLevel();

    void v(String msg);

    void v(String msg, Throwable tr);

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void d(String msg);

    void d(String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void i(String msg);

    void i(String msg, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void w(String msg);

    void w(String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String msg);

    void e(String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void log(int priority, String tag, String msg, Throwable tr);

    /**
     * When force is true, an implementation writes the message regardless of the threshold.
     */
    void log(int priority, String tag, String msg, Throwable tr, boolean force);
}
