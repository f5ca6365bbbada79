/*
 * Starts the full application and checks that security is active on the API. An anonymous request
 * is refused with 401, while a request with HTTP Basic credentials of the seeded administrator
 * succeeds.
 */
package com.nokia.wsp;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** The service starts with all its beans and answers its API, signed in with the seeded administrator. */
@SpringBootTest
@AutoConfigureMockMvc
class WspApplicationTest {

	@Autowired
	MockMvc mvc;

	@Test
	void startsAndAnswers() throws Exception {
		mvc.perform(get("/api/productName")).andExpect(status().isUnauthorized());
		// The credentials must match the seeded administrator account; if they differ, this
		// request gets 401 and the test fails.
		mvc.perform(get("/api/roles").with(httpBasic("admin", "Admin#2026"))).andExpect(status().isOk());
	}
}
