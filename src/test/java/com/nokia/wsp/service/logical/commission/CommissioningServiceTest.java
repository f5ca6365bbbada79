/*
 * Tests CommissioningServiceImpl directly inside a Spring Boot context, on designs inserted with
 * TestDesigns. It checks commissioning dialog data, single-system and all-systems file generation,
 * metadata search, download and delete of published files, and delta files built from two designs
 * or from one auto-discovered design. Generated XML is read with values(), which collects the
 * distinct node values an XPath selects, so assertions compare sets regardless of order or
 * repeats. request() builds a CommissionRequest for one system with a chosen release key.
 */
package com.nokia.wsp.service.logical.commission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.nokia.eptengine.eptresponse.EptTSDelta;
import com.nokia.eptengine.service.data.WspSimplePageRequest;
import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.ngpt.app.model.enums.DesignState;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.TestDesigns;
import com.nokia.wsp.controller.requestdata.DeltaCommissioningRequest;
import com.nokia.wsp.controller.responsedata.commission.CommissionReqSystem;
import com.nokia.wsp.controller.responsedata.commission.CommissionRequest;
import com.nokia.wsp.controller.responsedata.commission.CommissionRestContainer;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspDesignRepository;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.DesignService;

@SpringBootTest
@AutoConfigureMockMvc
class CommissioningServiceTest {
	private static final WspUserSession SESSION = new WspUserSession("design-commissioner", null);
	/**
	 * One page of 50, large enough to hold every fixture's content.
	 */
	private static final WspSimplePageRequest ALL = new WspSimplePageRequest(PageRequest.of(0, 50));

	@Autowired
	ApplicationContext ctx;
	@Autowired
	CommissioningServiceImpl service;
	@Autowired
	DesignService designService;

	/**
	 * The XPath should select attributes or text; getNodeValue gives null for element nodes.
	 */
	private static Set<String> values(File xml, String xpath) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
		Set<String> result = new HashSet<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(nodes.item(i).getNodeValue());
		}
		return result;
	}

	/**
	 * Only the release key and system id vary; the NE identifier and file name are fixed.
	 */
	private static CommissionRequest request(String release, long systemId) {
		CommissionRequest request = new CommissionRequest();
		CommissionReqSystem system = new CommissionReqSystem();
		system.id = systemId;
		request.selectedSystems = List.of(system);
		request.eptNfmtReleaseKey = release;
		request.neIdentifier = "SID";
		request.fileName = "design-file";
		return request;
	}

	@Test
	void dialogDataIsPagedAndRefusedForAnInvalidDesign() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "design-dialog");
		// With a page size of 1 a single container comes back, while getTotalElements still
		// reports 2.
		Page<CommissionRestContainer> page = service.getDesignForCommissioning(SESSION, id,
				new WspSimplePageRequest(PageRequest.of(0, 1)));
		CommissionRestContainer data = page.getContent().get(0);
		assertEquals(2, page.getTotalElements());
		assertEquals(List.of("SYS1"), data.systems.stream().map(SystemDto::getName).toList());
		// fromAndToNe maps id 2 to its two end elements, NE2 and NE3.
		assertEquals(List.of("NE2", "NE3"), List.of(data.fromAndToNe.get(2L)));
		assertFalse(data.nfmtVersions.isEmpty());

		// A second copy of the fixture is marked INCOMPLETE and saved. The service then returns a
		// container with error set instead of throwing.
		long invalid = TestDesigns.insert(ctx, "grown", "design-dialog");
		WspDesign other = designService.getDesignById(invalid);
		other.setDesignState(DesignState.INCOMPLETE);
		ctx.getBean(WspDesignRepository.class).save(other);
		assertNotNull(service.getDesignForCommissioning(SESSION, invalid, ALL).getContent().get(0).error);
	}

	@Test
	void fileHoldsTheSelectedSystemAndIncompatibleReleasesAreRefused() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "design-file");
		// Release 25.6 with system 2 writes only SYS2 and its elements NE2 and NE3.
		File file = service.generateCommissioningFile(SESSION, id, request("25.6", 2), ALL).getFile();
		assertEquals(Set.of("NE2", "NE3"), values(file, "//NetworkElement/@name"));
		assertEquals(Set.of("SYS2"), values(file, "//System/@name"));

		// Release 24.12 is refused for this system with an "Invalid NE release" message.
		WspMessageI18nException refused = assertThrows(WspMessageI18nException.class,
				() -> service.generateCommissioningFile(SESSION, id, request("24.12", 2), ALL));
		assertTrue(refused.getMessage().contains("Invalid NE release"));
	}

	@Test
	void allSystemsAreWrittenWithAutoDiscoveredMarksOnlyInFlowThrough() throws Exception {
		long id = TestDesigns.insert(ctx, "ad", "design-all");
		Path plain = Files.createTempDirectory("design-all");
		Path flow = Files.createTempDirectory("design-all");
		// The overload with a session writes into plain, and the one without writes into flow;
		// each produces Commission-all.xml with both systems.
		assertEquals(HttpStatus.OK, service.generateCommissioningForAllSystems(SESSION, id, plain.toString()).getStatusCode());
		assertEquals(HttpStatus.OK, service.generateCommissioningForAllSystems(id, flow.toString()).getStatusCode());
		for (Path folder : List.of(plain, flow)) {
			assertEquals(Set.of("SYS1", "SYS2"), values(folder.resolve("Commission-all.xml").toFile(), "//System/@name"));
		}
		// Only the file written without a session carries autoDiscovered attributes, and it holds
		// both true and false.
		assertTrue(values(plain.resolve("Commission-all.xml").toFile(), "//@autoDiscovered").isEmpty());
		assertEquals(Set.of("true", "false"), values(flow.resolve("Commission-all.xml").toFile(), "//@autoDiscovered"));
	}

	@Test
	void metadataSearchDownloadAndDelete() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "design-metadata");
		WspDesign design = designService.getDesignById(id);
		File file = service.generateCommissioningFile(SESSION, id, request("25.6", 2), ALL).getFile();
		// Stores metadata with the description "Design grown first" for SYS2, which the searches
		// below run against.
		service.writeCommissioningFileMetaData(SESSION, design, design.getPlan(), null, "Design grown first", "25.6",
				file.getPath(), List.of(new SystemDto(2, "SYS2", "25.0")));
		// The search "grown FIRST" matches the description regardless of case, while "other"
		// matches nothing.
		assertEquals(List.of("SYS2"), service.getDesignDetailsUsingSearch(SESSION, id, "grown FIRST", null, design.getName())
				.get(0).systemNames());
		assertTrue(service.getDesignDetailsUsingSearch(SESSION, id, "other", null, null).isEmpty());

		String folder = file.getParent();
		// A copy named Commission-all.xml lets the download with null succeed. With false, the
		// service looks for a file the folder lacks and reports NOT_FOUND.
		Files.copy(file.toPath(), Path.of(folder, "Commission-all.xml"));
		assertEquals("Commission-all.xml", service.downloadPublishedCommissioningFile(folder, null).getFilename());
		WspMessageI18nException missing = assertThrows(WspMessageI18nException.class,
				() -> service.downloadPublishedCommissioningFile(folder, false));
		assertEquals(HttpStatus.NOT_FOUND, missing.getI18n().getHttpStatus());

		Path outside = Files.createTempDirectory("design-metadata");
		// A folder outside the design's own area is refused and left on disk, while the design's
		// own folder is deleted.
		assertThrows(WspMessageI18nException.class, () -> service.deleteCommissioningFile(SESSION, id, outside.toString()));
		assertTrue(Files.exists(outside));
		service.deleteCommissioningFile(SESSION, id, folder);
		assertFalse(Files.exists(Path.of(folder)));
	}

	@Test
	void deltaBetweenDesignsHoldsOnlyTheNewTrailsElements() throws Exception {
		DeltaCommissioningRequest request = new DeltaCommissioningRequest();
		request.setBaseDesignBranchId(TestDesigns.insert(ctx, "base", "design-delta"));
		request.setTargetDesignBranchId(TestDesigns.insert(ctx, "grown", "design-delta"));
		// EptTSDelta(2) selects trail 2, so the delta holds only the elements on NE2-NE3 and the
		// cards and ports that trail adds.
		File delta = service.generateDeltaCommissioning(SESSION, request, List.of(new EptTSDelta(2)), null).getFile();
		assertEquals(Set.of("NE2", "NE3"), values(delta, "//NetworkElement/@name"));
		// NE2 gains only the card in slot 1/4 with port 1/4/1, while NE3 gains slots 1/1 and 1/3.
		assertEquals(Set.of("1/4"), values(delta, "//NetworkElement[@name='NE2']//Card/@slot"));
		assertEquals(Set.of("1/1", "1/3"), values(delta, "//NetworkElement[@name='NE3']//Card/@slot"));
		assertEquals(Set.of("1/4/1"), values(delta, "//NetworkElement[@name='NE2']//Port/@portNum"));
		assertEquals(Set.of("SYS2"), values(delta, "//System/@name"));

		// After a run whose target was already open, the next run still releases the reference it loaded.
		EptDesignInterfaceFactory engines = ctx.getBean(EptDesignInterfaceFactory.class);
		// The target is loaded before either run, and the run is repeated so the second starts
		// from the state the first left behind.
		engines.load(designService.getDesignById(request.getTargetDesignBranchId()));
		service.generateDeltaCommissioning(SESSION, request, List.of(new EptTSDelta(2)), null);
		service.generateDeltaCommissioning(SESSION, request, List.of(new EptTSDelta(2)), null);
		assertFalse(engines.isLoaded(request.getBaseDesignBranchId()));
	}

	@Test
	void deltaOfAnAutoDiscoveredDesignHoldsOnlyPlannedElements() throws Exception {
		long id = TestDesigns.insert(ctx, "ad", "design-ad-delta");
		// In the ad fixture only the planned parts of NE1 appear in the delta: cards 1/3 and 2/1,
		// and ports 2 to 4 on card 1/3.
		File delta = service.deltaUsingOneDesign(id, null).getFile();
		assertEquals(Set.of("NE1"), values(delta, "//NetworkElement/@name"));
		assertEquals(Set.of("1/3", "2/1"), values(delta, "//Card/@slot"));
		assertEquals(Set.of("1/3/2", "1/3/3", "1/3/4"), values(delta, "//Port/@portNum"));
		assertEquals(Set.of("SYS1"), values(delta, "//System/@name"));
		assertEquals(Set.of("NE1"), values(delta, "//SystemNode/@networkElement"));
		// A Commission-all.xml is also written next to the delta, and it carries no autoDiscovered
		// attributes.
		assertTrue(values(new File(delta.getParent(), "Commission-all.xml"), "//@autoDiscovered").isEmpty());
	}
}
