/*
 * Listener with explicit register and unregister; disposal calls unregister.
 */
package com.obrolin.intellij.common.core;

import com.intellij.openapi.Disposable;

public interface ObrolinListener extends Disposable {

    void register();

    void unregister();

    @Override
    default void dispose() {
        unregister();
    }

}
