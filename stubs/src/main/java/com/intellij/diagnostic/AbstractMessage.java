// Stand-in for IntelliJ IDEA: an entry of the IDE's error log.
package com.intellij.diagnostic;

public abstract class AbstractMessage {
    public abstract Throwable getThrowable();
}
