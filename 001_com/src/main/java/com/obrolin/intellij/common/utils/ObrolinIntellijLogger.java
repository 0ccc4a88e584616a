/*
 * Wraps a platform Logger so that plugin code logs through one object. Warnings that carry a
 * throwable are also passed to ErrorReporter unless the caller turns that off.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.utils.ErrorReporter;
import com.intellij.openapi.diagnostic.Logger;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NonNls;

public class ObrolinIntellijLogger {

  final Logger logger;

  public ObrolinIntellijLogger(Logger log) {
    this.logger = log;
  }

  public void setLevel(Level level) {
    this.logger.setLevel(level);
  }

  public void debug(@NonNls String message) {
    this.logger.debug(message);
  }

  public void info(@NonNls String message) {
    this.logger.info(message);
  }

  public void warn(@NonNls String message) {
    this.logger.warn(message);
  }
  /**
   * The two-argument form always reports externally; pass false to the three-argument form to keep
   * a warning local only.
   */
  public void warn(@NonNls String message, Throwable t) {
    warn(message, t, true);
  }
  public void warn(@NonNls String message, Throwable t, boolean alsoExternally) {
    if (alsoExternally) ErrorReporter.instance.reportWarning(t);
    this.logger.warn(message, t);
  }

}
