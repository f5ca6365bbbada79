/*
 * Drives the custom PLR REST endpoints end to end through MockMvc against a full Spring Boot
 * context, with every request running as the mock user cplr-user. Report specs are created with
 * spec, which returns the new id that later CRUD and report calls pass as a parameter. Viewer
 * calls first get a plrFilePath from a form endpoint and feed it to the row, diagram and download
 * endpoints. Downloads go through file and are then compared as CSV text, or unpacked by sheets
 * into one string per sheet name and row. Spec names differ between tests because most tests leave
 * their specs behind, and a reused name would be refused as taken.
 */
package com.nokia.wsp.service.report;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;
import com.nokia.wsp.TestDesigns;
import com.nokia.wsp.datamodel.WspDesignRepository;

/**
 * The mock user name set here is what the owner field of a new spec is expected to hold.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "cplr-user")
class CustomPlrTest {
	/**
	 * Two sheets whose columns must all appear in the column list for their sheet; json turns the
	 * single quotes into double quotes.
	 */
	static final String SHEETS = "[{'sheetName':'Path','columns':['demand','node']},{'sheetName':'Levels','columns':['node','power']}]";
	@Autowired
	MockMvc mvc;
	/**
	 * The context is used to insert test designs and to reach the design repository.
	 */
	@Autowired
	ApplicationContext ctx;

	/**
	 * Adds a CSRF token so that POST, PUT, DELETE and multipart requests pass Spring Security's
	 * CSRF check; plain GETs go through mvc directly.
	 */
	ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.with(csrf()));
	}

	/**
	 * Every single quote becomes a double quote, so {'fileName':'x'} is sent as {"fileName":"x"};
	 * a value can therefore never hold a literal apostrophe.
	 */
	static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
		return request.contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"'));
	}

	/**
	 * The name is pasted into the JSON unescaped, so it must not contain quotes. JsonPath yields
	 * an Integer for small ids, so the result goes through Number before widening to long.
	 */
	long spec(String name) throws Exception {
		return ((Number) JsonPath.read(call(json(post("/api/customPlrSpec"), "{'fileName':'" + name + "','sheets':" + SHEETS + "}"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.id")).longValue();
	}

	/**
	 * Fails unless the response is 200 and sent as an attachment; the caller then reads it as text
	 * or bytes.
	 */
	MockHttpServletResponse file(MockHttpServletRequestBuilder request) throws Exception {
		return call(request).andExpect(status().isOk()).andExpect(header().string("Content-Disposition", startsWith("attachment; filename=")))
				.andReturn().getResponse();
	}

	/** Each sheet's name, then its rows with cells joined by ','. */
	static List<String> sheets(byte[] xlsx) throws Exception {
		List<String> lines = new ArrayList<>();
		// XSSFWorkbook reads only the OOXML xlsx format; the try block closes the workbook.
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			for (Sheet sheet : book) {
				lines.add(sheet.getSheetName());
				// Rows that were never created are skipped, and row.forEach skips missing cells,
				// so a gap in a row leaves no empty field.
				for (Row row : sheet) {
					List<String> cells = new ArrayList<>();
					// DataFormatter renders a cell as Excel would show it, so the numeric -1.0
					// becomes "-1" here while the CSV report keeps "-1.0".
					row.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
					lines.add(String.join(",", cells));
				}
			}
		}
		return lines;
	}

	@Test
	void specCrudAndColumnList() throws Exception {
		// Hamcrest contains matches the whole list in order, so Levels must offer exactly power
		// then osnr.
		mvc.perform(get("/api/customPlrColumnList")).andExpect(jsonPath("$.Path[0]").value("demand"))
				.andExpect(jsonPath("$.Levels").value(contains("power", "osnr")));
		long id = spec("cplr-crud");
		// sheets[1].columns[1] is the power column of the Levels sheet in SHEETS.
		mvc.perform(get("/api/customPlrSpec").param("fileName", "cplr-crud")).andExpect(jsonPath("$.id").value(id))
				.andExpect(jsonPath("$.owner").value("cplr-user")).andExpect(jsonPath("$.sheets[1].columns[1]").value("power"));
		// The PUT replaces both the name and the sheet list of the spec whose id is given as
		// customPlrId.
		call(json(put("/api/customPlrSpec").param("customPlrId", "" + id), "{'fileName':'cplr-crud2','sheets':[{'sheetName':'S','columns':['osnr']}]}"))
				.andExpect(status().isOk());
		mvc.perform(get("/api/customPlrSpecById/{id}", id)).andExpect(jsonPath("$.fileName").value("cplr-crud2"))
				.andExpect(jsonPath("$.sheets[0].columns[0]").value("osnr"));
		mvc.perform(get("/api/customPlrSpecList")).andExpect(jsonPath("$[*].fileName", hasItem("cplr-crud2")));
		// Delete by name answers with the remaining specs, which must no longer include the
		// deleted one.
		call(delete("/api/customPlrSpec").param("fileName", "cplr-crud2")).andExpect(jsonPath("$[*].fileName", not(hasItem("cplr-crud2"))));
		mvc.perform(get("/api/customPlrSpecById/{id}", id)).andExpect(status().isNotFound());
		long other = spec("cplr-crud3");
		// JSON ids decode as Integer, so the expected id is cast to int; a Long would never be
		// equal.
		call(delete("/api/customPlrSpecById/{id}", other)).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", not(hasItem((int) other))));
	}

	@Test
	void specRefusesTakenNamesUnknownColumnsAndSameSheetNames() throws Exception {
		long id = spec("cplr-rule1");
		// This spec only exists so that its name is taken when the first spec is renamed below.
		spec("cplr-rule2");
		// Creating a spec under a name already in use is refused with 409.
		call(json(post("/api/customPlrSpec"), "{'fileName':'cplr-rule1','sheets':" + SHEETS + "}")).andExpect(status().isConflict());
		call(json(put("/api/customPlrSpec").param("customPlrId", "" + id), "{'fileName':'cplr-rule2','sheets':" + SHEETS + "}"))
				.andExpect(status().isConflict());
		// Updating a spec while keeping its own name succeeds, so the name check must leave out
		// the spec being updated.
		call(json(put("/api/customPlrSpec").param("customPlrId", "" + id), "{'fileName':'cplr-rule1','sheets':" + SHEETS + "}"))
				.andExpect(status().isOk());
		// The column gain is absent from every sheet's allowed list, so the spec is refused as a
		// bad request.
		call(json(post("/api/customPlrSpec"), "{'fileName':'cplr-rule3','sheets':[{'sheetName':'S','columns':['gain']}]}"))
				.andExpect(status().isBadRequest());
		// Two sheets named S are refused even though each column is allowed.
		call(json(post("/api/customPlrSpec"), "{'fileName':'cplr-rule3','sheets':[{'sheetName':'S','columns':['node']},{'sheetName':'S','columns':['power']}]}"))
				.andExpect(status().isBadRequest());
		// Deleting a name that no spec holds gives 404.
		call(delete("/api/customPlrSpec").param("fileName", "cplr-none")).andExpect(status().isNotFound());
	}

	@Test
	void specReportsAsCsvAndXlsHoldTheSpecColumnsOfTheMatchingRows() throws Exception {
		long design = TestDesigns.insert(ctx, "cplr", "cplr");
		long id = spec("cplr-report");
		// The CSV header is the union of the spec's columns in first-seen order: demand,node from
		// Path, then power from Levels with node not repeated. Only rows of demand CPLR-A with
		// failure none and direction AZ are expected.
		assertEquals("demand,node,power\nCPLR-A,N1,1.5\nCPLR-A,N2,-1.0\nCPLR-A,N3,-3.5\n",
				file(get("/api/report/designs/{d}/downloadCplrAsCsv", design).param("reportId", "" + id).param("demand", "CPLR-A")
						.param("failure", "none").param("direction", "AZ")).getContentAsString());
		// The workbook has one sheet per spec sheet holding just that sheet's columns; the cell
		// -1.0 reads as -1 through DataFormatter.
		assertEquals(List.of("Path", "demand,node", "CPLR-A,N1", "CPLR-A,N2", "CPLR-A,N3", "Levels", "node,power", "N1,1.5", "N2,-1", "N3,-3.5"),
				sheets(file(get("/api/report/designs/{d}/downloadCplrAsXls", design).param("reportId", "" + id).param("demand", "CPLR-A")
						.param("transparentLink", "N1-N3")).getContentAsByteArray()));
	}

	@Test
	void viewerFromDesignFormRowsDiagramXlsAndPlrDownload() throws Exception {
		long design = TestDesigns.insert(ctx, "cplr", "cplr");
		// With the id list [1], the form is keyed by demand, leaves out CPLR-B, and lists the
		// failures and directions in this order.
		String form = call(json(post("/api/report/designs/{d}/viewCustomPLRForm", design), "[1]")).andExpect(status().isOk())
				.andExpect(jsonPath("$['CPLR-B']").doesNotExist()).andExpect(jsonPath("$['CPLR-A'].failures").value(contains("none", "N1-N2")))
				.andExpect(jsonPath("$['CPLR-A'].directions").value(contains("AZ", "ZA"))).andReturn().getResponse().getContentAsString();
		// This path is the handle every later viewer and download call in this test takes.
		String path = JsonPath.read(form, "$['CPLR-A'].plrFilePath");
		mvc.perform(get("/api/report/viewCustomPLR").param("plrFilePath", path).param("demand", "CPLR-A").param("transparentLink", "N1-N3"))
				.andExpect(jsonPath("$[*].node").value(contains("N1", "N2", "N3"))).andExpect(jsonPath("$[2].osnr").value("20.1"));
		mvc.perform(get("/api/report/customPlrDiagramResponse").param("plrFilePath", path).param("demand", "CPLR-A").param("transparentLink", "N1-N3"))
				.andExpect(jsonPath("$[*].node").value(contains("N1", "N2", "N3"))).andExpect(jsonPath("$[*].power").value(contains(1.5, -1.0, -3.5)));
		// This download takes its sheets from the request body instead of a stored spec, and the
		// direction ZA leaves only node N3.
		assertEquals(List.of("Z", "node,osnr", "N3,24.8"), sheets(file(json(post("/api/report/downloadCplrAsXls").param("designId", "" + design)
				.param("plrFilePath", path).param("demand", "CPLR-A").param("transparentLink", "N1-N3").param("direction", "ZA"),
				"[{'sheetName':'Z','columns':['node','osnr']}]")).getContentAsByteArray()));
		// String.split drops trailing empty strings, so a final newline does not add to the count
		// of six lines.
		assertEquals(6, file(get("/api/report/downloadPlrFromViewer").param("filePath", path)).getContentAsString().split("\n").length);
		mvc.perform(get("/api/report/viewCustomPLRFromFilePath").param("designId", "" + design).param("filePath", path))
				.andExpect(jsonPath("$['CPLR-A'].plrFilePath").value(path));
		// An id list naming nothing known in the design gives 404.
		call(json(post("/api/report/designs/{d}/viewCustomPLRForm", design), "[99]")).andExpect(status().isNotFound());
	}

	@Test
	void viewerFromUploadedCsvAndPathsOutsideTheReportFolderRefused() throws Exception {
		long design = TestDesigns.insert(ctx, "cplr", "cplr");
		// The header names the columns; UP-1 has one row on link L1 in direction AZ and one on L2
		// in direction ZA.
		String csv = "demand,transparentLink,failure,direction,node,power\nUP-1,L1,none,AZ,X,1\nUP-1,L2,none,ZA,Y,2\n";
		// The multipart part must be named file, and the transparent links are expected in the
		// order they appear in the CSV.
		String form = call(multipart("/api/report/viewCustomPLRForm").file(new MockMultipartFile("file", "up.csv", "text/csv", csv.getBytes()))
				.param("designId", "" + design)).andExpect(status().isOk()).andExpect(jsonPath("$['UP-1'].transparentLinks").value(contains("L1", "L2")))
				.andReturn().getResponse().getContentAsString();
		mvc.perform(get("/api/report/viewCustomPLR").param("plrFilePath", (String) JsonPath.read(form, "$['UP-1'].plrFilePath"))
				.param("demand", "UP-1").param("transparentLink", "L2").param("direction", "ZA")).andExpect(jsonPath("$[*].node").value(contains("Y")));
		// A CSV without the expected PLR columns is refused with 400.
		call(multipart("/api/report/viewCustomPLRForm").file(new MockMultipartFile("file", "bad.csv", "text/csv", "a,b\n1,2\n".getBytes()))
				.param("designId", "" + design)).andExpect(status().isBadRequest());
		// This path lies in the design folder itself rather than in the report folder, so reading
		// it must be refused with 403.
		String outside = ctx.getBean(WspDesignRepository.class).findById(design).get().getDesignFolderFullPath() + "/plr.csv";
		mvc.perform(get("/api/report/viewCustomPLR").param("plrFilePath", outside).param("demand", "CPLR-A").param("transparentLink", "N1-N3"))
				.andExpect(status().isForbidden());
		mvc.perform(get("/api/report/viewCustomPLRFromFilePath").param("designId", "" + design).param("filePath", outside)).andExpect(status().isForbidden());
		// A relative path such as pom.xml is refused in the same way.
		mvc.perform(get("/api/report/downloadPlrFromViewer").param("filePath", "pom.xml")).andExpect(status().isForbidden());
	}

	@Test
	void demandNameFilterAndTrailsList() throws Exception {
		long design = TestDesigns.insert(ctx, "cplr", "cplr");
		// The filter plr-b picks CPLR-B, so the name match ignores case and accepts a part of the
		// name.
		mvc.perform(get("/api/viewDemandFormData").param("designId", "" + design).param("demandName", "plr-b")).andExpect(jsonPath("$").value(contains("CPLR-B")));
		mvc.perform(get("/api/viewDemandFormData").param("designId", "" + design)).andExpect(jsonPath("$").value(contains("CPLR-A", "CPLR-B", "CPLR-C")));
		// Strict JSON comparison requires exactly these three demands, with none extra, and CPLR-C
		// is the only one expected false.
		mvc.perform(get("/api/getAllTrailsList").param("designId", "" + design))
				.andExpect(content().json("{\"CPLR-A\":true,\"CPLR-B\":true,\"CPLR-C\":false}", true));
	}
}
