/*
 * Modes for an entity's screen in place tokens; EDIT is the only one.
 */
package com.alrito.common.constants;

public enum ViewMode {
  EDIT
}
