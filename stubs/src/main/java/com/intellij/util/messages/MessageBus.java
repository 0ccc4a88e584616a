// Stand-in for IntelliJ IDEA: a message bus that delivers each published call to every subscriber, on the publishing thread.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
    private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

    public MessageBusConnection connect() {
        List<Runnable> undo = new ArrayList<>();
        return new MessageBusConnection() {
            @Override
            public <L> void subscribe(Topic<L> topic, L handler) {
                List<Object> list = subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
                list.add(handler);
                synchronized (undo) {
                    undo.add(() -> list.remove(handler));
                }
            }

            @Override
            public void disconnect() {
                synchronized (undo) {
                    undo.forEach(Runnable::run);
                    undo.clear();
                }
            }
        };
    }

    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection connection = connect();
        Disposer.register(parent, connection);
        return connection;
    }

    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            for (Object handler : subscribers.getOrDefault(topic, List.of())) {
                try {
                    method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        });
    }
}
