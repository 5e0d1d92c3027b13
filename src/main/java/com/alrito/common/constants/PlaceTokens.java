package com.alrito.common.constants;

public class PlaceTokens {

  /**
   * The place token of an entity's screen in the ERP web client, e.g. "#SalesInvoice/42/EDIT".
   */
  public static String getEditPlaceToken(String entityType, String entityId, ViewMode mode) {
    // mode is written by its enum name, so EDIT gives "/EDIT".
    return "#" + entityType + "/" + entityId + "/" + mode;
  }
}
