/*
 * Creates designs for controller tests from named sample folders on the test class path. Each call
 * copies the sample's top-level files into a new folder under the configured design store, saves a
 * plan, and saves a design pointing at that folder. The design is stored complete-valid and
 * release-managed. Its generated id is returned for use in request paths.
 */
package com.nokia.wsp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;

import com.nokia.ngpt.app.model.enums.DesignState;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspDesignRepository;
import com.nokia.wsp.datamodel.WspPlan;
import com.nokia.wsp.datamodel.WspPlanRepository;

/** Inserts designs whose folders are copies of the samples under src/test/resources/designs. */
public final class TestDesigns {

	private TestDesigns() {
	}

	/** Copies the sample to a fresh folder under ngpt.design-store and saves a ready, valid design on it. */
	public static long insert(ApplicationContext ctx, String sample, String owner) {
		try {
			Path store = Files.createDirectories(Path.of(ctx.getEnvironment().getProperty("ngpt.design-store")));
			// createTempDirectory appends a random part, so repeated inserts of one sample for one
			// owner never share a folder. The folder name also becomes the design name.
			Path folder = Files.createTempDirectory(store, owner + "-" + sample + "-");
			// getFile needs the sample as a directory on disk, and Files.list yields only its
			// direct entries, so nested folders are not copied with their contents.
			Path source = new ClassPathResource("designs/" + sample).getFile().toPath();
			try (Stream<Path> files = Files.list(source)) {
				for (Path file : files.toList()) {
					Files.copy(file, folder.resolve(file.getFileName()));
				}
			}
			WspPlan plan = new WspPlan();
			plan.setName(owner + "-plan");
			WspDesign design = new WspDesign();
			design.setName(folder.getFileName().toString());
			design.setPlan(ctx.getBean(WspPlanRepository.class).save(plan));
			design.setDesignState(DesignState.COMPLETE_VALID);
			design.setNeReleaseManaged(true);
			design.setDesignFolderFullPath(folder.toAbsolutePath().toString());
			return ctx.getBean(WspDesignRepository.class).save(design).getId();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
