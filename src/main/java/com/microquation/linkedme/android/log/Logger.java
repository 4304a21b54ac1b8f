package com.microquation.linkedme.android.log;

public interface Logger {
    /**
     * VERBOSE through ASSERT use the same numbers as the android.util.Log priorities, so a level
     * can be passed to Log.println unchanged.
     */
    int ALL     = 1;
    int VERBOSE = 2;
    int DEBUG   = 3;
    int INFO    = 4;
    int WARN    = 5;
    int ERROR   = 6;
    int ASSERT  = 7;
    /**
     * As a threshold, ALL lets every level through and NONE, above ASSERT, blocks every named
     * level.
     */
    int NONE    = 8;

    void setLevel(int logLevel);

    int getLevel();

    boolean isLoggable(int level);

    void verbose(String msg);

    void verbose(String msg, Throwable throwable);

    void verbose(String tag, String msg);

    void verbose(String tag, String msg, Throwable throwable);

    void debug(String msg);

    void debug(String msg, Throwable throwable);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable throwable);

    void info(String msg);

    void info(String msg, Throwable throwable);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable throwable);

    void warn(String msg);

    void warn(String msg, Throwable throwable);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);

    void error(String msg);

    void error(String msg, Throwable throwable);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    void log(int level, String tag, String msg, Throwable throwable);

    void log(int level, String tag, String msg, Throwable throwable, boolean force);
}
