package com.obrolin.intellij.common.local;

/**
 * A single-method interface for anything that can report its current RunningStatus.
 */
public interface RunningStatusRetriever {

  RunningStatus getRunningStatus();

}
