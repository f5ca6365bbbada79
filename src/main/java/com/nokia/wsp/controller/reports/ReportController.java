/*
 * Exposes REST endpoints that build, list and download design reports, handing almost all work to
 * injected services and job launchers. The synchronous exports share one flow: a report service
 * returns a response carrying a file path, the controller wraps that path in a FileSystemResource,
 * sets an attachment Content-Disposition header, and either returns the file or throws when
 * generation failed or the file is absent. Delta BOM and BOQ reports run as batch jobs started
 * with the session's user name and session id. Their files are fetched by a later download call,
 * which either takes the file location from the body or searches the configured output folder for
 * the newest match. Custom PLR endpoints pass their parameters straight to the custom PLR service.
 */
package com.nokia.wsp.controller.reports;

import com.lucent.ept.plr.DemandPLRData;
import com.nokia.eptengine.eptresponse.EptCommissioningResponse;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.ngpt.app.aspect.BottomNotification;
import com.nokia.ngpt.app.aspect.BottomNotificationType;
import com.nokia.ngpt.app.aspect.LockedByCheck;
import com.nokia.ngpt.app.controller.enums.ReportTypes;
import com.nokia.ngpt.app.controller.notification.NotificationActionTypes;
import com.nokia.ngpt.app.controller.notification.NotificationObjectTypes;
import com.nokia.ngpt.app.model.enums.OperationalState;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;
import com.nokia.ngpt.platform.util.message.WspMessageI18nDesignMgrFormatter;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.controller.BaseController;
import com.nokia.wsp.controller.requestdata.report.ClientRateSpecificRequestData;
import com.nokia.wsp.controller.requestdata.report.CustomPlrReportSheets;
import com.nokia.wsp.controller.requestdata.report.CustomPlrRequestData;
import com.nokia.wsp.controller.requestdata.report.DeltaBOMRequestData;
import com.nokia.wsp.controller.requestdata.report.DeltaBomRequestDataV2;
import com.nokia.wsp.controller.requestdata.report.WizardReportRequestData;
import com.nokia.wsp.controller.requestdata.report.WizardReportViewReportRequestData;
import com.nokia.wsp.controller.responsedata.reports.ReportResponseData;
import com.nokia.wsp.datamodel.BOMReportSettings;
import com.nokia.wsp.datamodel.WspCustomPlr;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.dto.CustomPlrDiagramResponseDto;
import com.nokia.wsp.datamodel.scheduler.Scrm;
import com.nokia.wsp.job.report.DeltaBOMLauncher;
import com.nokia.wsp.job.report.DeltaBOQLauncher;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.DesignService;
import com.nokia.wsp.service.IUserSessionService;
import com.nokia.wsp.service.logical.commission.CommissioningService;
import com.nokia.wsp.service.report.ChannelViewReportService;
import com.nokia.wsp.service.report.CustomPlrService;
import com.nokia.wsp.service.report.L0GmplsReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every endpoint path is prefixed with the value of ngpt.api-base-url. The trailing colon in the
 * placeholder gives an empty default, so without that property the paths start at the root. The
 * class-level SecurityRequirement applies basicAuth to every endpoint in the generated OpenAPI
 * description.
 */
@RestController
@SecurityRequirement(name = "basicAuth")
@RequestMapping("${ngpt.api-base-url:}")
@Tag(name = "Report Generation")
public class ReportController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(ReportController.class);

    /**
     * Message for a missing commissioning file. It is package-private rather than private, so
     * other classes in this package can also read it.
     */
    static final String FILE_UNAVAILABLE = "File not available";
    /**
     * Text used by most other exports, both as a FileNotFoundException message and as the
     * parameter of the err.file_notFound.notFound i18n message.
     */
    private static final String REPORT_UNAVAILABLE = "No report available";
    /**
     * This is a message key, not display text. It is passed to WspSimpleMsgI18nFormatter.create
     * when no delta BOM or BOQ file can be served.
     */
    private static final String REPORT_DOWNLOAD_FAILED = "err.reportfiledownload.notfound";

    private final CommissioningService commissioningService;

    /**
     * Main report service. BOM settings, sCRM rows, L0 and BOQ exports, non-GMPLS wizard reports,
     * wizard file lookup and network optimization reports all go through it.
     */
    private final ReportRestService l0ReportRestService;

    private final ChannelViewReportService channelViewReportService;

    /**
     * Used for the GMPLS/NRA export endpoint and for wizard reports whose type is L0_GMPLS.
     */
    private final L0GmplsReportService l0GmplsReportService;

    /**
     * Supplies the user name and session id that both job launchers receive. BaseController gets
     * the same instance through the super call.
     */
    private final IUserSessionService userSessionService;
    /**
     * Starts the delta BOM batch job. Both versions of generateDeltaBOM call it, always with a
     * start time.
     */
    private final DeltaBOMLauncher deltaBOMLauncher;

    /**
     * Starts the delta BOQ batch job behind generateL0BOQReport.
     */
    private final DeltaBOQLauncher deltaBOQLauncher;

    /**
     * Root folder of generated report files. The delta download endpoints search its top level and
     * serve only files whose real path lies beneath its real path. The placeholder has no default,
     * so the property has to be defined for the controller to be created.
     */
    @Value("${ngpt.output.report}")
    private String outputReportFolder;

    /**
     * Read only by getCommissioningReport, which loads the design to get its name. It is assigned
     * once, in the constructor.
     */
    private DesignService designService;

    /**
     * Target of every custom PLR spec, viewer, CPLR download, demand-list and trail-list call in
     * this controller.
     */
    private CustomPlrService customPlrService;


    /**
     * Spring injects all ten collaborators through this single constructor. The user session
     * service and the EPT design interface factory are also passed to BaseController, whose
     * getUserSession() several handlers call. The class keeps its own reference to the session
     * service so it can hand the user name and session id to the job launchers.
     */
    public ReportController(final ReportRestService l0ReportRestService,
                            final CommissioningService commissioningService,
                            final ChannelViewReportService channelViewReportService,
                            final L0GmplsReportService l0GmplsReportService,
                            final IUserSessionService userSessionService, final DeltaBOMLauncher deltaBOMLauncher,
                            final DeltaBOQLauncher deltaBOQLauncher, final EptDesignInterfaceFactory eptDesignInterfaceFactory,
                            final CustomPlrService customPlrService, final DesignService designService) {
        super(userSessionService, eptDesignInterfaceFactory);
        this.l0ReportRestService = l0ReportRestService;
        this.commissioningService = commissioningService;
        this.channelViewReportService = channelViewReportService;
        this.l0GmplsReportService = l0GmplsReportService;
        this.userSessionService = userSessionService;
        this.deltaBOMLauncher = deltaBOMLauncher;
        this.customPlrService = customPlrService;
        this.designService = designService;
        this.deltaBOQLauncher = deltaBOQLauncher;

    }

    /**
     * Returns the stored BOM report settings for the design as JSON, straight from the report
     * service. Any WspMessageI18nException raised there passes to the caller unchanged.
     */
    @Operation(summary = "Get BOM settings for design", description = "Retrieve Bill of Material report settings for design")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "BOM settings retrieved successfully", content = @Content(schema = @Schema(implementation = BOMReportSettings.class))) })
    @GetMapping(value = "/designs/{designId}/bomSettings")
    @ResponseStatus(value = HttpStatus.OK)
    public BOMReportSettings getBOMReportSettings(
            @Parameter(description = "Unique id of the design. designId can be obtained from design name using 'id' field from REST response '/api/allDesign?name={Design_Name}'", required = true) @PathVariable final long designId) throws WspMessageI18nException {
        return l0ReportRestService.getBOMReportSettings(designId);
    }

    /**
     * Replaces the design's BOM report settings and returns the object that the service gives back
     * after the update.
     */
    @Operation(summary = "Update BOM settings for design", description = "Update Bill of Material report settings for design")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "BOM settings updated successfully", content = @Content(schema = @Schema(implementation = BOMReportSettings.class))) })
    @PutMapping(value = "/designs/{designId}/bomSettings")
    @ResponseStatus(value = HttpStatus.OK)
    public BOMReportSettings updateBOMReportSettings(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Request Body", required = true) @RequestBody final BOMReportSettings settings)
            throws WspMessageI18nException {
        // Validation runs first. If it throws, the update call is never reached, so an invalid
        // settings object is not stored.
        l0ReportRestService.validateBomSettings(settings);
        return l0ReportRestService.updateBOMReportSettings(designId, settings);
    }

    /**
     * Pages sCRM rows using the Range header. A request without the header asks for items=0-ALL,
     * i.e. from the first item with no upper bound. Because queryMap is typed as a Map, Spring
     * fills it with every request parameter, and it serves as the remote filter.
     */
    @Operation(summary = "Retrieve all sCRM data with pagination and remote filter", description = "Get sCRM data based on given remote filter and pagination")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "sCRM data retrieved successfully", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Scrm.class)))) })
    @GetMapping(value = "/scrm", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public List<Scrm> getScrm(
            @Parameter(description = "Specifies range of items to fetch. Sample values are items=0-49, items=50-99. Default is items=0-ALL.") @RequestHeader(value = "Range", defaultValue = "items=0-ALL") final String range,
            @RequestParam(required = false) final Map<String, String> queryMap, final HttpServletResponse response) throws Exception {
        // The servlet response is handed to the service along with the range and the filter map,
        // so the service can write to the response directly.
        return l0ReportRestService.getScrm(response, range, queryMap);
    }

    /**
     * Submits a delta BOQ batch job rather than building the report during the request. It returns
     * a DeltaBOMDownloadRequestResponseData, the same type that downloadDeltaBOQFile accepts as
     * its optional body.
     */
    @Operation(summary = "Export BOQ report", description = "Export BOQ report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Differential BOQ report generation submitted successfully") })
    @PostMapping(value = "/report/v2/generateDeltaBOQ")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Generate_Delta_Report, objType = NotificationObjectTypes.design, tag = "Download BOQ report from design after job completion")
    public DeltaBOMDownloadRequestResponseData generateL0BOQReport(
            @Parameter(description = "Request Data", required = true) @RequestBody final DeltaBomRequestDataV2 deltaBomRequestDataV2)
            throws JobInstanceAlreadyCompleteException, WspMessageI18nException, JobExecutionAlreadyRunningException,
            JobParametersInvalidException, JobRestartException {
        // The job is tied to the current session's user name and session id. Unlike the delta BOM
        // launcher calls, no start time is passed here.
        return deltaBOQLauncher.startJob(deltaBomRequestDataV2, userSessionService.getUserSession().getUserName(),
                userSessionService.getCurrentSessionId());
    }

    /**
     * Exports an L0 report of the requested type as an Excel attachment. BOQ has its own
     * generator; every other type goes through the general getL0Report call together with the
     * optional client type, OT list and entity ids. A failed generation becomes a bad-request i18n
     * exception, and a response with no existing file becomes FileNotFoundException.
     */
    @Operation(summary = "Export report requested", description = "Export report specified by the report type for the given design")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Requested report exported successfully") })
    @GetMapping(value = "/designs/{designId}/l0", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public FileSystemResource getL0Report(
            @Parameter(description = "Unique id of the design", required = true) @PathVariable final long designId,
            @Parameter(description = "Report type to be exported", required = true) @RequestParam final ReportTypes reportType,
            @Parameter(description = "Client Type") @RequestParam(required = false) final String clientType,
            @Parameter(description = "OT List") @RequestParam(required = false) final List<String> otList,
            @Parameter(description = "Entity id list", required = false) @RequestParam(value = "entityIds", required = false) final List<Long> entityIds,
            HttpServletRequest request,
            final HttpServletResponse response) throws Exception {

        // Assigned exactly once in the if/else below, which lets it be final without an
        // initializer.
        final EptReportResponse eptResponse;
        FileSystemResource fileSystemResource = null;
        // For BOQ, clientType, otList and entityIds are ignored; only the design id and the
        // request are passed on.
        if (reportType == ReportTypes.BOQ) {
            eptResponse = l0ReportRestService.generateBOQReport(designId, request);
        } else {
            // The two trailing arguments are fixed as null and false here, the same values that
            // clientRateSpecificReport passes.
            eptResponse = l0ReportRestService.getL0Report(designId, reportType, clientType, otList, entityIds, request, null, false);
        }
        // The generator's first error is placed under the message parameter of
        // err.reportGeneration.badRequest. The HTTP status chosen by the generator is copied onto
        // the i18n message before it is thrown.
        if (!eptResponse.isSuccessfulResponse()){
            final Map<String, Serializable> params = new HashMap<>();
            params.put("message", eptResponse.getFirstError());
            final WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("err.reportGeneration.badRequest", params);
            i18n.setHttpStatus(eptResponse.getHttpStatus());
            throw new WspMessageI18nException(i18n);
        }
        // A path is used only when the response both claims one and returns a non-null string.
        // Otherwise fileSystemResource stays null and the request ends in the not-found branch.
        if(eptResponse.hasFileNameAndPath()) {
            final String result = eptResponse.getFileNameAndPath();
            if( result != null ) {
                // FileSystemResource only wraps the path. The file is not opened or checked until
                // exists() is called below.
                fileSystemResource = new FileSystemResource( result );
            }
        }
        // The path must also exist on disk. A path returned for a file that was never written
        // still ends in FileNotFoundException.
        if ((fileSystemResource != null) && fileSystemResource.exists()) {
            // The isInfoEnabled guard skips building the log arguments when info logging is off.
            if(log.isInfoEnabled()) {
                log.info("{}.getL0Report() report file found: {}",getClass().getSimpleName(), fileSystemResource.getPath());
            }
            // Content-Disposition marks the body as a download named after the path's last
            // segment. For example, out/L0_12.xls is sent as filename=L0_12.xls.
            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            return fileSystemResource;
        }
        // The log records the path when a resource was built, or an empty string when none was,
        // together with the design id and report type.
        log.error("{}.getL0Report() *** Error - no file found: {} \nfile: {}\ninput params: designId:({}) type:({})",
                getClass().getSimpleName(), REPORT_UNAVAILABLE,
                fileSystemResource != null ? fileSystemResource.getPath() : "", designId, reportType);
        throw new FileNotFoundException(REPORT_UNAVAILABLE);
    }

    /**
     * Follows the same export flow as getL0Report, with these differences: the report type, client
     * type, OT list and entity ids arrive in a JSON body, there is no BOQ branch, and the method
     * carries no LockedByCheck or BottomNotification annotation.
     */
    @PostMapping(value = "/designs/{designId}/clientRateSpecific", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @Operation(summary = "Export Client Rate Specific report", description = "Export Client Rate Specific report for the given design")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Client Rate Specific report exported successfully") })
    public FileSystemResource clientRateSpecificReport(
            @Parameter(description = "Unique id of the design", required = true) @PathVariable final long designId,
            @RequestBody final ClientRateSpecificRequestData reportRequest,
            HttpServletRequest request,
            final HttpServletResponse response) throws Exception {

        // The body's fields are read directly rather than through getters.
        final EptReportResponse eptResponse = l0ReportRestService.getL0Report(designId, reportRequest.reportType, reportRequest.clientType, reportRequest.otList, reportRequest.entityIds,
                request, null, false);

        if (!eptResponse.isSuccessfulResponse()) {
            final Map<String, Serializable> params = new HashMap<>();
            params.put("message", eptResponse.getFirstError());
            final WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("err.reportGeneration.badRequest", params);
            i18n.setHttpStatus(eptResponse.getHttpStatus());
            throw new WspMessageI18nException(i18n);
        }

        // There is no hasFileNameAndPath check here; a null path alone selects the not-found
        // branch.
        final String result = eptResponse.getFileNameAndPath();
        final FileSystemResource fileSystemResource = (result != null) ? new FileSystemResource(result) : null;

        if (fileSystemResource != null && fileSystemResource.exists()) {
            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            return fileSystemResource;
        }

        throw new FileNotFoundException("Report file not found.");
    }

    /**
     * Hidden from the generated API description. It returns string lists keyed by string, as built
     * by the report service, for the form of the available-resource-specific report. When
     * isOtnEnabled is omitted it is false.
     */
    @Operation(summary = "Get Form data Map for Available Resource Specific Report", hidden = true)
    @GetMapping(value = "/designs/{designId}/availableResourceSpecificFormData")
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String, List<String>> getFormDataForAvailableResourceSpecificReport(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "OTN enabled", required = false) @RequestParam(value = "isOtnEnabled", required = false, defaultValue = "false") final Boolean isOtnEnabled)
            throws WspMessageI18nException {
        return l0ReportRestService.getFormDataForAvailableResourceReportSpecific(designId, isOtnEnabled);
    }

    /**
     * Produces a commissioning report file for the design, with all the work inside one try block.
     * An i18n exception from the services is rethrown as is. Any other exception is logged with
     * its stack trace and swallowed. Every path that does not return the file, including an
     * unsuccessful response, ends at the single FileNotFoundException after the try.
     */
    @Operation(summary = "Export Commissioning Report", description = "Export the commissioning or EPT report for the design of given Design ID and report type. The input parameter passed for this API is the design id")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Commissioning report exported successfully") })
    @GetMapping(value = "/designs/{designId}/reports/commission", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public FileSystemResource getCommissioningReport(
            @Parameter(description = "Unique id of the design. designId can be obtained from design name using 'id' field from REST response '/api/allDesign/?name={Design_Name}", required = true) @PathVariable final long designId,
            @Parameter(description = "Report Type - accepted Values : POWER_COMMISSIONING, GMPLS_COMMISSIONING, POWER_OFFSET_COMMISSIONING", required = true) @RequestParam final ReportTypes reportType,
            final HttpServletResponse response) throws FileNotFoundException, WspMessageI18nException {

        try {
            // The design is loaded only so its name can be sent along with the request.
            WspDesign wspDesign = designService.getDesignById(designId);
            Map<String, String> reportParamMap = new HashMap<>();
            reportParamMap.put("branch", wspDesign.getName()); //sending branch name as Part of map
            // The cast expects the commissioning service to return an EptCommissioningResponse.
            // Any other type raises ClassCastException, which the generic catch turns into
            // FileNotFoundException.
            final EptCommissioningResponse eptResponse = (EptCommissioningResponse) commissioningService.getCommissioningReport(getUserSession(),
                    designId, reportType,reportParamMap);

            if (eptResponse.isSuccessfulResponse()) {
                // For this response type, the content string holds the report's file path.
                final String commissioningReportPath = eptResponse.getContent();
                // The path is wrapped in a File first. A null content string makes that
                // constructor throw NullPointerException, which the generic catch absorbs.
                final FileSystemResource fileSystemResource = new FileSystemResource(new File(commissioningReportPath));

                if (fileSystemResource.exists()) {
                    if(log.isInfoEnabled()) {
                        log.info("{}.getCommissioningReport() report file found: {}",getClass().getSimpleName(), fileSystemResource.getPath());
                    }
                    response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
                    return fileSystemResource;
                } else {
                    // A missing file is only logged here. Control then falls out of the if blocks
                    // to the throw after the try.
                    log.error("{}.getCommissioningReport() *** Error - no file found: {} \nfile: {}\ninput params: designId:({}) type:({})",
                            getClass().getSimpleName(),
                            FILE_UNAVAILABLE,
                            fileSystemResource, designId, reportType);
                }
            }
        } catch (WspMessageI18nException ex) {
            // Caught before the generic handler, so service errors keep their localized message
            // instead of being replaced by FileNotFoundException.
            throw ex;
        } catch (Exception e) {
            // Passing the exception as the argument after the last placeholder makes SLF4J log its
            // stack trace.
            log.error("{}.getCommissioningReport() *** Error - no file found: \ninput params: designId:({}) type:({})", getClass().getSimpleName(), designId, reportType, e);
        }
        // Reached on an unsuccessful response, a missing file, or a swallowed exception.
        throw new FileNotFoundException(FILE_UNAVAILABLE);
    }

    /**
     * The channel view service builds the Excel file itself and returns the resource, so there is
     * no generator response to inspect here. showRestorations is optional; as a primitive boolean
     * it becomes false when omitted.
     */
    @Operation(summary = "Export Channel View as Excel", description = "Create the excel channel view report. For layer OCH only one entity is supported, OMS supports multiple entities")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Excel file successfully exported") })
    @GetMapping(value = "/designs/{designId}/reports/channelView", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    public FileSystemResource getChannelViewReport(
            @Parameter(description = "Unique id of the design. designId can be obtained from design name using 'id' field from REST response '/api/allDesign/?name={Design_Name}", required = true) @PathVariable final long designId,
            @Parameter(description = "Entity Ids", required = true) @RequestParam final Long[] entityList,
            @Parameter(description = "Layer type (Possible values are OMS/OCH)", required = true) @RequestParam final String layerType,
            @Parameter(description = "Show Restorations", required = false) @RequestParam(required = false) final boolean showRestorations,
            final HttpServletResponse response) throws WspMessageI18nException {

        final FileSystemResource fileSystemResource = channelViewReportService.exportExcelReport(getUserSession(), designId, entityList,
                showRestorations, layerType, false);

        // A null resource and a resource whose file does not exist are treated alike and lead to
        // the i18n error below.
        if ((fileSystemResource != null) && fileSystemResource.exists()) {
            log.debug("{}.getChannelViewReport() report file found: {}", getClass().getSimpleName(),
                    fileSystemResource.getPath());

            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            return fileSystemResource;
        }

        log.error("getChannelViewReport() *** Error {} - no file found: \ndesignId:({}))", REPORT_UNAVAILABLE, designId);
        // A missing file is reported as the err.file_notFound.notFound message with
        // REPORT_UNAVAILABLE as its parameter, not as the FileNotFoundException that getL0Report
        // throws.
        throw new WspMessageI18nException(
                WspMessageI18nDesignMgrFormatter.messageWithParams("err.file_notFound.notFound", REPORT_UNAVAILABLE));
    }

    /**
     * Exports one GMPLS or NRA report. scopeOrSequenceId names the failure scope for L0_NRA_SCOPE
     * or the failure sequence for L0_NRA_SEQUENCE. It is a required primitive parameter, so it
     * must be sent for L0_GMPLS as well.
     */
    @Operation(summary = "Export L0 GMPLS/NRA report", description = "Export L0 GMPLS/NRA report for the design with given identifier and report type")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Excel file successfully exported") })
    @GetMapping(value = "/designs/{designId}/reports/gmpls", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public FileSystemResource getGmplsReport(
            @Parameter(description = "Unique id of the design. designId can be obtained from design name using 'id' field from REST response '/api/allDesign/?name={Design_Name}", required = true) @PathVariable final long designId,
            @Parameter(description = "Type of required report: L0_GMPLS, L0_NRA_SCOPE, L0_NRA_SEQUENCE", required = true)@RequestParam final ReportTypes reportType,
            @Parameter(description = "Unique id of failure scope (for L0_NRA_SCOPE report) or failure sequence (for L0_NRA_SEQUENCE report)", required = true) @RequestParam final long scopeOrSequenceId,
            final HttpServletResponse response) throws WspMessageI18nException {

        log.debug("Getting GMPLS/NRA report of type: {}", reportType);

        FileSystemResource fileSystemResource= null;

        // Get file with GMPLS generated
        final EptReportResponse eptResponse = l0GmplsReportService.getL0GmplsReportByType(designId, reportType,scopeOrSequenceId);
        // This check is isErrorResponse, and the response's own error message is thrown unchanged
        // rather than wrapped in the bad-request key used by getL0Report.
        if (eptResponse.isErrorResponse()){
            throw new WspMessageI18nException(eptResponse.getErrorMsg());
        }
        // Uses the same two-step path check as getL0Report: the response must claim a path and the
        // path string must be non-null.
        if(eptResponse.hasFileNameAndPath()) {
            final String result = eptResponse.getFileNameAndPath();
            if( result != null ) {
                fileSystemResource = new FileSystemResource( result );
            }
        }
        if ((fileSystemResource != null) && fileSystemResource.exists()) {
            if(log.isInfoEnabled()) {
                log.info("{}.getGmplsReport() report file found: {}",getClass().getSimpleName(), fileSystemResource.getPath());
            }
            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            return fileSystemResource;
        }
        log.error("{}.getGmplsReport() *** Error - no file found: {}\ninput params: designId:({}) type:({})",
                getClass().getSimpleName(), REPORT_UNAVAILABLE, designId, reportType);
        throw new WspMessageI18nException(WspMessageI18nDesignMgrFormatter.messageWithParams("err.file_notFound.notFound", REPORT_UNAVAILABLE));
    }

    /**
     * Generates wizard reports and answers with JSON describing them instead of streaming a file.
     * The HTTP status is chosen here: 400 with the error details when generation fails, otherwise
     * 200.
     */
    @Operation(summary = "Generate Wizard Report", description = "Generate Wizard report for the design of given report type and filter criteria")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Wizard report generated successfully.") })
    @PostMapping(value = "/reports/{designId}/wizardReport/generate", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Wizard_Report, objType = NotificationObjectTypes.design, tag = "Generate report", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<ReportResponseData> generateWizardReport(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Request Data", required = true) @RequestBody final WizardReportRequestData requestData,
            final HttpServletResponse response) throws WspMessageI18nException {
        // Starts empty. If generation succeeds but yields no file path, this empty object is
        // returned with status 200.
        ReportResponseData reportResponseData = new ReportResponseData();

        final EptReportResponse eptResponse;
        // L0_GMPLS wizard reports are built from routing parameters in the GMPLS service; every
        // other type goes to the report service.
        if (requestData.getReportType() == ReportTypes.L0_GMPLS) {
            eptResponse = l0GmplsReportService.getL0GmplsReportByRoutingParams(requestData, designId);
        } else {
            eptResponse = l0ReportRestService.generateWizardReport(designId, requestData);
        }
        HttpStatus httpStatus = HttpStatus.OK;

        if (!eptResponse.isSuccessfulResponse()) {
            // The error text goes to errorMessage, and the message id with the response's
            // parameters is added as a structured error. validationSucceeded is set to false so
            // the body signals the failure as well as the status.
            reportResponseData.setErrorMessage(eptResponse.getErrorMsg().getMessage());
            reportResponseData.addError(eptResponse.getErrorMsg().getMessageId(), eptResponse.getMsgParams());
            reportResponseData.setValidationSucceeded(false);
            httpStatus = HttpStatus.BAD_REQUEST;
        } else if (eptResponse.hasFileNameAndPath()) {
            // On success, the whole object is replaced by one the report service builds from
            // getFileNameEntityMap().
            reportResponseData = l0ReportRestService.getWizardReportResponseData(eptResponse.getFileNameEntityMap());
        }
        return new ResponseEntity<>(reportResponseData, httpStatus);
    }

    /**
     * Streams a previously generated wizard report. The body carries a relative file path, which
     * the report service resolves for the given design.
     */
    @Operation(summary = "Get Wizard Report file", description = "Get wizard report file")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Wizard report downloaded successfully.") })
    @PostMapping(value = "/reports/{designId}/wizardReport/view", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Download, objType = NotificationObjectTypes.Report, tag = "Download report", bottomNotificationtype = BottomNotificationType.DESIGN)
    public FileSystemResource getWizardReportFile(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Request Data", required = true) @RequestBody final WizardReportViewReportRequestData viewReportRequestData,
            final HttpServletResponse response) throws WspMessageI18nException {
        final String fileName = viewReportRequestData.getRelativeFilePath();
        // normalize removes "." segments and folds name/.. pairs; for example,
        // reports/./a/../b.xlsx becomes reports/b.xlsx. The normalized string, not the raw one, is
        // what getReportFile receives.
        final Path targetPath = new File(fileName).toPath().normalize();

        final FileSystemResource fileSystemResource = l0ReportRestService.getReportFile(designId, targetPath.toString());

        if ((fileSystemResource != null) && fileSystemResource.exists()) {
            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            log.info("{}.getWizardReportFile() File System Resoure: {} exists : {}", getClass().getSimpleName(), fileSystemResource.getFilename(), fileSystemResource.exists());
            return fileSystemResource;
        }
        // Carriage returns and line feeds in the supplied name are replaced with underscores so
        // the logged value stays on one line. For example, "a" + newline + "b.xlsx" is logged as
        // a_b.xlsx.
        final String file = fileName.replaceAll("[\n\r]", "_");
        log.error("{}.getWizardReportFile() *** Error - no file found: {} file: {}", getClass().getSimpleName(), REPORT_UNAVAILABLE, file);
        throw new WspMessageI18nException(WspMessageI18nDesignMgrFormatter.messageWithParams("err.file_notFound.notFound", REPORT_UNAVAILABLE));
    }

    /**
     * Original delta BOM endpoint for two designs. The older request shape is wrapped in a
     * DeltaBomRequestDataV2 so both API versions reach the same launcher call.
     */
    @Operation(summary = "Generate delta BOM between two designs", description = "Generates Delta BOM in Excel/JSON format with either incremental or differertial type")
    @PostMapping(value = "/report/generateDeltaBOM")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Accepted the request to generate delta BOM") })
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Generate_Delta_Report, objType = NotificationObjectTypes.design, tag = "Download differential BOM report from design after job completion")
    public DeltaBOMDownloadRequestResponseData generateDeltaBOM(
            @Parameter(description = "Request Data", required = true) @RequestBody final DeltaBOMRequestData deltaBOMRequestData)
            throws WspMessageI18nException, JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
            JobParametersInvalidException, JobRestartException {
        // The start time is taken when the request arrives, before logging and conversion, and is
        // handed to the launcher with the user name and session id.
        final Date startTime = new Date();

        log.debug("Reached generate Delta BOM {}", deltaBOMRequestData);
        return deltaBOMLauncher.startJob(new DeltaBomRequestDataV2(deltaBOMRequestData),
                userSessionService.getUserSession().getUserName(),
                userSessionService.getCurrentSessionId(), startTime);
    }


    /**
     * Overload of the method above, mapped to the v2 path and taking the newer request shape
     * directly. The two differ only in body type: Java tells them apart by parameter type and
     * Spring by path.
     */
    @Operation(summary = "Generate delta BOM between two or more designs", description = "Generates Delta BOM in Excel/JSON format with either incremental or differertial type")
    @PostMapping(value = "/report/v2/generateDeltaBOM")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Accepted the request to generate delta BOM") })
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Generate_Delta_Report, objType = NotificationObjectTypes.design, tag = "Download differential BOM report from design after job completion")
    public DeltaBOMDownloadRequestResponseData generateDeltaBOM(
            @Parameter(description = "Request Data", required = true) @RequestBody final DeltaBomRequestDataV2 deltaBomRequestDataV2)
            throws WspMessageI18nException, JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
            JobParametersInvalidException, JobRestartException {
        final Date startTime = new Date();

        log.debug("Reached generate Delta BOM {}", deltaBomRequestDataV2);
        return deltaBOMLauncher.startJob(deltaBomRequestDataV2, userSessionService.getUserSession().getUserName(),
                userSessionService.getCurrentSessionId(), startTime);
    }

    /**
     * Returns a generated delta BOM file. The file comes from the body's fileLocation when given,
     * otherwise from the newest matching file in the output folder. In both cases it is served
     * only after its real path is confirmed to lie inside the output folder's real path, and the
     * download name is rewritten to DeltaBOM_Report_ followed by the text after the last
     * underscore.
     */
    @Operation(summary = "Downloads the generated delta BOM", description = "Downloads the generated delta bom file either excel or json")
    @PostMapping(value = "/report/{designId}/downloadDeltaBomFile", produces = { "application/vnd.ms-excel", MediaType.APPLICATION_JSON_VALUE })
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Accepted the request to generate delta BOM") })
    @BottomNotification(action = NotificationActionTypes.Download_Delta_Report, objType = NotificationObjectTypes.Report, tag = "Download differential BOM report",  bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadDeltaBOMFile(@Parameter(description = "Unique id of the design", required = true) @PathVariable final long designId,
                                                                   @RequestBody(required = false) DeltaBOMDownloadRequestResponseData deltaBOMDownloadRequestData,
                                                                   final HttpServletResponse response) throws WspMessageI18nException, IOException {
        // Both locals start null; fileSystemResource stays null unless the existence and
        // containment checks below pass.
        String filePathStr = null;
        FileSystemResource fileSystemResource = null;
        // The body is optional. A missing body, or one without a fileLocation, falls back to
        // searching the output folder for this design.
        if (Objects.nonNull(deltaBOMDownloadRequestData) && Objects.nonNull(deltaBOMDownloadRequestData.getFileLocation())) {
            filePathStr = deltaBOMDownloadRequestData.getFileLocation();
        } else {
            // Returns null when nothing matches or the folder cannot be listed; that case leads to
            // the error at the end.
            filePathStr = searchForDeltaBOMReport(designId, "DeltaBOM_Report_");
        }
        // The existence check comes first because toRealPath throws IOException for a missing
        // file, which would surface as a RuntimeException instead of the i18n not-found message.
        if (Objects.nonNull(filePathStr) && Files.exists(Paths.get(filePathStr))) {
            try {
                // toRealPath resolves symbolic links and relative segments on both paths before
                // they are compared. A link inside the output folder that points elsewhere
                // therefore resolves to its target and fails the check.
                Path basePath = Paths.get(outputReportFolder).toRealPath().normalize();
                Path filePath = Paths.get(filePathStr).toRealPath().normalize();

                // Path.startsWith compares whole name elements. With base /out, the file
                // /out/x.xlsx passes while /output/x.xlsx fails, even though its string begins
                // with /out.
                if (!filePath.startsWith(basePath)) {
                    log.warn("Rejected file path access outside base directory");
                    // SecurityException is not an IOException, so it escapes the catch below and
                    // reaches the caller unconverted.
                    throw new SecurityException("Unauthorized file path access detected.");
                }

                // Create FileSystemResource only if file is validated
                fileSystemResource = new FileSystemResource(filePath);
            } catch (IOException e) {
                log.error("Error while validating file path: {}", filePathStr, e);
                // The IOException is wrapped in an unchecked exception, so the caller receives a
                // RuntimeException rather than the declared WspMessageI18nException or
                // IOException.
                throw new RuntimeException("Failed to validate or access file path", e);
            }
        }
        // Checked once more on the validated resource before anything is written to the response.
        if (!Objects.isNull(fileSystemResource) && fileSystemResource.exists()) {

            String fileName = fileSystemResource.getFilename();
            if(Objects.nonNull(fileName)){
                // Only the part after the last underscore is kept, so DeltaBOM_Report_42_7.xlsx is
                // offered as DeltaBOM_Report_7.xlsx. A name with no underscore (index -1), or with
                // only a leading one (index 0), is sent unchanged.
                int lastUnderScoreIndex = fileName.lastIndexOf('_');
                if(lastUnderScoreIndex > 0){
                    fileName="DeltaBOM_Report_"+fileName.substring(lastUnderScoreIndex + 1);
                }
            }
            // Set headers for file download
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            // Content-Type is set to application/octet-stream on both the servlet response and the
            // ResponseEntity.
            response.setHeader("Content-Type", "application/octet-stream");
            // The log shows the file's stored name, not the rewritten download name.
            log.info("Downloading file: {}", fileSystemResource.getFilename());
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(fileSystemResource);
        } else {
            // With no file to serve, the REPORT_DOWNLOAD_FAILED key is raised with a fixed
            // explanation as its message parameter.
            final Map<String, Serializable> params = new HashMap<>();
            params.put("message", "No differential BOM file generated for the requested design branch");
            final WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create(REPORT_DOWNLOAD_FAILED, params);
            throw new WspMessageI18nException(i18n);
        }
    }

    /**
     * Mirrors downloadDeltaBOMFile for delta BOQ files. It has the same body fallback, the same
     * output-folder containment check and the same renaming, but uses the DeltaBOQ_Report_ prefix
     * for both the folder search and the download name.
     */
    @Operation(summary = "Downloads the generated delta BOQ", description = "Downloads the generated delta boq file either excel")
    @PostMapping(value = "/report/{designId}/downloadDeltaBoqFile", produces = { "application/vnd.ms-excel" })
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Accepted the request to generate delta BOQ") })
    @BottomNotification(action = NotificationActionTypes.Download_Delta_Report, objType = NotificationObjectTypes.Report, tag = "Download differential BOQ report", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadDeltaBOQFile(@Parameter(description = "Unique id of the design", required = true) @PathVariable final long designId,
                                                                   @RequestBody(required = false) DeltaBOMDownloadRequestResponseData deltaBOMDownloadRequestData,
                                                                   final HttpServletResponse response) throws WspMessageI18nException, IOException {
        String filePathStr = null;
        FileSystemResource fileSystemResource = null;
        if (Objects.nonNull(deltaBOMDownloadRequestData) && Objects.nonNull(deltaBOMDownloadRequestData.getFileLocation())) {
            filePathStr = deltaBOMDownloadRequestData.getFileLocation();
        } else {
            // The DeltaBOQ_Report_ prefix keeps delta BOM files in the same folder from matching.
            filePathStr = searchForDeltaBOMReport(designId, "DeltaBOQ_Report_");
        }
        if (Objects.nonNull(filePathStr) && Files.exists(Paths.get(filePathStr))) {
            try {
                Path basePath = Paths.get(outputReportFolder).toRealPath().normalize();
                Path filePath = Paths.get(filePathStr).toRealPath().normalize();

                // Applies the same element-wise containment rule as the BOM download. A path
                // outside the folder raises SecurityException, which is not caught here.
                if (!filePath.startsWith(basePath)) {
                    log.warn("Rejected file path access outside base directory");
                    throw new SecurityException("Unauthorized file path access detected.");
                }

                // Create FileSystemResource only if file is validated
                fileSystemResource = new FileSystemResource(filePath);
            } catch (IOException e) {
                log.error("Error while validating file path: {}", filePathStr, e);
                throw new RuntimeException("Failed to validate or access file path", e);
            }
        }
        if (!Objects.isNull(fileSystemResource) && fileSystemResource.exists()) {

            String fileName = fileSystemResource.getFilename();
            if(Objects.nonNull(fileName)){
                int lastUnderScoreIndex = fileName.lastIndexOf('_');
                // DeltaBOQ_Report_42_7.xlsx is offered as DeltaBOQ_Report_7.xlsx. Names with no
                // underscore past index 0 are unchanged.
                if(lastUnderScoreIndex > 0){
                    fileName="DeltaBOQ_Report_"+fileName.substring(lastUnderScoreIndex + 1);
                }
            }
            // Set headers for file download
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Type", "application/octet-stream");
            log.info("Downloading file: {}", fileSystemResource.getFilename());
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(fileSystemResource);
        } else {
            final Map<String, Serializable> params = new HashMap<>();
            params.put("message", "No differential BOQ file generated for the requested design branch");
            // Builds the same kind of message as the BOM branch, inline, with BOQ in its parameter
            // text.
            throw new WspMessageI18nException(WspSimpleMsgI18nFormatter.create(REPORT_DOWNLOAD_FAILED, params));
        }
    }

    /**
     * Finds the latest delta report file for a design in the top level of the output folder,
     * without descending into subfolders. A file qualifies when it is a regular file whose name
     * starts with reportName and contains the design id framed by underscores. The qualifying file
     * with the largest last-modified time wins; its absolute path is returned, or null when
     * nothing qualifies.
     */
    private String searchForDeltaBOMReport(final long designId, final String reportName) {
        // Framing the id with underscores prevents prefix clashes: for design 42 the pattern _42_
        // matches DeltaBOM_Report_42_7.xlsx but not DeltaBOM_Report_420_7.xlsx.
        String idPart = "_" + designId + "_";
        Optional<Path> path = Optional.empty();
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(Paths.get(outputReportFolder))) {
            // max keeps the entry with the greatest lastModified value; of two files modified at
            // 1000 and 2000 ms, the one at 2000 is returned. File.lastModified returns 0 for a
            // file it cannot read.
            path = files
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().startsWith(reportName))
                    .filter(file -> file.getFileName().toString().contains(idPart))
                    .max(Comparator.comparingLong(file -> file.toFile().lastModified()));
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable folder, is logged with its message only
            // and leaves path empty, so the method returns null instead of throwing.
            log.error("Error while retrieving file details for delta BOM file download {}", e.getMessage());
        }
        // An empty Optional maps to null, which both download endpoints treat as no file found.
        return path.map(Path::toAbsolutePath).map(Path::toString).orElse(null);
    }

    /**
     * Creates a custom PLR spec from the request body and returns what the service creates.
     */
    @Operation(summary = "Create Custom PLR report", description = "Create report/spec for CPLR")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Report created successfully") })
    @PostMapping("/customPlrSpec")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Create, objType = NotificationObjectTypes.customPlr, tag = "Create CPLR Spec")
    public WspCustomPlr createCustomPlrSpec(
            @Parameter(description = "CPLR request data") @RequestBody(required = true) CustomPlrRequestData customPlrRequestData)
            throws WspMessageI18nException {
        return customPlrService.createCustomPlrSpec(customPlrRequestData);
    }

    /**
     * Lists all custom PLR specs, with no design filter and no paging.
     */
    @Operation(summary = "Get Custom PLR report list", description = "Retrieve all report/spec list for CPLR")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Report list retrieved successfully")})
    @GetMapping(value = "/customPlrSpecList")
    @ResponseStatus(value = HttpStatus.OK)
    public List<WspCustomPlr> getCustomPlrSpecList() throws WspMessageI18nException {
        return customPlrService.getCustomPlrSpecList();
    }

    /**
     * Deletes the spec identified by file name and returns the spec list that the service gives
     * back afterwards, with status 200.
     */
    @Operation(summary = "Delete Custom PLR report", description = "Delete report/spec for CPLR based on fileName")
    @ApiResponses({ @ApiResponse(responseCode = "204", description = "Report deleted successfully") })
    @DeleteMapping("/customPlrSpec")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Delete, objType = NotificationObjectTypes.customPlr, tag = "Delete CPLR Spec")
    public List<WspCustomPlr> deleteCustomPlrSpec(
            @Parameter(description = "File name", required = true) @RequestParam final String fileName)
            throws WspMessageI18nException {
        return customPlrService.deleteCustomPlrSpec(fileName);
    }

    /**
     * Same as the delete above, but keyed by the spec's numeric id in the path.
     */
    @Operation(summary = "Delete Custom PLR report by id", description = "Delete report/spec for CPLR based on report spec id")
    @ApiResponses({ @ApiResponse(responseCode = "204", description = "Report deleted successfully") })
    @DeleteMapping("/customPlrSpecById/{id}")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Delete, objType = NotificationObjectTypes.customPlr, tag = "Delete CPLR Spec")
    public List<WspCustomPlr> deleteCustomPlrSpecById(
            @Parameter(description = "Report Id", required = true) @PathVariable final long id)
            throws WspMessageI18nException {
        return customPlrService.deleteCustomPlrSpecById(id);
    }

    /**
     * Fetches one spec by its file name.
     */
    @Operation(summary = "Get Custom PLR report data", description = "Retrieve report/spec for CPLR based on file name")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Report data retrieved successfully")})
    @GetMapping(value = "/customPlrSpec")
    @ResponseStatus(value = HttpStatus.OK)
    public WspCustomPlr getCustomPlrSpec(
            @Parameter(description = "File name", required = true) @RequestParam final String fileName)
            throws WspMessageI18nException {
        return customPlrService.getCustomPlrSpec(fileName);
    }

    /**
     * Replaces the spec with the given id using the request body. The id comes from a query
     * parameter, not from the path.
     */
    @Operation(summary = "Modify Custom PLR report", description = "Modify report/spec for CPLR")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Report edited successfully") })
    @PutMapping("/customPlrSpec")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Update, objType = NotificationObjectTypes.customPlr, tag = "Update CPLR Spec")
    public WspCustomPlr modifyCustomPlrSpec(
            @Parameter(description = "Custom PLR Id", required = true) @RequestParam final long customPlrId,
            @Parameter(description = "CPLR request data") @RequestBody(required = true) CustomPlrRequestData customPlrRequestData)
            throws WspMessageI18nException {

        return customPlrService.editCustomPlrSpec(customPlrId, customPlrRequestData);
    }

    /**
     * Hidden from the generated API description. It returns the custom PLR column lists grouped
     * under string keys.
     */
    @Operation(summary = "Get Custom PLR column list", description = "Retrieve CPLR column list", hidden=true)
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Report list retrieved successfully")})
    @GetMapping(value = "/customPlrColumnList")
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String,ArrayList<String>> getCustomPlrColumnList() throws WspMessageI18nException {
        return customPlrService.getCustomPlrColumnList();
    }

    /**
     * Generates the CPLR report for a spec and design as CSV and returns it as an attachment.
     * Demand, transparent link, failure and direction are all optional and reach the service as
     * null when omitted, unlike the XLS variant, which defaults failure and direction.
     */
    @Operation(summary = "Downloads the generated CPLR Spec Report as CSV", description = "Downloads the generated CPLR Spec Report file as CSV")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Report generated and returned") })
    @GetMapping(value = "/report/designs/{designId}/downloadCplrAsCsv", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadCplrAsCsv(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Report Id", required = true) @RequestParam final long reportId,
            @Parameter(description = "Demand name") @RequestParam(required = false) String demand,
            @Parameter(description = "Transparent link") @RequestParam(required = false) String transparentLink,
            @Parameter(description = "Failure") @RequestParam(required = false) String failure,
            @Parameter(description = "Direction") @RequestParam(required = false) String direction)
            throws IOException, WspMessageI18nException {

		FileSystemResource fileResource = customPlrService.generateCplrAsCsv(reportId, designId, demand, transparentLink, failure, direction);
		MediaType mediaType = MediaType.parseMediaType("application/vnd.ms-excel");
		// An existing file is returned with a quoted filename in Content-Disposition, which keeps
		// names containing spaces intact; otherwise FileNotFoundException is thrown with
		// REPORT_UNAVAILABLE.
		if (fileResource.exists()) {
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
					.contentType(mediaType).body(fileResource);
		}
		throw new FileNotFoundException(REPORT_UNAVAILABLE);
	}

    /**
     * Generates the CPLR report as an Excel file. demand and transparentLink have to be sent,
     * while failure and direction fall back to none and AZ when omitted.
     */
    @Operation(summary = "Downloads the generated CPLR Spec Report as excel", description = "Downloads the generated CPLR Spec Report file as XLS")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Report generated and returned") })
    @GetMapping(value = "/report/designs/{designId}/downloadCplrAsXls", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadCplrAsXls(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Report Id", required = true) @RequestParam final long reportId,
            @Parameter(description = "Demand name", required = true) @RequestParam String demand,
            @Parameter(description = "Transparent link", required = true) @RequestParam String transparentLink,
            @Parameter(description = "Failure", required = true) @RequestParam(defaultValue = "none") String failure,
            @Parameter(description = "Direction", required = true) @RequestParam(defaultValue = "AZ") String direction)
            throws IOException, WspMessageI18nException {

        FileSystemResource fileResource = customPlrService.generateCplrAsXls(reportId, designId, demand, transparentLink, failure, direction);
        MediaType mediaType = MediaType.parseMediaType("application/vnd.ms-excel");
        // The service's resource is checked for existence before it is streamed; a missing file
        // ends in FileNotFoundException.
        if (fileResource.exists()) {

            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                    .contentType(mediaType).body(fileResource);
        }
        throw new FileNotFoundException(REPORT_UNAVAILABLE);
    }

    /**
     * Fetches one spec by its numeric id rather than by file name.
     */
    @Operation(summary = "Get Custom PLR data by id", description = "Retrieve report/spec for CPLR based on cplr specs id")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Report data retrieved successfully")})
    @GetMapping(value = "/customPlrSpecById/{id}")
    @ResponseStatus(value = HttpStatus.OK)
    public WspCustomPlr getCustomPlrSpecById(
            @Parameter(description = "id", required = true) @PathVariable final long id)
            throws WspMessageI18nException {
        return customPlrService.getCustomPlrSpecById(id);
    }

    /**
     * Returns viewer form data for a design as one DemandPLRData per string key. Both reportId and
     * the list of demand ids in the body are optional.
     */
    @Operation(summary = "Get custom PLR viewer form data for a design", description = "Get design specific viewer form data for CPLR spec report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Viewer generated and returned") })
    @PostMapping(value = "/report/designs/{designId}/viewCustomPLRForm", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String, DemandPLRData> getViewerFormData(
            @Parameter(description = "Design Id", required = true) @PathVariable final long designId,
            @Parameter(description = "Report Id") @RequestParam(required = false) final Long reportId,
            @Parameter(description = "Demand Ids") @RequestBody(required = false) List<Long> entityIds)
            throws WspMessageI18nException {
        // An empty list is passed on as null
        List<Long> trailIds = (entityIds != null && !entityIds.isEmpty()) ? entityIds : null;
        return customPlrService.getViewerFormData(designId, reportId, trailIds);
    }

    /**
     * Builds the same kind of viewer form data from an uploaded CSV instead of a stored report.
     * The request must be multipart form data carrying designId and file.
     */
    @Operation(summary = "Get custom PLR viewer form data for a CSV file", description = "Get viewer form data for CPLR spec report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Viewer generated and returned") })
    @PostMapping(value = "/report/viewCustomPLRForm", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Import_Report, objType = NotificationObjectTypes.design, tag = "PLR imported")
    public Map<String, DemandPLRData> getViewerFormDataFromCsv(
            @Parameter(description = "Design Id", required = true) @RequestParam final long designId,
            @Parameter(description = "CSV file", required = true) @RequestParam final MultipartFile file)
            throws WspMessageI18nException {
        return customPlrService.populateViewerFormDataFromCsv(designId, file);
    }

    /**
     * Returns viewer rows, as string maps, for the PLR file at plrFilePath, filtered by demand,
     * transparent link, failure and direction. Failure and direction default to none and AZ.
     */
    @Operation(summary = "Get All Filtered Response From Viewer CPLR Spec Report", description = "Get All Filtered Response Data From Viewer For CPLR Spec Report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Viewer generated and returned") })
    @GetMapping(value = "/report/viewCustomPLR", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public List<Map<String, String>> getViewerData(
            @Parameter(description = "PLR file path", required = true) @RequestParam String plrFilePath,
            @Parameter(description = "Demand name", required = true) @RequestParam String demand,
            @Parameter(description = "Transparent link", required = true) @RequestParam String transparentLink,
            @Parameter(description = "Failure", required = true) @RequestParam(defaultValue = "none") String failure,
            @Parameter(description = "Direction", required = true) @RequestParam(defaultValue = "AZ") String direction)
            throws WspMessageI18nException {
        return customPlrService.getViewerResponseData(plrFilePath, demand, transparentLink, failure, direction);
    }

    /**
     * Like the CSV upload variant, but the CSV is named by a path given in the query string.
     */
    @Operation(summary = "Get custom PLR viewer form data for a CSV file path", description = "Get viewer form data for CPLR spec report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR Spec Viewer generated and returned") })
    @GetMapping(value = "/report/viewCustomPLRFromFilePath", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String, DemandPLRData> getViewerFormDataFromCsvPath(
            @Parameter(description = "Design Id", required = true) @RequestParam final long designId,
            @Parameter(description = "CSV file path", required = true) @RequestParam final String filePath)
            throws WspMessageI18nException {
        return customPlrService.getViewerFormDataFromFilePath(designId, filePath);
    }

    /**
     * Returns diagram data for the PLR file at plrFilePath, using the same filter set and defaults
     * as getViewerData.
     */
    @Operation(summary = "Get Diagram Response From Viewer Custom PLR Spec Report", description = "Get Diagram Response Data From Viewer For Custom PLR Spec Report")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "CPLR Viewer diagram response generated and returned")})
    @GetMapping(value = "/report/customPlrDiagramResponse", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public List<CustomPlrDiagramResponseDto> getViewerDiagramData(
            @Parameter(description = "PLR file path", required = true) @RequestParam String plrFilePath,
            @Parameter(description = "Demand name", required = true) @RequestParam String demand,
            @Parameter(description = "Transparent link", required = true) @RequestParam String transparentLink,
            @Parameter(description = "Failure", required = true) @RequestParam(defaultValue = "none") String failure,
            @Parameter(description = "Direction", required = true) @RequestParam(defaultValue = "AZ") String direction)
            throws WspMessageI18nException {
        return customPlrService.getViewerDiagramResponseData(plrFilePath, demand, transparentLink, failure, direction);
    }

    /**
     * Builds an Excel file from the sheets listed in the required JSON body, for the viewer's
     * current filter. Failure and direction default to none and AZ.
     */
    @Operation(summary = "Downloads the generated Custom PLR as excel from Viewer panel", description = "Downloads the generated Custom PLR as excel from Viewer panel")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "CPLR excel report generated and returned") })
    @PostMapping(value = "/report/downloadCplrAsXls", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadCplrAsXlsFromViewer(
            @Parameter(description = "Design Id", required = true) @RequestParam final long designId,
            @Parameter(description = "PLR file path", required = true) @RequestParam String plrFilePath,
            @Parameter(description = "Demand name", required = true) @RequestParam String demand,
            @Parameter(description = "Transparent link", required = true) @RequestParam String transparentLink,
            @Parameter(description = "Failure", required = true) @RequestParam(defaultValue = "none") String failure,
            @Parameter(description = "Direction", required = true) @RequestParam(defaultValue = "AZ") String direction,
            @Parameter(description = "Custom PLR report sheets", required = true) @RequestBody List<CustomPlrReportSheets> customPlrReportSheets)
            throws IOException, WspMessageI18nException {

        FileSystemResource fileResource = customPlrService.generateCplrAsXlsFromViewer(designId, customPlrReportSheets, plrFilePath, demand, transparentLink, failure, direction);
        MediaType mediaType = MediaType.parseMediaType("application/vnd.ms-excel");
        if (fileResource.exists()) {

            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileResource.getFilename() + "\"")
                    .contentType(mediaType).body(fileResource);
        }
        throw new FileNotFoundException(REPORT_UNAVAILABLE);
    }

    /**
     * Streams the PLR file at the given path through the service, serving it as an Excel
     * attachment when the file exists.
     */
    @Operation(summary = "Downloads the generated PLR From Viewer", description = "Downloads the generated PLR From Viewer")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "PLR Report generated and returned") })
    @GetMapping(value = "/report/downloadPlrFromViewer", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @BottomNotification(action = NotificationActionTypes.Generate_Report, objType = NotificationObjectTypes.design, tag = "Report generated", bottomNotificationtype = BottomNotificationType.DESIGN)
    public ResponseEntity<FileSystemResource> downloadPlrFromViewer(
            @Parameter(description = "PLR file path", required = true) @RequestParam String filePath)
            throws WspMessageI18nException, FileNotFoundException {

        FileSystemResource fileResource = customPlrService.downloadPlrFromViewer(filePath);
        MediaType mediaType = MediaType.parseMediaType("application/vnd.ms-excel");
        if (fileResource.exists()) {

            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileResource.getFilename())
                    .contentType(mediaType).body(fileResource);
        }
        throw new FileNotFoundException(REPORT_UNAVAILABLE);
    }

    /**
     * Returns demand strings for a design, narrowed by demandName when given. The current user
     * session from BaseController is passed to the service.
     */
    @Operation(summary = "Downloads the generated PLR From Viewer", description = "Downloads the generated PLR From Viewer")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "PLR Report generated and returned") })
    @GetMapping(value = "/viewDemandFormData")
    @ResponseStatus(value = HttpStatus.OK)
    public List<String> getFilteredDemandList(
            @Parameter(description = "Design Id", required = true) @RequestParam final long designId,
            @Parameter(description = "Demand Name") @RequestParam(required = false) final String demandName)
            throws WspMessageI18nException {
        return customPlrService.getFilteredDemandData(getUserSession(), designId, demandName);
    }

    /**
     * Returns the custom PLR service's map from string to boolean for the trails of the given
     * design.
     */
    @Operation(summary = "Get All Trails with design id", description = "Get All Trails with design id")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Get All Trails with DesignId") })
    @GetMapping(value = "/getAllTrailsList", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String, Boolean> getAllTrailsList(
            @Parameter(description = "Design Id", required = true) @RequestParam final long designId)
            throws WspMessageI18nException {
        return customPlrService.getAllTrailsList(designId);
    }

    /**
     * Exports the network optimization report for the chosen entities and layer, given as OMS or
     * TRAIL. It follows the GMPLS pattern: an error response throws its own i18n message, and a
     * missing or nonexistent file path ends in err.file_notFound.notFound.
     */
    @Operation(summary = "Export Network Optimization Report as Excel", description = "Create the excel Network Optimization Report")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Excel file successfully exported") })
    @GetMapping(value = "/designs/{designId}/reports/networkOptimizationReport", produces = "application/vnd.ms-excel")
    @ResponseStatus(value = HttpStatus.OK)
    @LockedByCheck(allowedOperationalStates = { OperationalState.Ready, OperationalState.READONLY })
    public FileSystemResource getNetworkOptimizationReport(
            @Parameter(description = "Unique id of the design. designId can be obtained from design name using 'id' field from REST response '/api/allDesign/?name={Design_Name}", required = true) @PathVariable final long designId,
            @Parameter(description = "Entity Ids", required = true) @RequestParam final Long[] entityList,
            @Parameter(description = "Layer type (Possible values are OMS/TRAIL)", required = true) @RequestParam final String layerType,
            final HttpServletResponse response) throws WspMessageI18nException {
        final EptReportResponse eptResponse;
        eptResponse = l0ReportRestService.networkOptimizationReport(designId, entityList, layerType);

        FileSystemResource fileSystemResource= null;

        // isErrorResponse is checked before the path is read, so an error response never reaches
        // the file lookup.
        if (eptResponse.isErrorResponse()){
            throw new WspMessageI18nException(eptResponse.getErrorMsg());
        }
        if(eptResponse.hasFileNameAndPath()) {
            final String result = eptResponse.getFileNameAndPath();
            if( result != null ) {
                fileSystemResource = new FileSystemResource( result );
            }
        }
        if ((fileSystemResource != null) && fileSystemResource.exists()) {
            log.debug("{}.getNetworkOptimizationReport() report file found: {}",
                    getClass().getSimpleName(), fileSystemResource.getPath());

            // Uses the same attachment header as the other exports, named after the path's last
            // segment.
            response.addHeader("Content-Disposition", "attachment; filename=" + fileSystemResource.getFilename());
            return fileSystemResource;
        }

        log.error("getNetworkOptimizationReport() *** Error {} - no file found: \ndesignId:({}))", REPORT_UNAVAILABLE,
                designId);
        throw new WspMessageI18nException(
                WspMessageI18nDesignMgrFormatter.messageWithParams("err.file_notFound.notFound", REPORT_UNAVAILABLE));
    }

}
