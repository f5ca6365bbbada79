// Stand-in for the planning engine: the page request its list operations take.
package com.nokia.eptengine.service.data;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class WspSimplePageRequest extends PageRequest {

	public WspSimplePageRequest(Pageable pageable) {
		super(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort());
	}
}
