package com.nokia.wsp.service.helper;

import org.springframework.stereotype.Component;

import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;

/**
 * Opens designs in the planning engine.
 */
@Component
public class EptDesignOperationsClient {
	private final EptDesignInterfaceFactory factory;

	public EptDesignOperationsClient(EptDesignInterfaceFactory factory) {
		this.factory = factory;
	}

	public boolean isDesignLoaded(long designId) {
		return factory.isLoaded(designId);
	}

	/** The loaded design, or null when its folder cannot be loaded. */
	public WspDesign loadDesign(WspDesign design) throws WspMessageI18nException {
		return factory.load(design) == null ? null : design;
	}
}
