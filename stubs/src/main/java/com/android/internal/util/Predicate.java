// Stand-in for a host class: Fresco 0.12 needs this Android-internal interface, which the
// Robolectric android-all jar of SDK 35 no longer holds.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
