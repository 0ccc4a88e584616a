package com.obrolin.intellij.common.completion;

/**
 * Timeout that also records whether the query was a cache hit. Unchecked: callers catch it where
 * they handle a timeout, without each method on the way declaring it.
 */
public class QueryTimeoutException extends RuntimeException {

  private final boolean cacheHit;

  public QueryTimeoutException(boolean cacheHit) {
    this.cacheHit = cacheHit;
  }

  public boolean isCacheHit() {
    return cacheHit;
  }
}
