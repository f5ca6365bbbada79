/*
 * Tests the global preference, product name and map option endpoints, covering both who may change
 * them and which STOMP messages they push. Before each test a MessageHandler is subscribed to the
 * broker channel, and it is removed after the test. It records the last payload sent to each
 * destination in sent, so tests can assert which notifications went out and that refused requests
 * sent none. ADMIN and PLAIN are request post-processors carrying admin and plain user
 * authorities.
 */
package com.nokia.wsp.platform;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.service.RoleService;
import com.nokia.ngpt.platform.security.service.UserServiceImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

@SpringBootTest
@AutoConfigureMockMvc
class GlobalPreferenceControllerTest {

	/**
	 * Writes here require CATEGORY_ADMIN; PLAIN is refused with 403 but may read.
	 */
	static final RequestPostProcessor ADMIN = user("plat_admin").authorities(() -> "CATEGORY_ADMIN");
	static final RequestPostProcessor PLAIN = user("plat_user").authorities(() -> "CATEGORY_USER");

	@Autowired
	MockMvc mvc;
	@Autowired
	SubscribableChannel brokerChannel;
	@Autowired
	RoleService roleService;
	@Autowired
	UserServiceImpl userService;
	@Value("${wsp.product.name}")
	String productName;

	/** Destination to JSON payload of what reached the broker during the test. */
	final Map<String, String> sent = new ConcurrentHashMap<>();
	/**
	 * Keyed by destination, so a second message to the same destination replaces the first. The
	 * cast assumes broker messages carry byte[] payloads.
	 */
	final MessageHandler recorder = m -> sent.put(SimpMessageHeaderAccessor.getDestination(m.getHeaders()),
			new String((byte[]) m.getPayload()));

	@BeforeEach
	void listen() {
		brokerChannel.subscribe(recorder);
	}

	@AfterEach
	void stopListening() {
		// Unsubscribing after each test keeps one test's recorder from collecting another test's
		// messages.
		brokerChannel.unsubscribe(recorder);
	}

	@Test
	void createAndReadPreferenceNotifiesReaders() throws Exception {
		// Creates a role with READ and gives it to user admin, so at least one user is notified of
		// the update.
		roleService.createRole("plat_readers");
		roleService.addPermissionToRole("plat_readers", "READ");
		userService.addRoleToUser("admin", "plat_readers");
		try {
			String pref = "{\"language\":\"en\",\"lengthUnit\":\"km\",\"currency\":\"EUR\"}";
			mvc.perform(post("/api/globalPreference").with(PLAIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
					.content(pref)).andExpect(status().isForbidden());
			// The refused POST must not have notified anyone.
			assertTrue(sent.isEmpty());
			mvc.perform(post("/api/globalPreference").with(ADMIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
					.content(pref)).andExpect(status().isCreated()).andExpect(content().json(pref));
			mvc.perform(get("/api/globalPreference").with(PLAIN)).andExpect(content().json(pref));
			// Each user with READ gets their own /user/... destination, so the number of recorded
			// destinations equals the number of users to notify.
			assertEquals(userService.getUsersWithPermissionForNotification(new Permission("READ")).size(), sent.size());
			// The admin's queue receives an Update envelope for globalPreference whose data holds
			// the saved preference, including currency EUR.
			assertTrue(sent.get("/user/admin/queue/globalpreference")
					.matches("\\{\"action\":\"Update\",\"objectType\":\"globalPreference\",\"data\":\\{.*\"currency\":\"EUR\"}}"));
		} finally {
			// Only the role assignment is undone, so user admin regains its earlier permissions;
			// the role itself remains.
			userService.removeRoleFromUser("admin", "plat_readers");
		}
	}

	@Test
	void productName() throws Exception {
		// The property must be set to a non-blank value, and the endpoint returns it as the plain
		// response body.
		assertFalse(productName.isBlank());
		mvc.perform(get("/api/productName").with(PLAIN)).andExpect(content().string(productName));
	}

	@Test
	void mapOptionsSavedReadAndRemovedByAdministrators() throws Exception {
		String layer = "{\"tileUrl\":\"https://tiles.plat.test/{z}/{x}/{y}.png\"}";
		mvc.perform(post("/api/map/options").with(PLAIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(layer)).andExpect(status().isForbidden());
		mvc.perform(delete("/api/map/options").with(PLAIN).with(csrf())).andExpect(status().isForbidden());
		// Neither refused call pushed a message.
		assertTrue(sent.isEmpty());
		mvc.perform(post("/api/map/options").with(ADMIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(layer)).andExpect(status().isOk());
		// The saved layer JSON is broadcast unchanged to /queue/globalMap, and the acting admin
		// also gets a bottom notification on their own queue.
		assertEquals(layer, sent.get("/queue/globalMap"));
		assertEquals("{\"action\":\"Update\",\"objectType\":\"globalMap\",\"tag\":\"Create/Update Global Map\",\"type\":\"GENERAL\"}",
				sent.get("/user/plat_admin/queue/bottomNotification"));
		mvc.perform(get("/api/map/options").with(PLAIN)).andExpect(content().json(layer));
		mvc.perform(delete("/api/map/options").with(ADMIN).with(csrf())).andExpect(status().isOk());
		// Deleting broadcasts an object with tileUrl null rather than an empty object, and a later
		// GET returns the same.
		assertEquals("{\"tileUrl\":null}", sent.get("/queue/globalMap"));
		mvc.perform(get("/api/map/options").with(PLAIN)).andExpect(content().json("{\"tileUrl\":null}"));
	}
}
