/*
 * Exercises the user service inside the full application context, next to the repositories it
 * writes to. It covers creation and password rules, role and permission lookups, CSV import and
 * Excel export, and failed-login, expiry and session handling. Users come from SecTestUsers, which
 * reuses any existing user of the same name. Assertions therefore use anyMatch, contains or lower
 * bounds wherever users made elsewhere may also be present. One test puts an authentication into
 * SecurityContextHolder, and clear() removes it after every test.
 */
package com.nokia.ngpt.platform.security;

import static com.nokia.ngpt.platform.security.SecTestUsers.PW;
import static com.nokia.ngpt.platform.security.SecTestUsers.request;
import static com.nokia.ngpt.platform.security.SecTestUsers.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nokia.ngpt.app.controller.requestdata.UserRequestData;
import com.nokia.ngpt.app.controller.responsedata.ImportUsersResponse;
import com.nokia.ngpt.app.exception.UnsupportedRequestException;
import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.Role;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.UserFailedLoginAttempts;
import com.nokia.ngpt.platform.security.model.UserPasswordRequestData;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.repository.PermissionRepository;
import com.nokia.ngpt.platform.security.repository.RoleRepository;
import com.nokia.ngpt.platform.security.repository.UserRepository;
import com.nokia.ngpt.platform.security.service.UserServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import com.nokia.wsp.WspApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest(classes = WspApplication.class)
@AutoConfigureMockMvc
class SecUserServiceTest {

	@Autowired
	UserServiceImpl users;
	@Autowired
	UserRepository repo;
	@Autowired
	RoleRepository roles;
	@Autowired
	PermissionRepository permissions;
	/**
	 * Folder checked by the CSV import test: the test creates it beforehand and expects no sec.csv
	 * left in it afterwards.
	 */
	@Value("${ngpt.output.tmp}")
	String tmp;

	@AfterEach
	void clear() {
		// Runs even when a test fails before its own clearContext call, so a principal set there
		// cannot reach the next test.
		SecurityContextHolder.clearContext();
	}

	static String message(Runnable call) {
		// Fails the test unless the call throws UnsupportedRequestException, and returns that
		// exception's message so callers can match part of its text.
		return assertThrows(UnsupportedRequestException.class, call::run).getMessage();
	}

	@Test
	void createUpdatePasswordActivateDelete() throws Exception {
		User u = user(users, "sec_crud", UserCategory.CATEGORY_PLANNER);
		// The stored hash is expected to carry the bcrypt prefix of a delegating encoder. The
		// history is expected to split into three comma-separated entries; the -1 limit keeps
		// trailing empty entries, so "a,b," also counts as 3.
		assertTrue(u.getPassword().startsWith("{bcrypt}"));
		assertEquals(3, u.getPasswordHistory().split(",", -1).length);
		// Three creation failures in turn: a five-character password, the already existing name
		// sec_crud, and an expert-planner user that is refused with a license message.
		UserRequestData weak = request("sec_crud_weak", UserCategory.CATEGORY_PLANNER);
		weak.setPassword("short");
		assertTrue(message(() -> users.createUser(weak)).contains("8 or more characters"));
		assertTrue(message(() -> users.createUser(request("sec_crud", UserCategory.CATEGORY_PLANNER)))
				.contains("Username already exists"));
		assertTrue(message(() -> users.createUser(request("sec_crud_exp", UserCategory.CATEGORY_EXPERT_PLANNER)))
				.contains("license"));

		// A wrong old password gives an exact message, and reusing the current password is
		// refused. After a successful change to a second password, switching back to the first is
		// still refused, so the history covers more than the current password.
		UserPasswordRequestData pw = new UserPasswordRequestData();
		pw.setOldPassword("bad");
		pw.setNewPassword("Sec#Pass2");
		assertEquals("Invalid old password", message(() -> users.updateUserPassword("sec_crud", pw)));
		pw.setOldPassword(PW);
		pw.setNewPassword(PW);
		assertTrue(message(() -> users.updateUserPassword("sec_crud", pw)).contains("previous passwords"));
		pw.setNewPassword("Sec#Pass2");
		users.updateUserPassword("sec_crud", pw);
		pw.setOldPassword("Sec#Pass2");
		pw.setNewPassword(PW);
		assertTrue(message(() -> users.updateUserPassword("sec_crud", pw)).contains("previous passwords"));

		// Only the full name is set, so this request changes just that field. The same object then
		// gains the expert-planner category and is applied to an admin user, which the license
		// check refuses.
		UserRequestData upd = new UserRequestData();
		upd.setFullName("Sec renamed");
		assertEquals("Sec renamed", users.updateUser("sec_crud", upd).getFullName());
		user(users, "sec_crud_adm", UserCategory.CATEGORY_ADMIN);
		upd.setCategory(UserCategory.CATEGORY_EXPERT_PLANNER);
		assertTrue(message(() -> users.updateUser("sec_crud_adm", upd)).contains("license"));
		// Deactivating and reactivating return the updated user, so the flag is read straight from
		// each result.
		assertFalse(users.activateUser("sec_crud", false).isActive());
		assertTrue(users.activateUser("sec_crud", true).isActive());

		// With sec_crud as the authenticated principal, deleting sec_crud throws
		// IllegalAccessException. The context is cleared before a separate reader user is deleted
		// without any principal.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("sec_crud", null));
		assertThrows(IllegalAccessException.class, () -> users.deleteUser("sec_crud"));
		SecurityContextHolder.clearContext();
		user(users, "sec_crud_del", UserCategory.CATEGORY_READER);
		users.deleteUser("sec_crud_del");
		assertFalse(repo.existsById("sec_crud_del"));
	}

	@Test
	void rolesPermissionsCountsAndSharing() {
		// Creates a permission tied to design 7 and a role holding it plus READ. READ must already
		// be stored, since findById(...).get() throws on an empty Optional.
		Permission design = new Permission("SEC_DESIGN_7");
		design.setDesignId(7L);
		permissions.save(design);
		Role role = new Role();
		role.setRoleName("SEC_ROLE");
		role.getPermissions().add(permissions.findById("READ").get());
		role.getPermissions().add(design);
		roles.save(role);
		user(users, "sec_roles", UserCategory.CATEGORY_READER);

		users.addRoleToUser("sec_roles", "SEC_ROLE");
		assertTrue(users.getUsersByPermission("READ").stream().anyMatch(u -> u.getUsername().equals("sec_roles")));
		assertTrue(users.getUsersWithPermissionForNotification(permissions.findById("READ").get()).stream()
				.anyMatch(u -> u.getUsername().equals("sec_roles")));
		// The two calls differ only in the input map: with admin as the entry for design 7 the
		// test expects sec_roles back, and with sec_roles already there it expects an empty map.
		assertEquals(Map.of(7L, "sec_roles"), users.getUsersMapforPermissions(List.of("SEC_DESIGN_7"), Map.of(7L, "admin")));
		assertTrue(users.getUsersMapforPermissions(List.of("SEC_DESIGN_7"), Map.of(7L, "sec_roles")).isEmpty());
		// Lower bounds and anyMatch are used because users created by other tests in the same
		// context also count.
		assertTrue(users.getUsersCountByGroup().get(0).getReader() >= 1);
		assertTrue(users.getCurrentOrAllAdminUsers(false).stream().anyMatch(u -> u.getUsername().equals("admin")));
		// The enabled categories are expected in exactly this order and without expert planner,
		// which matches the license refusals in the first test.
		assertEquals(List.of(UserCategory.CATEGORY_ADMIN, UserCategory.CATEGORY_PLANNER, UserCategory.CATEGORY_READER),
				users.getUserCategoryEnabled());
		assertEquals(2, users.findUserByUsernameIn(List.of("sec_roles", "admin")).size());
		assertTrue(users.getUsersByCategory(UserCategory.CATEGORY_READER).contains(repo.findById("sec_roles").get()));
		users.grantAccessToClassicUI("sec_roles");
		assertTrue(users.classicUiAllowed("sec_roles"));

		users.removeRoleFromUser("sec_roles", "SEC_ROLE");
		// After the role is removed, READ no longer reaches sec_roles, so this permission came
		// only through SEC_ROLE.
		assertFalse(users.getUsersByPermission("READ").stream().anyMatch(u -> u.getUsername().equals("sec_roles")));
	}

	@Test
	void importCsvAndExportExcel() throws Exception {
		// The output folder is created before importing. The CSV has one valid row and one with a
		// four-character password, so one user is added and sec_import_b appears in the rejected
		// map, keyed by name.
		Files.createDirectories(Path.of(tmp));
		String csv = "username,password,fullName,category\nsec_import_a,Sec#Pass1,Sec A,CATEGORY_READER\n"
				+ "sec_import_b,weak,Sec B,CATEGORY_READER\n";
		ImportUsersResponse r = users.importUserFromFile(new MockMultipartFile("f", "sec.csv", "text/csv", csv.getBytes()));
		assertEquals(1, r.getUsersAdded().size());
		assertTrue(r.getUsersRejected().containsKey("sec_import_b"));
		assertFalse(Files.exists(Path.of(tmp, "sec.csv")));
		// A header lacking the expected column names fails the whole import with
		// IllegalArgumentException instead of rejecting rows one by one.
		assertThrows(IllegalArgumentException.class, () -> users.importUserFromFile(
				new MockMultipartFile("f", "sec.csv", "text/csv", "login,password\nx,y\n".getBytes())));

		// The Users sheet is expected to hold one header row plus one row per stored user.
		assertEquals(repo.count() + 1, users.generateExcel().getSheet("Users").getPhysicalNumberOfRows());
	}

	@Test
	void failedLoginsAgeingAndSessions() {
		User u = user(users, "sec_logins", UserCategory.CATEGORY_PLANNER);
		// Each call returns the updated user, so u is reassigned. After two failures the delay is
		// expected to be 10.
		u = users.increaseFailedLoginAttempts(u);
		u = users.increaseFailedLoginAttempts(u);
		assertEquals(2, u.getFailedLoginAttempts());
		assertEquals(10, u.getDelayPeriod());
		users.lockUser(u);
		assertTrue(users.getAllLockedUsersAtLogin().stream().anyMatch(x -> x.getUsername().equals("sec_logins")));
		// The user is reloaded before unlocking; unlocking is expected to reactivate it and reset
		// the delay to 0.
		u = users.unlockUser(repo.findById("sec_logins").get());
		assertTrue(u.isActive());
		assertEquals(0, u.getDelayPeriod());
		// Adds an attempt dated at the epoch, which the cleanup is expected to drop as old. The
		// remaining count of 2 shows the unlock kept the two recent attempts.
		u.getFailedAttempts().add(new UserFailedLoginAttempts(u, new Date(0)));
		repo.save(u);
		assertEquals(2, users.removeOldFailedLoginAttempts("sec_logins").getFailedLoginAttempts());

		u = repo.findById("sec_logins").get();
		// 86_400_000 ms is one day. A change 85 days ago is not expired and expires in 5 days,
		// while 91 days ago is expired, so the limit lies at 90 days.
		u.setPasswordChangeTime(new Date(System.currentTimeMillis() - 85 * 86_400_000L));
		assertFalse(users.isPasswordExpired(u));
		assertEquals(5, users.passwdWillExpireSoon(u));
		u.setPasswordChangeTime(new Date(System.currentTimeMillis() - 91 * 86_400_000L));
		assertTrue(users.isPasswordExpired(u));

		// Registers a session under a fixed id and expects the user among the authenticated users.
		// Invalidation must mark that session expired rather than drop it, or
		// getSessionInformation would return null here.
		users.getSessionRegistry().registerNewSession("sec-logins-session", u);
		assertTrue(users.getAuthenticatedUsers().contains("sec_logins"));
		users.invalidateAllUserSessions();
		assertTrue(users.getSessionRegistry().getSessionInformation("sec-logins-session").isExpired());
	}
}
