package org.prinevik.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, to the logger named after the calling class; debug is FINE.
 */
public final class LogUtil {

    public static void info(String className, String message) {
        log(className, Level.INFO, null, message);
    }

    public static void debug(String className, String message) {
        log(className, Level.FINE, null, message);
    }

    public static void warn(String className, String message) {
        log(className, Level.WARNING, null, message);
    }

    public static void error(String className, Throwable e, String message) {
        log(className, Level.SEVERE, e, message);
    }

    // The record names the calling class, not LogUtil, as its source
    private static void log(String className, Level level, Throwable e, String message) {
        Logger.getLogger(className).logp(level, className, null, message, e);
    }

    private LogUtil() {}
}
