/*
 * Caches one planning-engine instance per design id in a concurrent map shared by all callers.
 * getEptEngineServices returns the cached engine, or reads the design from the database and loads
 * it, turning a failed load into a conflict error. releaseEptEngineServices removes the entry, so
 * the next call loads again. The constructor creates the report, temporary and design-store
 * folders, and bean creation fails with UncheckedIOException when one cannot be made.
 */
package com.nokia.wsp.remoting.ept;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.nokia.eptengine.connector.common.EptConnectorContext;
import com.nokia.eptengine.service.impl.DesignFolder;
import com.nokia.eptengine.service.impl.EptEngineServicesImpl;
import com.nokia.eptengine.service.intf.IEptEngineServices;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.service.DesignService;

/**
 * One planning-engine instance per loaded design; a design is loaded from its folder on first use. At start it
 * creates the folders the service writes to.
 */
@Component
public class EptDesignInterfaceFactory {
	public enum EngineReleaseReason {
		CLOSEDESIGN
	}

	private final Map<Long, IEptEngineServices> engines = new ConcurrentHashMap<>();
	private final DesignService designService;

	public EptDesignInterfaceFactory(DesignService designService, @Value("${ngpt.output.report}") String reportFolder,
			@Value("${ngpt.output.tmp}") String tmpFolder, @Value("${ngpt.design-store}") String designStore) {
		this.designService = designService;
		try {
			for (String folder : new String[] { reportFolder, tmpFolder, designStore }) {
				Files.createDirectories(Path.of(folder));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public IEptEngineServices getEptEngineServices(WspUserSession session, long designId) throws WspMessageI18nException {
		// No lock is held: two threads that miss together both go through load, where
		// computeIfAbsent keeps only one engine.
		IEptEngineServices engine = engines.get(designId);
		if (engine == null) {
			// Throws EntityNotFoundException when no design row has this id.
			WspDesign design = designService.getDesignById(designId);
			engine = load(design);
			if (engine == null) {
				// A null from load means no folder path or an unreadable network; a null design
				// name shows as "null".
				throw new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.designLoad.conflict",
						Map.of("name", String.valueOf(design.getName()))));
			}
		}
		return engine;
	}

	/** Loads the design's folder (network.xml must read), or gives null when it cannot be loaded. */
	public IEptEngineServices load(WspDesign design) {
		IEptEngineServices engine = engines.get(design.getId());
		// A cached engine is returned even when the path is now null.
		if (engine != null || design.getDesignFolderFullPath() == null) {
			return engine;
		}
		DesignFolder folder = new DesignFolder(Path.of(design.getDesignFolderFullPath()));
		try {
			// Reads the network only to check that it loads; an IllegalStateException means the
			// design cannot be loaded, and other exceptions propagate.
			folder.network();
		} catch (IllegalStateException e) {
			return null;
		}
		return engines.computeIfAbsent(design.getId(), id -> new EptEngineServicesImpl(design, folder));
	}

	public boolean isLoaded(long designId) {
		return engines.containsKey(designId);
	}

	/** Drops the design's engine; null when it was not loaded. */
	public EptConnectorContext releaseEptEngineServices(long designId, WspUserSession session, EngineReleaseReason reason) {
		// A context comes back only when an engine was actually removed.
		return engines.remove(designId) == null ? null : new EptConnectorContext(designId);
	}
}
