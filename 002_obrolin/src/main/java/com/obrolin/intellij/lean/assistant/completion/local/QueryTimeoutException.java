/*
 * A timeout from a completion query that also records whether the result came from a cache hit.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import java.util.concurrent.TimeoutException;

public class QueryTimeoutException extends TimeoutException {
    private final boolean cacheHit;

    public QueryTimeoutException(boolean cacheHit){
        super();
        this.cacheHit = cacheHit;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }
}
