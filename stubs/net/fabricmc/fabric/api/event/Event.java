// Stand-in for Fabric API's event type (no reachable registry serves Fabric API).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * For the host: calls every listener, in the order they registered.
     */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
