/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 0.14.1
 * calls and which android-all 15 (Robolectric's framework jar) no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
