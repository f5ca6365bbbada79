/*
 * Integration tests of every sign-in path against the full Spring context through MockMvc: form
 * login at /signin, HTTP basic, logout, CSRF cookie tokens, client certificates with a
 * Cert-Auth-User header, and the effect of user changes on live sessions. /api/sec-none serves as
 * a probe: 404 means the request passed security, while 401 or 403 means it was stopped. Users are
 * made through the user service and checked in the repository.
 */
package com.nokia.ngpt.platform.security;

import static com.nokia.ngpt.platform.security.SecTestUsers.PW;
import static com.nokia.ngpt.platform.security.SecTestUsers.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.x509;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.nokia.ngpt.app.controller.requestdata.UserRequestData;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.UserFailedLoginAttempts;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.repository.UserRepository;
import com.nokia.ngpt.platform.security.service.UserServiceImpl;

import jakarta.servlet.http.Cookie;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import com.nokia.wsp.WspApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.test.web.support.WebTestUtils;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

@SpringBootTest(classes = WspApplication.class)
@AutoConfigureMockMvc
class SecSignInTest {

	@Autowired
	MockMvc mvc;
	@Autowired
	UserServiceImpl users;
	@Autowired
	UserRepository repo;
	@Autowired
	SessionRegistry registry;

	/**
	 * csrf() adds a valid token, so the result reflects only the credentials.
	 */
	ResultActions login(String name, String password) throws Exception {
		return mvc.perform(post("/signin").param("username", name).param("password", password).with(csrf()));
	}

	/**
	 * Asserts that the login succeeded and returns the session it created, for later requests.
	 */
	MockHttpSession session(String name, String password) throws Exception {
		return (MockHttpSession) login(name, password).andExpect(status().isOk()).andReturn().getRequest().getSession();
	}

	@Test
	void formLoginRecordsCountsDelaysAndLocks() throws Exception {
		login("admin", "Admin#2026").andExpect(status().isOk());
		// A successful form login records the login time.
		assertNotNull(repo.findById("admin").get().getLastLoginTime());

		user(users, "sec_form", UserCategory.CATEGORY_PLANNER);
		login("sec_form", "wrong").andExpect(status().isUnauthorized());
		User u = repo.findById("sec_form").get();
		assertEquals(1, u.getFailedLoginAttempts());
		// The first failure counts once and sets a delay of at least 5.
		assertTrue(u.getDelayPeriod() >= 5);
		// While the delay runs, even the right password gets 429.
		login("sec_form", PW).andExpect(status().isTooManyRequests());

		// three more failures a minute ago, no delay left: the next failure reaches the maximum of 5
		Date minuteAgo = new Date(System.currentTimeMillis() - 60_000);
		for (int i = 0; i < 3; i++) {
			u.getFailedAttempts().add(new UserFailedLoginAttempts(u, minuteAgo));
		}
		u.setDelayPeriod(0);
		repo.save(u);
		login("sec_form", "wrong").andExpect(status().isUnauthorized());
		u = repo.findById("sec_form").get();
		// Reaching the maximum deactivates the user and stamps the lock time.
		assertFalse(u.isActive());
		assertNotNull(u.getLockTime());
		// The delay is cleared, so the next 401 comes from the lock and not the delay.
		u.setDelayPeriod(0);
		repo.save(u);
		login("sec_form", PW).andExpect(status().isUnauthorized());
	}

	@Test
	void basicAuthAndEntryPoint() throws Exception {
		// Without credentials, the entry point answers 401.
		mvc.perform(get("/api/sec-none")).andExpect(status().isUnauthorized());
		mvc.perform(get("/api/sec-none").with(httpBasic("admin", "bad"))).andExpect(status().isUnauthorized());
		mvc.perform(get("/api/sec-none").with(httpBasic("admin", "Admin#2026"))).andExpect(status().isNotFound());
		// Authenticated admin is still refused the actuator endpoint: 403, not 401.
		mvc.perform(get("/actuator/health").with(httpBasic("admin", "Admin#2026"))).andExpect(status().isForbidden());
	}

	@Test
	void logoutEndsSessionAndClearsCookies() throws Exception {
		MockHttpSession s = session("admin", "Admin#2026");
		// Logout answers 200 and expires both the session and CSRF cookies with max-age 0.
		mvc.perform(post("/logout").session(s).with(csrf())).andExpect(status().isOk())
				.andExpect(cookie().maxAge("JSESSIONID", 0)).andExpect(cookie().maxAge("XSRF-TOKEN", 0));
		assertTrue(s.isInvalid());
	}

	@Test
	void csrfTokenRequiredAndAccepted() throws Exception {
		// csrf() of spring-security-test swaps the filter's token repository for the whole context: put back the configured one
		RequestPostProcessor cookies = r -> {
			WebTestUtils.setCsrfTokenRepository(r, CookieCsrfTokenRepository.withHttpOnlyFalse());
			return r;
		};
		// Without a token the sign-in post is refused with 403.
		mvc.perform(post("/signin").param("username", "admin").param("password", "Admin#2026").with(cookies))
				.andExpect(status().isForbidden());
		// A GET issues the XSRF-TOKEN cookie that the next post must echo.
		Cookie token = mvc.perform(get("/sec-csrf").with(cookies)).andReturn().getResponse().getCookie("XSRF-TOKEN");
		// The same token is sent as cookie and header, so the post passes.
		mvc.perform(post("/signin").param("username", "admin").param("password", "Admin#2026").with(cookies)
				.cookie(token).header("X-XSRF-TOKEN", token.getValue())).andExpect(status().isOk());
	}

	/**
	 * The mock answers only the subject; CN carries the name under test.
	 */
	static X509Certificate cert(String cn) {
		X509Certificate c = mock(X509Certificate.class);
		when(c.getSubjectX500Principal()).thenReturn(new X500Principal("CN=" + cn + ",O=Test"));
		return c;
	}

	@Test
	void certificateSignIn() throws Exception {
		// The ws-noc certificate lets the header sign in admin, and the request is forwarded on to
		// the same path.
		mvc.perform(get("/api/sec-none").servletPath("/api/sec-none").with(x509(cert("ws-noc"))).header("Cert-Auth-User", "admin"))
				.andExpect(status().isOk()).andExpect(forwardedUrl("/api/sec-none"));
		// An unknown certificate CN is refused with 403, whatever the header says.
		mvc.perform(get("/api/sec-none").with(x509(cert("intruder"))).header("Cert-Auth-User", "admin"))
				.andExpect(status().isForbidden());
		// NSP_Internal without a header, or with an unknown user, gets 401.
		mvc.perform(get("/api/sec-none").with(x509(cert("NSP_Internal")))).andExpect(status().isUnauthorized());
		mvc.perform(get("/api/sec-none").with(x509(cert("NSP_Internal"))).header("Cert-Auth-User", "sec_nobody"))
				.andExpect(status().isUnauthorized());
	}

	@Test
	void resetPasswordAndRightsRefresh() throws Exception {
		UserRequestData r = SecTestUsers.request("sec_reset", UserCategory.CATEGORY_PLANNER);
		r.setResetPassword(true);
		// Created only when absent, as the context and database are shared with other tests.
		if (users.getLocalUser("sec_reset") == null) {
			users.createUser(r);
		}
		// A user flagged for password reset gets 403 over basic auth despite the right password.
		mvc.perform(get("/api/sec-none").with(httpBasic("sec_reset", PW))).andExpect(status().isForbidden());

		user(users, "sec_resetr", UserCategory.CATEGORY_PLANNER);
		MockHttpSession s = session("sec_resetr", PW);
		UserRequestData change = new UserRequestData();
		change.setFullName("Sec reader");
		change.setCategory(UserCategory.CATEGORY_READER);
		// The category change happens while the session is live.
		users.updateUser("sec_resetr", change);
		mvc.perform(get("/api/sec-none").session(s)).andExpect(status().isNotFound());
		SecurityContext ctx = (SecurityContext) s.getAttribute("SPRING_SECURITY_CONTEXT");
		// The next request refreshed the stored authorities to the new category and kept the
		// WspUserSession attribute.
		assertTrue(ctx.getAuthentication().getAuthorities().contains(UserCategory.CATEGORY_READER));
		assertNotNull(s.getAttribute("WspUserSession"));

		// Deactivating the user makes the next request 401 and invalidates the session.
		users.activateUser("sec_resetr", false);
		mvc.perform(get("/api/sec-none").session(s)).andExpect(status().isUnauthorized());
		assertTrue(s.isInvalid());
	}

	@Test
	void sessionLimitAndAdminOnlyCalls() throws Exception {
		user(users, "sec_limit", UserCategory.CATEGORY_PLANNER);
		String first = session("sec_limit", PW).getId();
		// Six logins in all expire the first session, so the per-user limit is below six.
		for (int i = 0; i < 5; i++) {
			session("sec_limit", PW);
		}
		assertTrue(registry.getSessionInformation(first).isExpired());

		// A planner deleting a role gets 403: the call needs other rights.
		mvc.perform(delete("/api/roles/sec_none").with(user("sec_limit").authorities(UserCategory.CATEGORY_PLANNER))
				.with(csrf())).andExpect(status().isForbidden());
	}
}
