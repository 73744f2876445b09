// Stand-in for Forge's EventBus implementation: subscribes @SubscribeEvent methods (static ones of a
// class, instance ones of an object) and lambdas, and posts events to them by priority.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    private record Listener(Object owner, Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> call) {
        boolean accepts(Event event) {
            if (type != null && !type.isInstance(event)) {
                return false;
            }
            if (generic != null && event instanceof GenericEvent<?> g) {
                Type wanted = generic instanceof ParameterizedType p ? p.getRawType() : generic;
                return wanted.equals(g.getGenericType());
            }
            return true;
        }
    }

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Class<?> c = cls; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass || m.getParameterCount() != 1) {
                    continue;
                }
                if (!isClass && c != cls && overridden(cls, m)) {
                    continue;
                }
                m.setAccessible(true);
                Type param = m.getGenericParameterTypes()[0];
                Type generic = param instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
                Object receiver = isClass ? null : target;
                listeners.add(new Listener(target, m.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(), e -> {
                    try {
                        m.invoke(receiver, e);
                    } catch (ReflectiveOperationException ex) {
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        if (cause instanceof RuntimeException r) {
                            throw r;
                        }
                        if (cause instanceof Error err) {
                            throw err;
                        }
                        throw new IllegalStateException(cause);
                    }
                }));
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent methods, but register was called anyway.");
        }
        sort();
    }

    private static boolean overridden(Class<?> cls, Method m) {
        try {
            return cls.getMethod(m.getName(), m.getParameterTypes()).getDeclaringClass() != m.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.accepts(event) || (event.isCanceled() && !l.receiveCanceled)) {
                continue;
            }
            if (l.type == null) {
                callUntyped(l, event);
            } else {
                l.call.accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** A lambda listener's event type is erased; a ClassCastException thrown by its own cast (hidden frames leave this class on top) means the event is not its type. */
    private static void callUntyped(Listener l, Event event) {
        try {
            l.call.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            String top = trace.length == 0 ? "" : trace[0].getClassName();
            if (!top.equals(EventBus.class.getName()) && !top.equals(l.owner.getClass().getName())) {
                throw e;
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
        // Unlike Forge, which reads the event type off the lambda's generic signature and delivers
        // only that type, this stub stores a null type, so accepts lets every event through and
        // post sends it to callUntyped. For a Consumer<LevelEvent.Load>, posting a
        // ServerStartedEvent fails the lambda's own cast, and callUntyped drops that
        // ClassCastException, so the listener is skipped.
        listeners.add(new Listener(listener, null, null, priority, receiveCanceled, e -> ((Consumer<Event>) listener).accept(e)));
        sort();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(listener, type, null, priority, receiveCanceled, e -> ((Consumer<Event>) listener).accept(e)));
        sort();
    }

    private void sort() {
        listeners.sort(Comparator.comparing(Listener::priority));
    }
}
