/*
 * Tests role CRUD and role-permission endpoints through MockMvc, making changes as CATEGORY_ADMIN
 * and reading as CATEGORY_USER. Each test creates its own distinctly named role through create(),
 * so the tests do not depend on each other's order. create() asserts the 201 status and the echoed
 * role name.
 */
package com.nokia.wsp.platform;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

@SpringBootTest
@AutoConfigureMockMvc
class RoleControllerTest {

	static final RequestPostProcessor ADMIN = user("plat_admin").authorities(() -> "CATEGORY_ADMIN");
	static final RequestPostProcessor PLAIN = user("plat_user").authorities(() -> "CATEGORY_USER");

	@Autowired
	MockMvc mvc;

	/**
	 * The role name must not exist yet, or the 201 expectation fails.
	 */
	void create(String role) throws Exception {
		mvc.perform(post("/api/roles").with(ADMIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"roleName\":\"" + role + "\"}")).andExpect(status().isCreated())
				.andExpect(jsonPath("$.roleName").value(role));
	}

	@Test
	void listGetCreateAndDeleteRole() throws Exception {
		create("plat_role1");
		// A second role with the same name is refused with 400.
		mvc.perform(post("/api/roles").with(ADMIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"roleName\":\"plat_role1\"}")).andExpect(status().isBadRequest());
		mvc.perform(get("/api/roles").with(PLAIN)).andExpect(jsonPath("$[?(@.roleName=='plat_role1')]").exists());
		// genericOnly=true hides non-generic roles, and a role created through this endpoint has
		// generic false.
		mvc.perform(get("/api/roles?genericOnly=true").with(PLAIN))
				.andExpect(jsonPath("$[?(@.roleName=='plat_role1')]").doesNotExist());
		mvc.perform(get("/api/roles/plat_role1").with(PLAIN)).andExpect(jsonPath("$.generic").value(false));
		// A new role starts with no permissions.
		mvc.perform(get("/api/roles/plat_role1/permissions").with(PLAIN)).andExpect(content().json("[]"));
		// A delete answers 204, after which the role is 404.
		mvc.perform(delete("/api/roles/plat_role1").with(ADMIN).with(csrf())).andExpect(status().isNoContent());
		mvc.perform(get("/api/roles/plat_role1").with(PLAIN)).andExpect(status().isNotFound());
	}

	@Test
	void onlyAdministratorsChangeRoles() throws Exception {
		create("plat_role2");
		mvc.perform(post("/api/roles").with(PLAIN).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"roleName\":\"plat_role9\"}")).andExpect(status().isForbidden());
		mvc.perform(delete("/api/roles/plat_role2").with(PLAIN).with(csrf())).andExpect(status().isForbidden());
		// Plain users are refused even when adding a permission to an existing role.
		mvc.perform(post("/api/roles/plat_role2/permissions?permissionName=READ").with(PLAIN).with(csrf()))
				.andExpect(status().isForbidden());
		// plat_role9 was never created, because the refused POST stored nothing.
		mvc.perform(get("/api/roles/plat_role9").with(PLAIN)).andExpect(status().isNotFound());
		mvc.perform(get("/api/roles/plat_role2").with(PLAIN)).andExpect(status().isOk());
	}

	@Test
	void addAndRemovePermission() throws Exception {
		create("plat_role3");
		mvc.perform(post("/api/roles/plat_role3/permissions?permissionName=READ").with(ADMIN).with(csrf()))
				.andExpect(status().isNoContent());
		// An unknown permission name gives 404.
		mvc.perform(post("/api/roles/plat_role3/permissions?permissionName=plat_nope").with(ADMIN).with(csrf()))
				.andExpect(status().isNotFound());
		mvc.perform(get("/api/roles/plat_role3/permissions").with(PLAIN))
				.andExpect(jsonPath("$[*].permissionName").value(org.hamcrest.Matchers.contains("READ")));
		mvc.perform(delete("/api/roles/plat_role3/permissions?permissionName=READ").with(ADMIN).with(csrf()))
				.andExpect(status().isNoContent());
		// Removing the only permission leaves an empty array.
		mvc.perform(get("/api/roles/plat_role3/permissions").with(PLAIN)).andExpect(content().json("[]"));
	}
}
