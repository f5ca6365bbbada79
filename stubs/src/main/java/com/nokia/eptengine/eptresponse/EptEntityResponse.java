// Stand-in for the planning engine: a response carrying a result.
package com.nokia.eptengine.eptresponse;

import com.nokia.eptengine.enums.EptResponseType;

public class EptEntityResponse<T> extends EptResponse {
	private final T entity;

	public EptEntityResponse(EptResponseType responseType, T entity) {
		super(responseType);
		this.entity = entity;
	}

	public T getEntity() {
		return entity;
	}
}
