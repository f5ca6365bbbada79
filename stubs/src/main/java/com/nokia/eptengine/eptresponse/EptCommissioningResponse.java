// Stand-in for the planning engine: a commissioning report response (the file path).
package com.nokia.eptengine.eptresponse;

import com.nokia.eptengine.enums.EptResponseType;

public class EptCommissioningResponse extends EptResponse {
	private final String content;

	public EptCommissioningResponse(EptResponseType responseType, String content) {
		super(responseType);
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
