/*
 * Null, emptiness and equality checks that accept any object, including null.
 */
package com.alrito.common.utilities;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectChecker {

  /**
   * True for null, an empty string, an empty collection and an empty map.
   */
  public static boolean isEmptyOrNull(Object value) {
    if (value == null) return true;
    if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
    if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
    if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
    // Any other type, such as an array or the number 0, counts as not empty.
    return false;
  }

  public static String toStringOrEmpty(Object value) {
    // Example: null gives "", and 42 gives "42".
    return value == null ? "" : value.toString();
  }

  public static boolean areNotEqual(Object first, Object second) {
    return !Objects.equals(first, second);
  }
}
