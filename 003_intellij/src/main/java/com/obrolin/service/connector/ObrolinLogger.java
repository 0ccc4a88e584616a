package com.obrolin.service.connector;

/**
 * Where the client library writes its log lines; the host application supplies one.
 */
public abstract class ObrolinLogger {

    public abstract void debug(String message);

    public abstract void info(String message);

    public abstract void error(String message);

    public abstract void warn(String message);
}
