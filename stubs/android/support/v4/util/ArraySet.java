/*
 * Stand-in for the Android support library's ArraySet (28.x), which is not served here: a JDK set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
