/*
 * Exercises the report REST endpoints end to end through MockMvc in a full Spring Boot context,
 * acting as rep-user. Each test inserts a design fixture with TestDesigns.insert, requests a
 * spreadsheet or JSON, and checks status codes, error bodies and sheet contents. The helper file()
 * sends a request with a CSRF token and asserts a 200 with an attachment Content-Disposition. The
 * helper rows() then reads the returned bytes as an XLSX workbook and flattens each row of the
 * first sheet into a comma-joined string, so a whole sheet can be compared as a list of strings.
 */
package com.nokia.wsp.controller.reports;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.wsp.TestDesigns;
import com.nokia.wsp.datamodel.scheduler.Scrm;
import com.nokia.wsp.datamodel.scheduler.ScrmRepository;

@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "rep-user")
class ReportControllerTest {
	@Autowired
	MockMvc mvc;
	/**
	 * Passed to TestDesigns.insert to create fixtures, and used to look up repositories directly.
	 */
	@Autowired
	ApplicationContext ctx;

	/** The first sheet's rows, cells joined by ','. */
	static List<String> rows(ResultActions result) throws Exception {
		// The whole response body is read into memory, and try-with-resources closes the workbook
		// once the rows are copied out.
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(result.andReturn().getResponse().getContentAsByteArray()))) {
			List<String> rows = new ArrayList<>();
			// Iterating a POI sheet visits only rows that physically exist, so blank rows never
			// appear in the result.
			for (Row row : book.getSheetAt(0)) {
				// DataFormatter renders each cell as it would display, so a numeric 1 compares as
				// "1" rather than "1.0". The row iterator yields only defined cells, so missing
				// cells add no empty field.
				rows.add(StreamSupport.stream(row.spliterator(), false).map(new DataFormatter()::formatCellValue).collect(Collectors.joining(",")));
			}
			return rows;
		}
	}

	/**
	 * The CSRF token is added even to GETs so one helper serves every method, and the status is
	 * checked before any caller parses the body.
	 */
	ResultActions file(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.with(csrf())).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", containsString("attachment; filename=")));
	}

	/**
	 * Every single quote becomes a double quote, so JSON written this way cannot contain an
	 * apostrophe inside a value.
	 */
	String json(String body) {
		return body.replace('\'', '"');
	}

	@Test
	void bomSettingsReadUpdateRefuseAndApplyToBomBoq() throws Exception {
		// Returns the id of the new design, which every URL below uses.
		long id = TestDesigns.insert(ctx, "base", "rep");
		// A fresh design starts with a spare percentage of 0.
		mvc.perform(get("/api/designs/{id}/bomSettings", id)).andExpect(status().isOk()).andExpect(jsonPath("$.sparePercentage").value(0));
		mvc.perform(put("/api/designs/{id}/bomSettings", id).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"sparePercentage\":50}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.designId").value(id));
		// 101 is outside the inclusive 0 to 100 range and is refused with 400. The next GET still
		// reads 50, showing the refused PUT changed nothing.
		mvc.perform(put("/api/designs/{id}/bomSettings", id).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"sparePercentage\":101}"))
				.andExpect(status().isBadRequest()).andExpect(content().string(containsString("sparePercentage must be between 0 and 100")));
		mvc.perform(get("/api/designs/{id}/bomSettings", id)).andExpect(jsonPath("$.sparePercentage").value(50));
		// An unknown design id gives 404 rather than default settings.
		mvc.perform(get("/api/designs/{id}/bomSettings", 987654)).andExpect(status().isNotFound());
		// With 50% spares, one card yields one spare, for a total of 2, so the half spare is not
		// dropped. BOQ lists each part per network element.
		assertEquals(List.of("Network element,Part number,Cards,Spares,Total", "NE1,AMP,1,1,2", "NE1,EC,1,1,2", "NE2,AMP,1,1,2",
				"NE2,EC,1,1,2", "NE2,WSS,1,1,2"), rows(file(get("/api/designs/{id}/l0?reportType=BOQ", id))));
		// BOM sums the BOQ rows by part number across elements: AMP has 1+1=2 cards, 50% of 2 is 1
		// spare, total 3. WSS exists only on NE2, so it stays at 1 card.
		assertEquals(List.of("Part number,Cards,Spares,Total", "AMP,2,1,3", "EC,2,1,3", "WSS,1,1,2"),
				rows(file(get("/api/designs/{id}/l0?reportType=BOM", id))));
	}

	@Test
	void scrmPagesAndFilters() throws Exception {
		// Rows are saved straight through the repository, and the customer names are prefixed with
		// rep- so the filters below ignore data from other tests.
		ScrmRepository repo = ctx.getBean(ScrmRepository.class);
		for (String customer : new String[] { "rep-Acme", "rep-acme north", "rep-other" }) {
			Scrm scrm = new Scrm();
			scrm.setCustomer(customer);
			repo.save(scrm);
		}
		// The customer filter ignores case and matches substrings, so REP-ACME finds two of the
		// three rows. Range items=1-5 starts at index 1, leaving one row, which Content-Range
		// reports as items 1-1/2.
		mvc.perform(get("/api/scrm?customer=REP-ACME").header("Range", "items=1-5")).andExpect(status().isOk())
				.andExpect(header().string("Content-Range", "items 1-1/2")).andExpect(jsonPath("$[0].customer").value("rep-acme north"))
				.andExpect(jsonPath("$.length()").value(1));
		// Without a Range header all matches come back: three rows give items 0-2/3.
		mvc.perform(get("/api/scrm?customer=rep-")).andExpect(header().string("Content-Range", "items 0-2/3"));
		// An unknown filter parameter and a malformed Range header are both refused with 400.
		mvc.perform(get("/api/scrm?colour=red")).andExpect(status().isBadRequest());
		mvc.perform(get("/api/scrm").header("Range", "items=x")).andExpect(status().isBadRequest());
	}

	@Test
	void l0ReportFiltersDemands() throws Exception {
		// The grown fixture holds demand D1 (100GE on OT100, NE1-NE2) and demand D2 (10GE on OT10,
		// NE2-NE3).
		long id = TestDesigns.insert(ctx, "grown", "rep");
		// clientType is compared case-insensitively, so 10ge keeps only D2.
		assertEquals(List.of("Id,Name,Client type,OT,Route,Hops", "2,D2,10GE,OT10,NE2 - NE3,1"),
				rows(file(get("/api/designs/{id}/l0?reportType=CLIENT_RATE_SPECIFIC&clientType=10ge", id))));
		// One is subtracted for the header row, leaving the two selected demands.
		assertEquals(2, rows(file(get("/api/designs/{id}/l0?reportType=AVAILABLE_RESOURCE_SPECIFIC&otList=OT10,OT100&entityIds=1,2", id))).size() - 1);
		// An entity id that is not in the design gives 404, with the cause prefixed by "Report
		// generation failed: ".
		mvc.perform(get("/api/designs/{id}/l0?reportType=CLIENT_RATE_SPECIFIC&entityIds=99", id)).andExpect(status().isNotFound())
				.andExpect(content().string("Report generation failed: Demand 99 not found in the design"));
		// L0_GMPLS is not accepted by the l0 endpoint, which answers 400.
		mvc.perform(get("/api/designs/{id}/l0?reportType=L0_GMPLS", id)).andExpect(status().isBadRequest());
	}

	@Test
	void clientRateSpecificAndFormData() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "rep");
		// The same report can take its filters as a JSON body; otList OT100 keeps only D1.
		assertEquals(List.of("Id,Name,Client type,OT,Route,Hops", "1,D1,100GE,OT100,NE1 - NE2,1"),
				rows(file(post("/api/designs/{id}/clientRateSpecific", id).contentType(MediaType.APPLICATION_JSON)
						.content(json("{'reportType':'CLIENT_RATE_SPECIFIC','otList':['OT100']}")))));
		// content().json compares leniently, so only the sets of client types and OTs are checked,
		// not their order.
		mvc.perform(get("/api/designs/{id}/availableResourceSpecificFormData", id)).andExpect(status().isOk())
				.andExpect(content().json(json("{'clientTypes':['100GE','10GE'],'otList':['OT10','OT100']}")));
	}

	@Test
	void channelViewOmsAndOch() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "rep");
		// The URL ends at layerType= so each call appends a layer and its entity list.
		String url = "/api/designs/{id}/reports/channelView?showRestorations=false&layerType=";
		// The OMS layer gives one row per requested OMS with the demand it carries.
		assertEquals(List.of("OMS id,OMS,Demand id,Demand,Client type,OT", "1,NE1-NE2,1,D1,100GE,OT100", "2,NE2-NE3,2,D2,10GE,OT10"),
				rows(file(get(url + "OMS&entityList=1,2", id))));
		// The OCH layer takes a single demand id and lists that demand's hops with their OMS ids.
		assertEquals(List.of("Hop,From,To,OMS id", "1,NE2,NE3,2"), rows(file(get(url + "OCH&entityList=2", id))));
		// Two ids on the OCH layer are refused with 400.
		mvc.perform(get(url + "OCH&entityList=1,2", id)).andExpect(status().isBadRequest())
				.andExpect(content().string(containsString("OCH takes exactly one entity")));
		// OMS id 3 is not in the design, which gives 404.
		mvc.perform(get(url + "OMS&entityList=3", id)).andExpect(status().isNotFound());
	}

	@Test
	void gmplsByType() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "rep");
		String url = "/api/designs/{id}/reports/gmpls?reportType=";
		// scopeOrSequenceId is read per report type; L0_GMPLS is given 0 and lists every demand
		// with its OMS.
		assertEquals(List.of("Id,Name,Route,Hops,OMS", "1,D1,NE1 - NE2,1,1", "2,D2,NE2 - NE3,1,2"),
				rows(file(get(url + "L0_GMPLS&scopeOrSequenceId=0", id))));
		assertEquals(List.of("Step,Failed OMS,Demand id,Demand", "1,NE1-NE2,1,D1", "2,NE2-NE3,2,D2"),
				rows(file(get(url + "L0_NRA_SEQUENCE&scopeOrSequenceId=2", id))));
		assertEquals(List.of("Failed OMS,Demand id,Demand,Route", "NE2-NE3,2,D2,NE2 - NE3"),
				rows(file(get(url + "L0_NRA_SCOPE&scopeOrSequenceId=2", id))));
		// A scope id the design lacks gives 404.
		mvc.perform(get(url + "L0_NRA_SCOPE&scopeOrSequenceId=9", id)).andExpect(status().isNotFound());
	}

	@Test
	void wizardGenerateThenView() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "rep");
		// Generating returns JSON whose reportFiles object holds two entries keyed by file path.
		String body = mvc.perform(post("/api/reports/{id}/wizardReport/generate", id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json("{'reportType':'CLIENT_RATE_SPECIFIC'}"))).andExpect(status().isOk())
				.andExpect(jsonPath("$.reportFiles.length()").value(2)).andReturn().getResponse().getContentAsString();
		// The first key is used as the relative path to view the generated file.
		String file = new ObjectMapper().readTree(body).get("reportFiles").fieldNames().next();
		assertEquals(List.of("Id,Name,Client type,OT,Route,Hops", "1,D1,100GE,OT100,NE1 - NE2,1"),
				rows(file(post("/api/reports/{id}/wizardReport/view", id).contentType(MediaType.APPLICATION_JSON)
						.content(json("{'relativeFilePath':'" + file + "'}")))));
		// With sourceNode NE3 only D2, routed NE2 - NE3, is selected, so the L0_GMPLS file maps to
		// [2].
		mvc.perform(post("/api/reports/{id}/wizardReport/generate", id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json("{'reportType':'L0_GMPLS','sourceNode':'NE3'}"))).andExpect(status().isOk())
				.andExpect(content().string(containsString("/wizard/L0_GMPLS.xlsx\":[2]}")));
		// BOM is not a wizard report type: the response is 400 with validationSucceeded false.
		mvc.perform(post("/api/reports/{id}/wizardReport/generate", id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json("{'reportType':'BOM'}"))).andExpect(status().isBadRequest()).andExpect(jsonPath("$.validationSucceeded").value(false));
		// A relative path that climbs out with .. and an absolute path elsewhere both give 404, so
		// view serves only files it can resolve inside its own report area.
		for (String path : new String[] { id + "/../../../../../pom.xml", new File("pom.xml").getAbsolutePath() }) {
			mvc.perform(post("/api/reports/{id}/wizardReport/view", id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
					.content(json("{'relativeFilePath':'" + path + "'}"))).andExpect(status().isNotFound());
		}
	}

	@Test
	void networkOptimization() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "rep");
		String url = "/api/designs/{id}/reports/networkOptimizationReport?layerType=";
		// The TRAIL layer compares hops with the shortest path: D1 has 1 hop against a shortest of
		// 1, so it is Optimal.
		assertEquals(List.of("Demand id,Demand,Hops,Shortest hops,Result", "1,D1,1,1,Optimal"), rows(file(get(url + "TRAIL&entityList=1", id))));
		assertEquals(List.of("OMS id,OMS,Channels,Demands", "2,NE2-NE3,1,D2"), rows(file(get(url + "OMS&entityList=2", id))));
		// OTS is not an accepted layer for this report and gives 400.
		mvc.perform(get(url + "OTS&entityList=2", id)).andExpect(status().isBadRequest());
	}
}
