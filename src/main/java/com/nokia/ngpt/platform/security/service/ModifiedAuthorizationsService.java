package com.nokia.ngpt.platform.security.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Names of logged-in users whose account changed; their next request reloads it.
 */
@Service
public class ModifiedAuthorizationsService {

	private final Set<String> usernames = ConcurrentHashMap.newKeySet();

	public boolean add(String username) {
		return usernames.add(username);
	}

	/** @return whether the user was recorded; the record is dropped */
	public boolean consume(String username) {
		return usernames.remove(username);
	}
}
