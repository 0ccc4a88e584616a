/*
 * Timestamps one run and computes its elapsed time in whole seconds.
 */
package com.obrolin.intellij.common.local;

import java.util.Date;

public class RunningState {

  private final Date created;
  private long started = 0L;
  private long finished;
  private long elapsed;

  public RunningState() {
    this.created = new Date();
  }

  public long getStarted() {
    return started;
  }

  public long getElapsed() {
    return elapsed;
  }

  public void started() {
    started = System.currentTimeMillis();
  }

  /**
   * Integer division truncates, so 2,999 ms gives 2. Without a prior started() call, started stays
   * 0 and elapsed becomes seconds since the epoch.
   */
  public void finished() {
    finished = System.currentTimeMillis();
    elapsed = (finished - started) / 1000;
  }
}
