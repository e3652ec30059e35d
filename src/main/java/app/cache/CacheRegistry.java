package app.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one CacheStore per name, created on first use.
 */
public final class CacheRegistry {
    private static final Map<String, CacheStore> stores = new HashMap<>();

    /**
     * Synchronized so concurrent first calls for one name share one store; entries are never
     * removed.
     */
    public static synchronized CacheStore get(String name) {
        CacheStore store = stores.get(name);
        if (store == null) {
            store = new CacheStore();
            stores.put(name, store);
        }
        return store;
    }
}
