/*
 * Holds the given ConfigSource together with the CacheStore that CacheRegistry returns for
 * "common", both fixed at construction.
 */
package app.storage;

import app.cache.CacheRegistry;
import app.cache.CacheStore;
import app.config.ConfigSource;

public final class ServiceHolder {
    private final ConfigSource config;
    private final CacheStore commonStore;

    public ServiceHolder(ConfigSource config) {
        this.config = config;
        this.commonStore = CacheRegistry.get("common");
    }
}
