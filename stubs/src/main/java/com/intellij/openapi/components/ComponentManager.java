// Stand-in for IntelliJ IDEA: what holds services, components and a message bus (the application, a project).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);

    <T> T getComponent(Class<T> componentClass);

    boolean isDisposed();
}
