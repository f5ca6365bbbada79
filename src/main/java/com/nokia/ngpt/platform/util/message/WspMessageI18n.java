package com.nokia.ngpt.platform.util.message;

import java.io.Serializable;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * An i18n message: its key, its text, the HTTP status it answers with and the parameters filled into the text.
 */
public class WspMessageI18n implements Serializable {

	private String messageId;
	private String message;
	private HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
	private Map<String, Serializable> params;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(HttpStatus httpStatus) {
		this.httpStatus = httpStatus;
	}

	public Map<String, Serializable> getParams() {
		return params;
	}

	public void setParams(Map<String, Serializable> params) {
		this.params = params;
	}
}
