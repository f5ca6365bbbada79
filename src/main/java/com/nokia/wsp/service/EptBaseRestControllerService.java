/*
 * Gives subclasses access to a design's planning engine through the shared factory, and turns
 * engine error lists into one logged i18n message.
 */
package com.nokia.wsp.service;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.nokia.eptengine.eptresponse.EptError;
import com.nokia.eptengine.service.intf.IEptEngineServices;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;

/**
 * Base of services that work on a design through the planning engine.
 */
public class EptBaseRestControllerService {
	private static final Logger LOG = LoggerFactory.getLogger(EptBaseRestControllerService.class);
	private final EptDesignInterfaceFactory eptDesignInterfaceFactory;

	public EptBaseRestControllerService(EptDesignInterfaceFactory eptDesignInterfaceFactory) {
		this.eptDesignInterfaceFactory = eptDesignInterfaceFactory;
	}

	public IEptEngineServices getEptEngineServicesForService(WspUserSession userSession, long designId)
			throws WspMessageI18nException {
		// May load the design on first use; fails with WspMessageI18nException when it cannot be
		// loaded.
		return eptDesignInterfaceFactory.getEptEngineServices(userSession, designId);
	}

	/** The message of the engine errors (key or text; several are joined), else of the default key; logged. */
	public WspMessageI18n getI18nLogError(List<EptError> errors, String defaultI18nKey) {
		// Null errors and null messages are skipped. For example, messages "A" and "B" become "A;
		// B", which is passed to the formatter as the key, while no message at all falls back to
		// defaultI18nKey.
		List<String> messages = errors == null ? List.of()
				: errors.stream().map(EptError::getMessage).filter(Objects::nonNull).toList();
		WspMessageI18n message = WspSimpleMsgI18nFormatter
				.create(messages.isEmpty() ? defaultI18nKey : String.join("; ", messages));
		// Logged at error level on every call, including the default-key case.
		LOG.error("Engine error: {}", message.getMessage());
		return message;
	}
}
