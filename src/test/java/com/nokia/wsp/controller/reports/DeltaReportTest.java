/*
 * Generates delta bill-of-materials and bill-of-quantities reports between two sample designs
 * through the report API, then downloads them. Requests post JSON as a mock user with a CSRF
 * token. The expected rows depend on the samples: the grown design has 4 AMP and 3 EC, the base
 * design 2 of each. Downloads are turned into text rows by ReportControllerTest.rows.
 */
package com.nokia.wsp.controller.reports;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.nokia.wsp.TestDesigns;

@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "rep-user")
class DeltaReportTest {
	@Autowired
	MockMvc mvc;
	@Autowired
	ApplicationContext ctx;

	ResultActions call(String url, String body) throws Exception {
		// Every single quote becomes a double quote, so JSON can be written inline without
		// escapes; no value in these bodies may contain an apostrophe.
		return mvc.perform(post(url).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"')));
	}

	@Test
	void deltaBomV1DifferentialThenDownloadByLocation() throws Exception {
		long base = TestDesigns.insert(ctx, "base", "rep");
		long grown = TestDesigns.insert(ctx, "grown", "rep");
		// The grown design is the base here, so each delta is target minus base: AMP 2 - 4 = -2
		// and EC 2 - 3 = -1. The JSON answer of the generate call is posted back unchanged as the
		// download request's body.
		String answer = call("/api/report/generateDeltaBOM", "{'baseDesignId':" + grown + ",'targetDesignId':" + base + "}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.status").value("COMPLETED")).andReturn().getResponse().getContentAsString();
		ResultActions download = call("/api/report/" + base + "/downloadDeltaBomFile", answer).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", matchesPattern("attachment; filename=DeltaBOM_Report_\\d+\\.xlsx")));
		assertEquals(List.of("partNumber,base,target,delta", "AMP,4,2,-2", "EC,3,2,-1"), ReportControllerTest.rows(download));
	}

	@Test
	void deltaBomV2IncrementalJsonThenDownloadBySearch() throws Exception {
		long base = TestDesigns.insert(ctx, "base", "rep");
		long grown = TestDesigns.insert(ctx, "grown", "rep");
		// The download keyed by grown is expected to hold the JSON result of the second run, keyed
		// by target id. Grown against base gives AMP 4 - 2 = 2 and EC 3 - 2 = 1, and base against
		// itself gives an empty list. The true flag makes the comparison strict, so extra fields
		// fail it.
		call("/api/report/v2/generateDeltaBOM", "{'baseDesignId':" + grown + ",'targetDesignIds':[" + base + "],'deltaType':'INCREMENTAL'}")
				.andExpect(status().isOk());
		call("/api/report/v2/generateDeltaBOM", "{'baseDesignId':" + base + ",'targetDesignIds':[" + grown + "," + base
				+ "],'deltaType':'INCREMENTAL','format':'JSON'}").andExpect(status().isOk());
		call("/api/report/" + grown + "/downloadDeltaBomFile", "").andExpect(status().isOk()).andExpect(content().json(("{'" + grown
				+ "':[{'partNumber':'AMP','base':2,'target':4,'delta':2},{'partNumber':'EC','base':2,'target':3,'delta':1}],'" + base + "':[]}")
				.replace('\'', '"'), true));
		// An empty target list gives 400, and an unknown target id gives 404.
		call("/api/report/v2/generateDeltaBOM", "{'baseDesignId':" + base + ",'targetDesignIds':[]}").andExpect(status().isBadRequest());
		call("/api/report/v2/generateDeltaBOM", "{'baseDesignId':" + base + ",'targetDesignIds':[987654]}").andExpect(status().isNotFound());
	}

	@Test
	void deltaBoqThenDownload() throws Exception {
		long base = TestDesigns.insert(ctx, "base", "rep");
		long grown = TestDesigns.insert(ctx, "grown", "rep");
		// One BOQ run is downloadable under both the target and the base id with the same rows per
		// network element. A part missing from the base design shows base 0, as the NE3 rows do.
		call("/api/report/v2/generateDeltaBOQ", "{'baseDesignId':" + base + ",'targetDesignIds':[" + grown + "]}").andExpect(status().isOk());
		for (long id : new long[] { grown, base }) {
			ResultActions download = call("/api/report/" + id + "/downloadDeltaBoqFile", "").andExpect(status().isOk())
					.andExpect(header().string("Content-Disposition", matchesPattern("attachment; filename=DeltaBOQ_Report_\\d+\\.xlsx")));
			assertEquals(List.of("networkElement,partNumber,base,target,delta", "NE2,AMP,1,2,1", "NE3,AMP,0,1,1", "NE3,EC,0,1,1"),
					ReportControllerTest.rows(download));
		}
		// For an id with no generated BOQ, the 404 body uses the same report-download failure
		// wording that the formatter test expects.
		call("/api/report/987654/downloadDeltaBoqFile", "").andExpect(status().isNotFound()).andExpect(content()
				.string("Report file download failed: No differential BOQ file generated for the requested design branch"));
	}
}
