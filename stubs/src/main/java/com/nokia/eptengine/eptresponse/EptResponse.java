// Stand-in for the planning engine: the answer of an engine call.
package com.nokia.eptengine.eptresponse;

import java.util.ArrayList;
import java.util.List;

import com.nokia.eptengine.enums.EptResponseType;

public class EptResponse {
	private EptResponseType responseType;
	private final List<EptError> errorWarnList = new ArrayList<>();

	public EptResponse() {
	}

	public EptResponse(EptResponseType responseType) {
		this.responseType = responseType;
	}

	/** An error response carrying the given message (i18n key or text). */
	public static <R extends EptResponse> R error(R response, String message) {
		response.getErrorWarnList().add(new EptError(EptErrorWarnType.i18n, message));
		return response;
	}

	public EptResponseType getResponseType() {
		return responseType;
	}

	public List<EptError> getErrorWarnList() {
		return errorWarnList;
	}

	public boolean isSuccessfulResponse() {
		return responseType == EptResponseType.Pass;
	}

	public String getFirstError() {
		return errorWarnList.isEmpty() ? null : errorWarnList.get(0).getMessage();
	}
}
