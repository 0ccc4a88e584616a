package com.obrolin.intellij.common.completion;

import java.util.concurrent.TimeoutException;

/**
 * Timeout that also records whether the query was a cache hit.
 */
public class QueryTimeoutException extends TimeoutException {

  private final boolean cacheHit;

  public QueryTimeoutException(boolean cacheHit) {
    this.cacheHit = cacheHit;
  }

  public boolean isCacheHit() {
    return cacheHit;
  }
}
