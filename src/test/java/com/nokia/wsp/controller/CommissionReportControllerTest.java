/*
 * Requests commissioning reports for designs inserted from the samples, checking the downloads and
 * the access rules around locks and state. Each report type must arrive as an attachment with its
 * own file name. It must be a binary Excel workbook whose first column includes both sample
 * systems. An unknown design id gives 404. The second test locks a design to another user and then
 * marks it busy, checking who may still fetch a report.
 */
package com.nokia.wsp.controller;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.nokia.ngpt.app.model.enums.OperationalState;
import com.nokia.wsp.TestDesigns;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspDesignRepository;

@SpringBootTest
@AutoConfigureMockMvc
class CommissionReportControllerTest {
	@Autowired
	MockMvc mvc;
	@Autowired
	ApplicationContext ctx;
	@Autowired
	WspDesignRepository designs;

	private static MockHttpServletRequestBuilder report(long designId, String type, String userName) {
		// GET request for one design's commission report, signed in as a mock user of the given
		// name.
		return get("/api/designs/{id}/reports/commission", designId).param("reportType", type).with(user(userName));
	}

	@Test
	void eachCommissioningReportIsAWorkbookOfTheDesignsSystems() throws Exception {
		long id = TestDesigns.insert(ctx, "grown", "design-reports");
		// Maps each report type to its expected attachment name; the loop checks every pair.
		Map<String, String> files = Map.of("POWER_COMMISSIONING", "Power_Commissioning.xls", "GMPLS_COMMISSIONING",
				"GMPLS_Commissioning.xls", "POWER_OFFSET_COMMISSIONING", "PowerOffset_Commissioning.xls");
		for (Map.Entry<String, String> file : files.entrySet()) {
			byte[] body = mvc.perform(report(id, file.getKey(), "design-reports")).andExpect(status().isOk())
					.andExpect(header().string("Content-Disposition", "attachment; filename=" + file.getValue()))
					.andReturn().getResponse().getContentAsByteArray();
			Set<String> systems = new HashSet<>();
			// HSSFWorkbook reads only the binary .xls format, so parsing also checks the format.
			// Every row's first cell must hold text, or getStringCellValue throws.
			try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(body))) {
				for (Row row : workbook.getSheetAt(0)) {
					systems.add(row.getCell(0).getStringCellValue());
				}
			}
			// containsAll allows header rows or other systems next to SYS1 and SYS2.
			assertTrue(systems.containsAll(Set.of("SYS1", "SYS2")), file.getKey() + " lists " + systems);
		}
		mvc.perform(report(987654321L, "POWER_COMMISSIONING", "design-reports")).andExpect(status().isNotFound());
	}

	@Test
	void lockedOrBusyDesignIsRefusedNamingTheHolder() throws Exception {
		long id = TestDesigns.insert(ctx, "base", "design-locked");
		WspDesign design = designs.findById(id).orElseThrow();
		design.setLockedBy("design-holder");
		designs.save(design);
		// A design locked by another user is refused with 403 and the holder's name in the body,
		// while the holder still gets the report. Once the design is BUSY, even the holder is
		// refused.
		mvc.perform(report(id, "POWER_COMMISSIONING", "design-locked")).andExpect(status().isForbidden())
				.andExpect(content().string(containsString("design-holder")));
		mvc.perform(report(id, "POWER_COMMISSIONING", "design-holder")).andExpect(status().isOk());

		design.setOperationalState(OperationalState.BUSY);
		designs.save(design);
		mvc.perform(report(id, "POWER_COMMISSIONING", "design-holder")).andExpect(status().isForbidden());
	}
}
