// Stand-in for the planning engine: a report response (file path, or error message and HTTP status).
package com.nokia.eptengine.eptresponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;

public class EptReportResponse extends EptResponse {
	private String fileNameAndPath;
	private WspMessageI18n errorMsg;
	private Map<String, Serializable> msgParams;
	private Map<String, List<Long>> fileNameEntityMap;

	public EptReportResponse(EptResponseType responseType, String fileNameAndPath) {
		super(responseType);
		this.fileNameAndPath = fileNameAndPath;
	}

	public EptReportResponse(EptResponseType responseType, WspMessageI18n errorMsg, Map<String, Serializable> msgParams) {
		super(responseType);
		this.errorMsg = errorMsg;
		this.msgParams = msgParams;
		if (errorMsg != null) {
			getErrorWarnList().add(new EptError(EptErrorWarnType.i18n, errorMsg.getMessage()));
		}
	}

	public boolean isErrorResponse() {
		return getResponseType() == EptResponseType.Error;
	}

	public HttpStatus getHttpStatus() {
		return errorMsg != null ? errorMsg.getHttpStatus()
				: isSuccessfulResponse() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR;
	}

	public boolean hasFileNameAndPath() {
		return fileNameAndPath != null;
	}

	public String getFileNameAndPath() {
		return fileNameAndPath;
	}

	public WspMessageI18n getErrorMsg() {
		return errorMsg;
	}

	public Map<String, Serializable> getMsgParams() {
		return msgParams;
	}

	public Map<String, List<Long>> getFileNameEntityMap() {
		return fileNameEntityMap;
	}

	public void setFileNameEntityMap(Map<String, List<Long>> fileNameEntityMap) {
		this.fileNameEntityMap = fileNameEntityMap;
	}
}
