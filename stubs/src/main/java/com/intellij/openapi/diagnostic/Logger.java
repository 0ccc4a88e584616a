// Stand-in for IntelliJ IDEA: the IDE's logger (warnings and errors go to standard error).
package com.intellij.openapi.diagnostic;

import org.apache.log4j.Level;

public class Logger {
    private final String category;
    private volatile Level level = Level.INFO;

    private Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Debug and info messages are dropped here whatever the level, while IntelliJ writes them to
     * its log.
     */
    public void debug(String message) {
    }

    public void info(String message) {
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    private void log(Level at, String message, Throwable t) {
        if (!at.isGreaterOrEqual(level)) return;
        System.err.println("[" + at + "] " + category + ": " + message + (t == null ? "" : " (" + t + ")"));
    }

    public void error(Throwable t) {
        error(String.valueOf(t));
    }
}
