// Stand-in for IntelliJ IDEA: a message bus that delivers each published call to every subscriber, on the publishing thread;
// what the application's bus carries reaches the projects' buses too.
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
    private final List<MessageBus> children = new CopyOnWriteArrayList<>();

    public MessageBus() {
    }

    /** A bus under the parent (a project's under the application's). */
    public MessageBus(MessageBus parent) {
        if (parent != null) parent.children.add(this);
    }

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
            deliver(topic, method, args);
            return null;
        });
    }

    private void deliver(Topic<?> topic, java.lang.reflect.Method method, Object[] args) throws Throwable {
        for (Object handler : subscribers.getOrDefault(topic, List.of())) {
            try {
                method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        // Every topic reaches child buses here; an IntelliJ Topic's broadcast direction can stop
        // that.
        for (MessageBus child : children) {
            child.deliver(topic, method, args);
        }
    }
}
