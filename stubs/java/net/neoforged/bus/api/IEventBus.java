// Stand-in for NeoForge's IEventBus: posts events to the @SubscribeEvent methods registered on it.
package net.neoforged.bus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IEventBus {
    private final Set<Class<?>> registered = new LinkedHashSet<>();
    private final List<Method> handlers = new ArrayList<>();

    /** Registers the static @SubscribeEvent methods of a class; a class already registered is skipped. */
    public synchronized void register(Class<?> target) {
        if (!registered.add(target)) return;
        for (Method method : target.getDeclaredMethods()) {
            // Only static handlers are found; NeoForge's bus also takes an object and registers
            // its instance handlers.
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(method);
            }
        }
    }

    public <T extends Event> T post(T event) {
        List<Method> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        // Handlers run in registration order, without the priorities and cancellation NeoForge's
        // bus applies.
        for (Method handler : snapshot) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Event handler " + handler + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }
}
