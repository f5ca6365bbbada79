/*
 * Exposes REST endpoints for one global preference object, the configured product name and the map
 * tile layer options, each delegating to a service. Create first stores the preference, then
 * pushes the stored object to every user holding READ permission on /queue/globalpreference.
 * Saving or removing the map tile layer changes state through GlobalSettingsService and then
 * pushes a MapOptionResponse to all users on /queue/globalMap. Only the three writing endpoints
 * carry a CATEGORY_ADMIN authority check. Reading the preference, the product name and the map
 * options has no method-level authority check.
 */
package com.nokia.ngpt.app.controller;

import com.nokia.ngpt.app.aspect.BottomNotification;
import com.nokia.ngpt.app.controller.notification.NotificationActionTypes;
import com.nokia.ngpt.app.controller.notification.NotificationObjectTypes;
import com.nokia.ngpt.app.controller.requestdata.GlobalPreferenceRequestData;
import com.nokia.ngpt.app.model.GlobalPreference;
import com.nokia.ngpt.app.service.GlobalPreferenceService;
import com.nokia.ngpt.app.service.GlobalSettingsService;
import com.nokia.ngpt.app.service.NotificationService;
import com.nokia.ngpt.platform.security.model.enums.BasePermission;
import com.nokia.wsp.controller.responsedata.MapOptionResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The base path comes from ngpt.api-base-url, and the trailing colon gives it an empty default, so
 * when the property is unset every mapping sits directly under the servlet root.
 */
@RestController
@SecurityRequirement(name = "basicAuth")
@RequestMapping(path = "${ngpt.api-base-url:}")
@Tag(name = "Global Preferences Management")
public class GlobalPreferenceController {

    /**
     * Public so that other code can read the same property key that getProductName looks up in the
     * Spring Environment.
     */
    public static final String WSP_PRODUCT_NAME_PROPERTY = "wsp.product.name";
    private final GlobalPreferenceService globalPreferenceService;
    private final NotificationService notificationService;
    private final GlobalSettingsService globalSettingsService;

    /**
     * Field-injected, unlike the three services, so it is set only after the constructor returns
     * and must not be used inside the constructor.
     */
    @Autowired
    private Environment env;

    public GlobalPreferenceController(GlobalPreferenceService globalPreferenceService, GlobalSettingsService globalSettingsService, NotificationService notificationService) {
        this.globalPreferenceService = globalPreferenceService;
        this.notificationService = notificationService;
        this.globalSettingsService = globalSettingsService;
    }

    // Create global preference
    @Operation(summary = "Create Global Preference", description = "To create the global preference")
    @ApiResponses({@ApiResponse(responseCode = "201", description = "Global preference data created successfully")})
    @PostMapping("/globalPreference")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
    public GlobalPreference createGlobalPreference(@Parameter(required = true) @RequestBody GlobalPreferenceRequestData globalPreferenceRequestData) {

        // The preference is stored before the broadcast so listeners get the object the service
        // returned; the push is tagged as an Update action even though this endpoint creates.
        GlobalPreference globalPreference = this.globalPreferenceService.createGlobalPreference(globalPreferenceRequestData);
        this.notificationService.sendToAllUsersWithPermission("/queue/globalpreference", NotificationActionTypes.Update, NotificationObjectTypes.globalPreference, BasePermission.READ,globalPreference);
        return globalPreference;

    }

    // Get global preferences
    @Operation(summary = "Retrieve Global Preference", description = "To retrieve all the global preferences")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Global preference data retrieved successfully")})
    @GetMapping("/globalPreference")
    @ResponseStatus(HttpStatus.OK)
    public GlobalPreference getGlobalPreferences() {

        // Unlike create, this read has no @PreAuthorize, so no CATEGORY_ADMIN authority is
        // required at method level.
        return globalPreferenceService.getGlobalPreference();

    }

    @Operation(summary = "Retrieve configured WSP product name for this instance", description = "Returns the display name from configuration (wsp.product.name). Plain text body.")
    @ApiResponses({@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = String.class)))})
    @GetMapping("/productName")
    @ResponseStatus(HttpStatus.OK)
    public String getProductName() {
        // Read on every call, so a changed Environment value shows up without restarting this
        // controller.
        String name = env.getProperty(WSP_PRODUCT_NAME_PROPERTY);
        // A missing property yields an empty body rather than null, so callers always get a
        // string; for example, an unset wsp.product.name returns "".
        return name != null ? name : "";
    }

    @Operation(summary = "Retrieve map tile layer options for this instance", hidden = true)
    @ApiResponses({@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = MapOptionResponse.class)))})
    @GetMapping("/map/options")
    @ResponseStatus(HttpStatus.OK)
    public MapOptionResponse getMapTileOptions() {
        // Hidden from the generated API docs; the response is whatever layer the settings service
        // reports as defined.
        return this.globalSettingsService.getDefinedMapTileLayer();
    }

    @Operation(summary = "Save Map tile layer options for this instance", hidden = true)
    @PostMapping("/map/options")
    @ResponseStatus(HttpStatus.OK)
    @PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
    @BottomNotification(action = NotificationActionTypes.Update, objType = NotificationObjectTypes.globalMap, tag = "Create/Update Global Map")
    public void saveMapTileLayerUrl(@RequestBody MapOptionResponse mapOption) {
        // A null body or a body without tileUrl saves nothing and sends no notification, yet the
        // call still answers 200.
        if (mapOption != null && mapOption.getTileUrl() != null) {
            // Only tileUrl is passed on, so other fields in the request are ignored, and the
            // broadcast carries the service's result rather than the request body.
            MapOptionResponse mapOptionResponse = this.globalSettingsService.saveMapTileLayer(mapOption.getTileUrl());
            notificationService.sendToAll("/queue/globalMap", mapOptionResponse);
        }
    }

    @Operation(summary = "Remove the configured map tile layer options for this instance", hidden = true)
    @DeleteMapping("/map/options")
    @ResponseStatus(HttpStatus.OK)
    @PreAuthorize("hasAuthority('CATEGORY_ADMIN')")
    @BottomNotification(action = NotificationActionTypes.Delete, objType = NotificationObjectTypes.globalMap, tag = "Remove Global Map")
    public void removeGlobalTileUrl() {
        // Removal comes first so that the empty notification below matches the stored state.
        this.globalSettingsService.removeMapTileLayer();
        // Clients on /queue/globalMap receive a freshly constructed, empty MapOptionResponse as
        // the signal that the layer was removed.
        notificationService.sendToAll("/queue/globalMap", new MapOptionResponse());
    }
}
