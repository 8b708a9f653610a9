package org.fenvedor.android;

/**
 * A function that Java code calls with plain values.
 */
public interface Callback {
    void invokeWith(Object... args);

    void invokeWithArray(Object[] args);
}
