/*
 * Loads messages.properties from the classpath once, when the class initializes, and builds
 * WspMessageI18n objects from it. create looks the key up and replaces each {name} placeholder
 * with its parameter. It then takes the HTTP status from the key's last dot-separated segment. A
 * key with no text passes through unchanged as the message, with the default status 500. The
 * Exception overload reuses the message an i18n exception already carries and treats any other
 * exception's message as a key or plain text.
 */
package com.nokia.ngpt.platform.util.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.HttpStatus;

/**
 * Builds {@link WspMessageI18n} from the keys of messages.properties. The HTTP status comes from the key's last segment
 * (e.g. err.x.notFound gives 404); a text that is no key is kept as the message, with status 500.
 */
public final class WspSimpleMsgI18nFormatter {

	/**
	 * If the file is absent the properties stay empty, so every key takes the pass-through branch.
	 * An I/O failure during loading is rethrown unchecked while the class initializes.
	 */
	private static final Properties MESSAGES = load();
	/**
	 * The keys are lowercase because the segment is lowercased before lookup. A segment not listed
	 * here maps to 500.
	 */
	private static final Map<String, HttpStatus> STATUS_BY_SEGMENT = Map.of("internalerror", HttpStatus.INTERNAL_SERVER_ERROR,
			"badrequest", HttpStatus.BAD_REQUEST, "notfound", HttpStatus.NOT_FOUND, "conflict", HttpStatus.CONFLICT,
			"forbidden", HttpStatus.FORBIDDEN);

	private WspSimpleMsgI18nFormatter() {
	}

	public static WspMessageI18n create(String key, Map<String, Serializable> params) {
		WspMessageI18n i18n = new WspMessageI18n();
		i18n.setMessageId(key);
		i18n.setParams(params);
		// A null key skips the lookup, which gives a null message with status 500.
		String text = key == null ? null : MESSAGES.getProperty(key);
		// In the pass-through case the params are still stored but nothing is substituted.
		if (text == null) {
			i18n.setMessage(key);
			return i18n;
		}
		if (params != null) {
			for (Map.Entry<String, Serializable> param : params.entrySet()) {
				// Every occurrence is replaced literally. For example, "Design {0} not found" with
				// {"0"→"7"} gives "Design 7 not found". A null value becomes "null", and a
				// placeholder with no parameter stays as written.
				text = text.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
			}
		}
		i18n.setMessage(text);
		// For example, "err.design.notFound" gives "notfound" and so 404, while "err.x.other"
		// gives 500. A key with no dot is used whole.
		String segment = key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		i18n.setHttpStatus(STATUS_BY_SEGMENT.getOrDefault(segment, HttpStatus.INTERNAL_SERVER_ERROR));
		return i18n;
	}

	public static WspMessageI18n create(String keyOrText) {
		return create(keyOrText, null);
	}

	/**
	 * An i18n exception's own message object is returned as-is. Any other exception's message goes
	 * through create(String), so a null message yields a null message with status 500.
	 */
	public static WspMessageI18n create(Exception e) {
		if (e instanceof WspMessageI18nException i18nException) {
			return i18nException.getI18n();
		}
		return create(e.getMessage());
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = WspSimpleMsgI18nFormatter.class.getResourceAsStream("/messages.properties")) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
