// Stand-in for Fabric API's Event: keeps the registered listeners for the host to call.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners in the order they were registered. */
    public List<T> listeners() {
        return listeners;
    }
}
