/*
 * Exposes role management over REST, passing each request straight to RoleService with no logic of
 * its own. Roles are addressed by name in the path, and a permission is named by a query
 * parameter. The three read endpoints list roles, fetch one role and list its permissions, and
 * they carry no method-level authority check. Creating and deleting roles and adding or removing a
 * role's permissions require the CATEGORY_ADMIN authority. Those writes return 201 for create and
 * 204 with no body for the others.
 */
package com.nokia.ngpt.app.controller;

import com.nokia.ngpt.app.controller.requestdata.RoleRequestData;
import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.Role;
import com.nokia.ngpt.platform.security.service.RoleService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The base path resolves from ngpt.api-base-url and defaults to empty, matching the other
 * controllers in this package.
 */
@RestController
@SecurityRequirement(name = "basicAuth")
@RequestMapping(path = "${ngpt.api-base-url:}")
@Tag(name = "Role Management")
public class RoleController {

	/**
	 * The only dependency, set once through the constructor; all state lives behind RoleService.
	 */
	private final RoleService roleService;

	public RoleController (RoleService roleService)
	{
		this.roleService = roleService;
	}
	
	@Operation(summary = "Retrieve all role authorities.",
            description = "Retrieve a list with all role authorities.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Role details retrieved successfully")
	})
	@GetMapping("/roles")
	@ResponseStatus(HttpStatus.OK)
	public List<Role> getRoles (
			@Parameter(description="Get Generic Roles only", required = false)
            @RequestParam(required = false, defaultValue = "false") boolean genericOnly
    ) {
	    // genericOnly defaults to false when absent, so a plain GET /roles passes false; what
	    // false selects is decided by RoleService.getRoles.
	    return roleService.getRoles(genericOnly);
	}
	
	@Operation(summary = "Retrieve role details.",
            description = "This service retrieves the details of a given role. A roleName has to be specified as path parameter, " +
                          "and can be retrieved using GET /api/roles.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Role details retrieved successfully")
	})
	@GetMapping("/roles/{roleName}")
	@ResponseStatus(HttpStatus.OK)
	public Role getRole (
			@Parameter(description="Role Name", required = true)
            @PathVariable String roleName
    ) {
	    // The path segment is passed unchanged as the lookup key; no trimming or case change
	    // happens here.
	    return roleService.get(roleName);
	}
	
	@Operation(summary = "Retrieve all permission associated to a role",
            description = "This service retrieves the permissions associated to a role. A roleName has to be specified as path parameter, " +
                          "and can be retrieved using GET /api/roles.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Permissions retrieved successfully")
	})
	@GetMapping("/roles/{roleName}/permissions")
	@ResponseStatus(HttpStatus.OK)
	public Collection<Permission> getPermissionsByRole (
			@Parameter(description="Role Name", required = true)
            @PathVariable String roleName
    ) {
	    // This relies on RoleService.get returning a Role for the name, and it serializes that
	    // role's own permission collection as the response.
	    return roleService.get(roleName).getPermissions();
	}
	
	
	@Operation(summary = "Create a new role.",
            description = "This service creates a new role.")
	@ApiResponses({
	    // The 201 status here comes from @ResponseStatus below; the body is the role RoleService
	    // returns.
	    @ApiResponse(responseCode = "201", description = "Role created successfully")
	})
	@PostMapping("/roles")
	@ResponseStatus(HttpStatus.CREATED)
	@PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
	public Role createRole (
				@Parameter(description="Role Request Data", required = true)
	            @RequestBody @NotNull RoleRequestData role
	    ) {
	    // Only the role name is read from the request body, and @NotNull marks the body itself as
	    // required.
	    return roleService.createRole (role.getRoleName());
	}
	
	@Operation(summary = "Delete a role.",
            description = "This service deletes a role. A roleName has to be specified as path parameter, "
                    + "and can be retrieved using GET /api/roles.")
	@ApiResponses({
	    // 204 means the body is always empty, even though a role was found and removed.
	    @ApiResponse(responseCode = "204", description = "Role deleted successfully")
	})
	@DeleteMapping("/roles/{roleName}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
	public void deleteRole (
			@Parameter(description="Role Name", required = true)
            @PathVariable String roleName
    ) {
	    // Roles are deleted by their name, which serves as the id passed to deleteById.
	    roleService.deleteById(roleName);
	}
	
	@Operation(summary = "Add a permission to a role.",
            description = "This service add a permission to a role. A roleName has to be specified as path parameter, "
                    + "and can be retrieved using GET /api/roles; " +
                          "a permissionName has to be specified as query parameter, "
                    + "and can be retrieved using GET /api/permissions.")
	@ApiResponses({
	    // Declared as 204 although it is a POST, so callers get no body back and must re-read the
	    // role to see the change.
	    @ApiResponse(responseCode = "204", description = "Permission added successfully")
	})
	@PostMapping("/roles/{roleName}/permissions")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
	public void addPermissionToRole (
			@Parameter(description="Role Name", required = true)
            @PathVariable String roleName,
			@Parameter(description="Permission Name", required = true)
            @RequestParam String permissionName
    ) {
	    // permissionName is a required query parameter, so Spring rejects a request without it as
	    // a bad request before this method runs.
	    roleService.addPermissionToRole (roleName, permissionName);
	}
	
	@Operation(summary = "Remove a permission from a role.",
            description = "This service remove a permission from a role. A roleName has to be specified as path parameter, "
                    + "and can be retrieved using GET /api/roles; " +
                          "a permissionName has to be specified as query parameter, "
                    + "and can be retrieved using GET /api/permissions.")
	@ApiResponses({
	    // Mirrors the add endpoint: same path and parameters, with DELETE as the method.
	    @ApiResponse(responseCode = "204", description = "Permission removed successfully")
	})
	@DeleteMapping("/roles/{roleName}/permissions")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
	public void removePermissionFromRole (
			@Parameter(description="Role Name", required = true)
            @PathVariable String roleName,
			@Parameter(description="Permission Name", required = true)
            @RequestParam String permissionName
    ) {
	    // Removal is delegated entirely; whether removing an absent permission fails is up to
	    // RoleService.
	    roleService.removePermissionFromRole (roleName, permissionName);
	}
	
}
