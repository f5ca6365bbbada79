/*
 * Creating copies the request's same-named properties onto a fresh GlobalPreference, whose fixed
 * id makes save replace the stored row. Reading looks up that id and falls back to a blank
 * instance that is not saved.
 */
package com.nokia.ngpt.app.service;

import com.nokia.ngpt.app.controller.requestdata.GlobalPreferenceRequestData;
import com.nokia.ngpt.app.model.GlobalPreference;
import com.nokia.ngpt.app.repository.GlobalPreferenceRepository;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * GlobalPreferenceService over its repository.
 */
@Service
public class GlobalPreferenceServiceImpl implements GlobalPreferenceService {

	private final GlobalPreferenceRepository repository;

	public GlobalPreferenceServiceImpl(GlobalPreferenceRepository repository) {
		this.repository = repository;
	}

	@Override
	public GlobalPreference createGlobalPreference(GlobalPreferenceRequestData requestData) {
		GlobalPreference preference = new GlobalPreference();
		// Properties are matched by name and type; id has no setter and keeps ID, and null request
		// fields clear stored values.
		BeanUtils.copyProperties(requestData, preference);
		return repository.save(preference);
	}

	@Override
	public GlobalPreference getGlobalPreference() {
		return repository.findById(GlobalPreference.ID).orElseGet(GlobalPreference::new);
	}
}
