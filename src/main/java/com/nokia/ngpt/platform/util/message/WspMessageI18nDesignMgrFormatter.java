/*
 * Turns positional parameters into a map keyed by their index as text, so
 * WspSimpleMsgI18nFormatter can fill placeholders {0}, {1}, ... by name.
 */
package com.nokia.ngpt.platform.util.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds {@link WspMessageI18n} from a key whose text takes positional parameters {0}, {1}, ...
 */
public final class WspMessageI18nDesignMgrFormatter {

	private WspMessageI18nDesignMgrFormatter() {
	}

	public static WspMessageI18n messageWithParams(String key, String... params) {
		Map<String, Serializable> named = new LinkedHashMap<>();
		// For example, params ("D1", "5") give {"0"→"D1", "1"→"5"}. LinkedHashMap keeps that order
		// in the message's params.
		for (int i = 0; i < params.length; i++) {
			named.put(String.valueOf(i), params[i]);
		}
		return WspSimpleMsgI18nFormatter.create(key, named);
	}
}
