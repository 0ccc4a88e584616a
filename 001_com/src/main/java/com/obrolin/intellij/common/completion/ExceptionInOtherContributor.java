/*
 * Wraps a failure from another completion contributor together with the message to log for it.
 * logException logs that message at warn level with this exception attached. getRuntimeCause
 * returns the cause only when it is a RuntimeException and null otherwise.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionInOtherContributor extends RuntimeException {

    private static final long serialVersionUID = 1389474608620919134L;
    @NotNull
    private String logMessage;

    public ExceptionInOtherContributor(@NotNull String logMessage, Throwable cause) {
        super(cause);
        this.logMessage = logMessage;
    }

    public void logException() {
        ObrolinUtils.LOG.warn(this.logMessage, this);
    }

    @Nullable
    public RuntimeException getRuntimeCause() {
        return ObjectUtils.tryCast(getCause(), RuntimeException.class);
    }
}
