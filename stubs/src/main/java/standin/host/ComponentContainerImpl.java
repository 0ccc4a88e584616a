// Stand-in for IntelliJ IDEA: the service container of the application or of a project: creates each registered service once, on first use.
package standin.host;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Services are created by reflection through a no-argument constructor or one taking this
 * container, then get noStateLoaded and initializeComponent, so stored state is never loaded,
 * unlike the IDE. Disposable services are registered under the container. A service requested
 * again while it is being created gives null here, where the IDE reports a cyclic initialization.
 */
abstract class ComponentContainerImpl extends UserDataHolderBase implements ComponentManager {
    private final Map<String, String> definitions;
    private final Map<String, Object> instances = new HashMap<>();
    private final Set<String> creating = new HashSet<>();
    // a project's bus is under the application's
    private final MessageBus messageBus = new MessageBus(this instanceof com.intellij.openapi.project.Project
            && com.intellij.openapi.application.ApplicationManager.getApplication() != null ? com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus() : null);
    private volatile boolean disposed;

    ComponentContainerImpl(Map<String, String> definitions) {
        this.definitions = definitions;
    }

    /** Registers a ready instance, as the host does for its own services. */
    <T> void putService(Class<T> serviceClass, T instance) {
        instances.put(serviceClass.getName(), instance);
    }

    @Override
    public synchronized <T> T getService(Class<T> serviceClass) {
        String name = serviceClass.getName();
        Object instance = instances.get(name);
        if (instance == null && definitions.containsKey(name) && creating.add(name)) {
            try {
                instance = create(definitions.get(name));
                instances.put(name, instance);
            } finally {
                creating.remove(name);
            }
        }
        return serviceClass.cast(instance);
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        return getService(componentClass);
    }

    private Object create(String className) {
        try {
            Class<?> type = Class.forName(className);
            Object instance = null;
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 0 || parameters.length == 1 && parameters[0].isInstance(this)) {
                    constructor.setAccessible(true);
                    instance = parameters.length == 0 ? constructor.newInstance() : constructor.newInstance(this);
                    break;
                }
            }
            if (instance instanceof PersistentStateComponent) {
                ((PersistentStateComponent<?>) instance).noStateLoaded();
                ((PersistentStateComponent<?>) instance).initializeComponent();
            }
            if (instance instanceof com.intellij.openapi.Disposable) {
                Disposer.register(this, (com.intellij.openapi.Disposable) instance);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
    }
}
