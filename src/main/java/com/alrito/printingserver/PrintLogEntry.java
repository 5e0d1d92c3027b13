/*
 * A mutable bean for one print log row: which entity was printed, the url the request came from,
 * and whether it succeeded. The tests read these rows from the window's log list.
 */
package com.alrito.printingserver;

/**
 * One row of the print log.
 */
public class PrintLogEntry {
	private String entityType;
	private String entityCode;
	private String entityId;
	private String fromUrl;
	private boolean success;

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getEntityCode() {
		return entityCode;
	}

	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getFromUrl() {
		return fromUrl;
	}

	public void setFromUrl(String fromUrl) {
		this.fromUrl = fromUrl;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String toString() {
		// Example: "SalesInvoice SI-1 (42) printed". An unset field prints as "null".
		return entityType + " " + entityCode + " (" + entityId + ") " + (success ? "printed" : "failed");
	}
}
