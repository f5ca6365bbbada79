// Stand-in for the planning engine: one page of a list.
package com.nokia.eptengine.eptresponse;

import java.util.List;

import org.springframework.data.domain.Pageable;

import com.nokia.eptengine.enums.EptResponseType;

public class EptPageResponse<T> extends EptResponse {
	private final List<T> content;
	private final long totalElements;

	/** The page of all that the pageable selects. */
	public EptPageResponse(List<T> all, Pageable pageable) {
		super(EptResponseType.Pass);
		int from = (int) Math.min(pageable.getOffset(), all.size());
		this.content = all.subList(from, (int) Math.min((long) from + pageable.getPageSize(), all.size()));
		this.totalElements = all.size();
	}

	public List<T> getContent() {
		return content;
	}

	public long getTotalElements() {
		return totalElements;
	}
}
