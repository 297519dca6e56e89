package com.android.internal.util;

/**
 * Stand-in for the device's hidden framework interface that Fresco 0.10.0 names and android-all 35
 * no longer holds (test class path only).
 */
public interface Predicate<T> {
    boolean apply(T t);
}
