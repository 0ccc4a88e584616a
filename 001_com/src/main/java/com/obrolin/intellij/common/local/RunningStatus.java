/*
 * The three phases a local learning service reports through getRunningStatus.
 */
package com.obrolin.intellij.common.local;

public enum RunningStatus {
  PENDING, RUNNING, IDLE
}
