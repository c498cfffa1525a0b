package com.android.internal.util;

/**
 * Stand-in for the platform's hidden Predicate interface, which Fresco 1.3.0's image pipeline uses and
 * which Android 15 (Robolectric's android-all, the host here) no longer has.
 */
public interface Predicate<T> {
	boolean apply(T t);
}
