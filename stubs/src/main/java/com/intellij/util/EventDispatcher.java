// Stand-in for IntelliJ IDEA: dispatches calls of a listener interface to its listeners.
package com.intellij.util;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T multicaster;

    @SuppressWarnings("unchecked")
    private EventDispatcher(Class<T> listenerClass) {
        multicaster = (T) Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            for (T listener : listeners) method.invoke(listener, args);
            return null;
        });
    }

    public static <T> EventDispatcher<T> create(Class<T> listenerClass) {
        return new EventDispatcher<>(listenerClass);
    }

    public T getMulticaster() {
        return multicaster;
    }

    public void addListener(T listener) {
        listeners.add(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }
}
