// Stand-in for the framework's EventsManager: events are handlers that the host application
// registers by name; running one returns what the handler computed.
package briletix.framework.api;

import cronapi.Var;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class EventsManager {

    private static final Map<String, Supplier<Object>> EVENTS = new ConcurrentHashMap<>();

    /**
     * Registers the handler of an event; a null handler removes it.
     */
    public static void register(String name, Supplier<Object> handler) {
        if (handler == null) {
            EVENTS.remove(name);
        } else {
            EVENTS.put(name, handler);
        }
    }

    public static boolean hasEvent(String name) {
        return EVENTS.containsKey(name);
    }

    public static Var executeEventOnTransaction(String name) {
        return Var.valueOf(EVENTS.get(name).get());
    }
}
