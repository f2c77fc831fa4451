// Stand-in for ExoPlayer r1: a yes/no test of a value.
package com.google.android.exoplayer.util;

public interface Predicate<T> {
    boolean evaluate(T t);
}
