package com.alrito.common.utilities;

import java.util.List;

public class CollectionsUtility {

  /**
   * The first element, or null for a null or empty list.
   */
  public static <T> T getFirst(List<T> list) {
    // A list whose first element is null also gives null, the same as an empty list.
    return ObjectChecker.isEmptyOrNull(list) ? null : list.get(0);
  }
}
