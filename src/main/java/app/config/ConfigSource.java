package app.config;

/**
 * A source of configuration, held by ServiceHolder.
 */
public class ConfigSource {
}
