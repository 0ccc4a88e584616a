/*
 * Adapts the service layer's ObrolinLogger to the IDE's Logger by passing each message, at the
 * same level, to the Logger given at construction, so service code logs into the IDE log.
 */
package com.obrolin.intellij.utils;

import com.obrolin.service.connector.ObrolinLogger;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NonNls;

public class ObrolinIntellijLogger extends ObrolinLogger {

    final Logger logger;

    public ObrolinIntellijLogger (Logger log) {
        this.logger = log;
    }

    @Override
    public void debug(@NonNls String message) {
        logger.debug(message);
    }

    @Override
    public void info(@NonNls String message) {
        logger.info(message);
    }

    @Override
    public void error(@NonNls String message) {
        logger.error(message);
    }

    @Override
    public void warn(@NonNls String message) {
        logger.warn(message);
    }
}
