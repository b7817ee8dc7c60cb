// Stand-in for Fabric API's Event: listeners in registration order, which the host calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public static <T> Event<T> create() {
        Event<T> event = new Event<>();
        ALL.add(event);
        return event;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }

    /** Drops every listener, so a new host in the same JVM starts from scratch. */
    public static void resetAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
