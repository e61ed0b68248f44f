/*
 * Prefixes each message with its tag and a colon and passes the line to AxLog's matching level,
 * through one eagerly created instance.
 */
package com.belneza.connect;

import com.belneza.connect.jni.ax.AxLog;

/**
 * Writes a tagged message to the application log at the chosen level.
 */
public class LogManager {
    private static final LogManager sInstance = new LogManager();

    public static LogManager getInstance() {
        return sInstance;
    }

    public void debug(String tag, String message) {
        // For example debug("Net", "up") logs "Net: up".
        AxLog.d(tag + ": " + message);
    }

    public void info(String tag, String message) {
        AxLog.i(tag + ": " + message);
    }

    public void warning(String tag, String message) {
        AxLog.w(tag + ": " + message);
    }

    public void error(String tag, String message) {
        AxLog.e(tag + ": " + message);
    }
}
