package app.cache;

/**
 * A named cache store, handed out by CacheRegistry.
 */
public class CacheStore {
}
