package io.agora.fpa.proxy;

/**
 * The lowest level that the service logs; the ordinal is the level.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN;

    public int getLevel() {
        return ordinal();
    }
}
