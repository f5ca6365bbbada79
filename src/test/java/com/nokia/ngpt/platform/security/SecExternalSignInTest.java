/*
 * Boots the application with gateway authentication and checks how the Remote-User header signs
 * in: a known local user is accepted, and an unknown one is refused.
 */
package com.nokia.ngpt.platform.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.nokia.wsp.WspApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** Gateway sign-in needs a sign-in type other than local, hence its own context (and its own database). */
@SpringBootTest(classes = WspApplication.class, properties = { "wsp.authentication.type=gateway",
		"spring.datasource.url=jdbc:h2:mem:wsp_sec_ext;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1" })
@AutoConfigureMockMvc
class SecExternalSignInTest {

	@Autowired
	MockMvc mvc;

	@Test
	void gatewayHeaderSignsInLocalUser() throws Exception {
		// 404 rather than 401 shows the header authenticated admin and the request got past
		// security.
		mvc.perform(get("/api/sec-none").header("Remote-User", "admin")).andExpect(status().isNotFound());
		// sec_nobody is no local user, so the gateway header does not sign it in.
		mvc.perform(get("/api/sec-none").header("Remote-User", "sec_nobody")).andExpect(status().isUnauthorized());
	}
}
