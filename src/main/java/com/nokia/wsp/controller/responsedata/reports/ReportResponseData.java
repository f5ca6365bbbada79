/*
 * Carries a wizard report's outcome: a success flag, an optional message, errors keyed by message
 * id, and generated files mapped to their entity ids. The getters return the live
 * insertion-ordered maps, so callers fill reportFiles through its getter.
 */
package com.nokia.wsp.controller.responsedata.reports;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Wizard report result: generated files (path relative to the report folder) with their entity ids, or the errors. */
public class ReportResponseData {
	/**
	 * Starts true, so a run counts as successful until a caller clears it.
	 */
	private boolean validationSucceeded = true;
	private String errorMessage;
	private final Map<String, Map<String, Serializable>> errors = new LinkedHashMap<>();
	private final Map<String, List<Long>> reportFiles = new LinkedHashMap<>();

	public boolean isValidationSucceeded() {
		return validationSucceeded;
	}

	public void setValidationSucceeded(boolean validationSucceeded) {
		this.validationSucceeded = validationSucceeded;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Map<String, Map<String, Serializable>> getErrors() {
		return errors;
	}

	/**
	 * A repeated message id replaces its earlier parameters.
	 */
	public void addError(String messageId, Map<String, Serializable> params) {
		errors.put(messageId, params);
	}

	public Map<String, List<Long>> getReportFiles() {
		return reportFiles;
	}
}
