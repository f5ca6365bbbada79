/*
 * Generates commissioning reports and commissioning XML files for designs, lists and deletes
 * stored commissioning output, and builds "delta" commissioning XML that keeps only what is new.
 * Each public operation gets an engine service handle for a design through
 * getEptEngineServicesForService, reads systems and supported versions from it, lets its sync
 * actions write the file, and turns any unsuccessful response into a WspMessageI18nException. A
 * delta is built in one of two ways. The first diffs a reference design's full file against a
 * target design's full file with XMLUnit, collects nodes to keep in retainNodes, then prunes
 * everything else. The second prunes a single published full file using its autoDiscovered
 * attributes. The retainNodes and removeElement lists and the isDesignAlreadyOpened flag are
 * instance state shared by the helpers of one delta run, so compareAndGenerateDelta resets the
 * lists first and retainNewNodes has to run after every retain step.
 */
package com.nokia.wsp.service.logical.commission;

import com.lucent.ept.datamodel.EptEntity;
import com.lucent.ept.datamodel.SolutionMatrix;
import com.lucent.ept.datamodel.SystemElement;
import com.nokia.eptengine.connector.common.EptConnectorContext;
import com.nokia.eptengine.enums.EptActionType;
import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptCommissioningResponse;
import com.nokia.eptengine.eptresponse.EptEntityResponse;
import com.nokia.eptengine.eptresponse.EptError;
import com.nokia.eptengine.eptresponse.EptErrorWarnType;
import com.nokia.eptengine.eptresponse.EptPageResponse;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.eptresponse.EptResponse;
import com.nokia.eptengine.eptresponse.EptTSDelta;
import com.nokia.eptengine.service.data.EptCommissionRequest;
import com.nokia.eptengine.service.data.WspSimplePageRequest;
import com.nokia.eptengine.service.impl.commission.CommissioningUtil;
import com.nokia.eptengine.service.intf.IEptEngineCommissioningOperations;
import com.nokia.eptengine.service.intf.IEptEngineServices;
import com.nokia.eptengine.service.intf.IEptEngineSystemOperations;
import com.nokia.ngpt.app.controller.enums.ReportTypes;
import com.nokia.ngpt.app.model.dto.CommonSyncActionRequestData;
import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.ngpt.app.model.enums.CheckoutStatus;
import com.nokia.ngpt.app.model.enums.DesignState;
import com.nokia.ngpt.platform.util.SecureXmlParseSupport;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.component.log.ActivityLogCommissioning;
import com.nokia.wsp.component.log.ActivityLogDesign;
import com.nokia.wsp.component.log.ActivityLogSystem;
import com.nokia.wsp.controller.requestdata.DeltaCommissioningRequest;
import com.nokia.wsp.controller.responsedata.commission.CommissionLogDetails;
import com.nokia.wsp.controller.responsedata.commission.CommissionReqSystem;
import com.nokia.wsp.controller.responsedata.commission.CommissionRequest;
import com.nokia.wsp.controller.responsedata.commission.CommissionRestContainer;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspPlan;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.DesignService;
import com.nokia.wsp.service.EptBaseRestControllerService;
import com.nokia.wsp.service.IUserSessionService;
import com.nokia.wsp.service.helper.EptDesignOperationsClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.NodeMatcher;

/**
 * Spring component; the base class supplies getEptEngineServicesForService and getI18nLogError,
 * which every public operation here relies on.
 */
@Component
public class CommissioningServiceImpl extends EptBaseRestControllerService implements CommissioningService {
	/**
	 * Output folder for engine-generated reports: the configured output path with "/report"
	 * appended. It is passed to the engine and also prefixed to the file name returned to the
	 * caller.
	 */
	@Value("${ngpt.output}/report")
	String directoryToSaveFile;


	/**
	 * Root folder that deleteCommissioningFile requires every deleted folder to lie under.
	 */
	@Value("${ngpt.design-store}")
	private String designStore;
	
	/**
	 * Error text used when a folder to delete is outside the design store or does not exist.
	 */
	public static final String MALFORMED_INPUT_FILEPATH = "Incorrect Input File path";

	protected static final Logger log = LoggerFactory.getLogger(CommissioningServiceImpl.class);
	/**
	 * Gives the current session to operations that receive no session argument, such as the
	 * flow-thru generation and the delta paths.
	 */
	private final IUserSessionService userSessionService;

	private final DesignService designService;
	private final ActivityLogDesign activityLogService;

	/**
	 * Kept here as well as in the base class so engines can be released explicitly with the
	 * CLOSEDESIGN reason.
	 */
	private final EptDesignInterfaceFactory eptDesignInterfaceFactory;

	/**
	 * Checks whether a design is loaded and loads it; used by isDesignLoaded.
	 */
	private final EptDesignOperationsClient eptDesignOperationsClient;
	/**
	 * Set by isDesignLoaded to say whether the design was already loaded before the call;
	 * generateFullCommissioningFile reads it in its finally block and then clears it. It holds
	 * only the result of the most recent isDesignLoaded call.
	 */
	private boolean isDesignAlreadyOpened;

	/**
	 * Message keys handed to getI18nLogError as the default message when building exceptions;
	 * INTERNAL_ERROR is the default for most failures.
	 */
	private static final String INTERNAL_ERROR = "err.comFailure_1.internalError";
	private static final String REPORT_GENERATION_ERROR = "err.comFailure_2.internalError";
	private static final String NO_SYSTEM_ERROR = "err.comFailure_2.notFound";
	private static final String NE_RELEASE_NOT_UPDATED_ERROR = "err.comFailure.conflict";
	
	/**
	 * Plain-text messages, not keys, wrapped in an i18n EptError the same way as the keys.
	 */
	private static final String NO_SYSTEMS_ERROR = "Commissioning file cannot be generated without systems.";
	private static final String INVALID_SYSTEM_ERROR = "System has Invalid NE release for the selected WS NOC release.";

	/**
	 * Key thrown when diff pruning leaves no root element in the delta document.
	 */
	private static final String NO_NEW_TRAIL_SERVICE_ERROR = "err.comDeltaTrailService_1.notFound";
	
	/**
	 * Sub-folder of the design folder that deltaUsingOneDesign creates or empties when no
	 * published folder path is given.
	 */
	private static final String PUBLISH_MODE_DIR = "PublishMode_Artifact";

	private static final String REPORT_TYPE = "Report";
	/**
	 * Attribute names in the commissioning XML. "name" identifies System and NetworkElement nodes
	 * for matching and lookups, and either name can be sent to the engine as the NE identifier.
	 */
	private static final String WSPSIDNAME = "name";
	private static final String WSPNENAME = "userLabel";

	private final ActivityLogCommissioning activityLogCommissioning;
	/**
	 * Report file names appended to directoryToSaveFile to form the path returned by
	 * getCommissioningReport.
	 */
	private static String POWER_COMM_FILE = "/Power_Commissioning.xls";
	private static String GMPLS_COMM_FILE = "/GMPLS_Commissioning.xls";
	private static String POWEROFFSET_COMM_FILE = "/PowerOffset_Commissioning.xls";
	
	/**
	 * Attribute on nodes of a published full file; the value "false" marks a node that the
	 * single-design delta keeps. It is stripped before any file is written back.
	 */
	private static String AUTO_DISCOVERED_XML_ATTRIBUTE="autoDiscovered";
	private static String PORT_NUM_XML_ATTRIBUTE="portNum";
	private static String SYSTEM_NODE_NAME = "System";
	private static String CLUSTER_FAR_END_NODE_NAME = "ClusterFarEndNode";
	private static String NE_NODE_NAME = "NetworkElement";
	private static String INTERNAL_TOPO_NODE_NAME = "InternalTopology";
	
	/**
	 * DOM nodes of the test document that survive pruning in the two-design delta. Lookups use
	 * List.contains, so each check scans the whole list, and duplicates can occur where helpers
	 * add without checking.
	 */
	List<Node> retainNodes = null;
	/**
	 * Node names that retainNewNodes removes even when retained; compareAndGenerateDelta creates
	 * it empty for each run.
	 */
	List<String> removeElement = null;
	
	/**
	 * Element names that removeAutoDiscoveredNodes keeps together with their whole subtree,
	 * without descending, when their autoDiscovered value is "false".
	 */
	static List<String> keepChildrenElements = new ArrayList<>();
	static {
		keepChildrenElements.add(NE_NODE_NAME);
		keepChildrenElements.add("Shelf");
		keepChildrenElements.add("Card");
		keepChildrenElements.add("Port");
		keepChildrenElements.add(INTERNAL_TOPO_NODE_NAME);
		keepChildrenElements.add("ClusterTopology");
		keepChildrenElements.add("ExternalTopology");
	}
	/**
	 * For the parent name used as key, children with the listed names are skipped by
	 * removeAutoDiscoveredNodes: they are neither visited nor removed, and they do not count as a
	 * kept child. For example, a ClusterFarEndNode under a NetworkElement always stays.
	 */
	static Map<String,List<String>> elementToDefaultChildrenMap = new HashMap<>();
		static {
			elementToDefaultChildrenMap.put(NE_NODE_NAME, List.of(CLUSTER_FAR_END_NODE_NAME));
			elementToDefaultChildrenMap.put("Card", List.of(SYSTEM_NODE_NAME,"Degree","clusterDegree","clusterAD"));
		}

	/**
	 * Passes the interface factory to the base class and stores the collaborators; the activity
	 * loggers record success and failure of report and file generation.
	 */
	public CommissioningServiceImpl(EptDesignInterfaceFactory eptDesignInterfaceFactory,
			IUserSessionService wspUserSession, EptDesignOperationsClient eptDesignOperationsClient,
			DesignService designService, ActivityLogSystem activityLogSystem,
			ActivityLogCommissioning activityLogCommissioning, ActivityLogDesign activityLogService) {
		super(eptDesignInterfaceFactory);
		this.userSessionService = wspUserSession;
		this.designService = designService;
		this.eptDesignInterfaceFactory = eptDesignInterfaceFactory;
		this.eptDesignOperationsClient = eptDesignOperationsClient;
		this.activityLogCommissioning = activityLogCommissioning;
		this.activityLogService = activityLogService;
	}

	/**
	 * Picks an engine action and a returned file name from reportType: GMPLS_COMMISSIONING uses
	 * the GMPLS action and file, POWER_OFFSET_COMMISSIONING uses the power offset ones, and any
	 * other type keeps the power defaults. The engine writes into directoryToSaveFile under the
	 * report type's report name. On Pass the activity is logged and the path is returned, for
	 * example an output property "/out" gives "/out/report/GMPLS_Commissioning.xls". Any other
	 * response type logs a failure and throws, with REPORT_GENERATION_ERROR as the default
	 * message.
	 */
	@Override
	public EptResponse getCommissioningReport(WspUserSession userSession, long designId, ReportTypes reportType,
			final Map<String, String> reportParamMap) throws WspMessageI18nException {
		log.info("{}.getCommissioningReport() Commissioning report - Design Id: {} Report Type: {}",
				this.getClass().getSimpleName(), designId, reportType.getDisplayName());

		EptResponse response = null;
		String fileName = POWER_COMM_FILE;
		IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
		WspDesign design = service.getWspDesign();

		// Defaults used for POWER_COMMISSIONING and for every report type not matched below.
		EptActionType actionType = EptActionType.powerCommissioningAction;
		if (reportType == ReportTypes.GMPLS_COMMISSIONING) {
			actionType = EptActionType.gmplsCommissioningAction;
			fileName = GMPLS_COMM_FILE;
		} else if (reportType == ReportTypes.POWER_OFFSET_COMMISSIONING) {
			List<EptEntity> siteListForInstallationReport = new ArrayList<>();
			siteListForInstallationReport.addAll(SolutionMatrix.getInstance().getSitesList());
			fileName = POWEROFFSET_COMM_FILE;
			actionType = EptActionType.powerOffsetCommissioningAction;

		} else if (reportType == ReportTypes.POWER_COMMISSIONING) {
			List<EptEntity> siteListForInstallationReport = new ArrayList<>();
			siteListForInstallationReport.addAll(SolutionMatrix.getInstance().getSitesList());
		}

		// The engine gets the report name from the enum; the returned path uses the fixed
		// file-name constants instead.
		CommonSyncActionRequestData params = new CommonSyncActionRequestData(directoryToSaveFile, reportType.getReportName(),
				reportParamMap);
		response = service.getEptEngineSyncActions().performSyncActions(actionType, params);

		// Only EptResponseType.Pass counts as success; any other response type goes to the failure
		// branch.
		if (response.getResponseType() == EptResponseType.Pass) {
			activityLogService.generatingReports(REPORT_TYPE, reportType.getDisplayName(), design.getName(), designId,
					new Date());
			return new EptCommissioningResponse(EptResponseType.Pass, directoryToSaveFile + fileName);
		} else {
			// The exception is built first so its i18n message can be written to the failure log
			// before it is thrown.
			WspMessageI18nException exception = new WspMessageI18nException(
					this.getI18nLogError(response.getErrorWarnList(), REPORT_GENERATION_ERROR));
			WspMessageI18n ex = exception.getI18n();
			this.activityLogService.generatingReportsFailure(REPORT_TYPE, reportType.getDisplayName(), design.getName(),
					designId, ex, new Date());
			throw exception;
		}
	}

	/**
	 * Generates a commissioning file for the systems selected in the request and returns it as a
	 * resource. The design must have a managed NE release, and no selected system may use an NE
	 * release that is incompatible with the requested release key. The engine chooses where the
	 * file is written and returns the full path. Exceptions that are not already
	 * WspMessageI18nException are rewrapped with their message under INTERNAL_ERROR.
	 */
	public FileSystemResource generateCommissioningFile(WspUserSession userSession, long designId,
			CommissionRequest request, WspSimplePageRequest pageable) throws WspMessageI18nException {

		log.info("{}.generateCommissioningFile() Generate commissioning file - Design Id: {} ", this.getClass().getSimpleName(), designId);
		boolean invalidSystemElementFound = false;
		Date startTime = new Date();
		try {
			IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
			WspDesign design = service.getWspDesign();

			// Checked before any system lookup, so a design without a managed NE release fails
			// without reaching the engine.
			if (!design.isNeReleaseManaged()) {
				EptError eptError = new EptError(EptErrorWarnType.i18n, NE_RELEASE_NOT_UPDATED_ERROR);
				List<EptError> errors = new ArrayList<>();
				errors.add(eptError);
				throw new WspMessageI18nException(this.getI18nLogError(errors, INTERNAL_ERROR));
			}

			/// Retrieving the WspPlan
			service.getWspPlan();

			List<CommissionReqSystem> systemRequestData = request.selectedSystems;
			
			// Uses the caller's page, so only selected systems that appear on this page can be
			// matched.
			List<SystemDto> systemDtos = service.getSystemElementOperations().getAllCommissioningSystems(pageable).getContent();
			
			// Converts the request's system entries into DTOs by matching them against the page
			// just read.
			List<SystemDto> selectedSystemDtos = CommissioningUtil.systemRequestToSystemDtos(systemRequestData,
					systemDtos);

			List<String> unSupportedNEVersion = (List<String>) service.getCommissioningOperations()
					.getInCompatibleNERelease(request.eptNfmtReleaseKey).getEntity();
			// Every selected system is checked and flagged before any error is raised; one match
			// anywhere is enough to make the method throw.
			for (SystemDto sysElement : selectedSystemDtos) {
				if (unSupportedNEVersion.contains(sysElement.getNeRelease())) {
					sysElement.setSystemNeReleaseValidForCommission(false);
					invalidSystemElementFound = true;
				}
			}

			Map<Long, String[]> idToFromAndToNeMap = (Map<Long, String[]>) service.getSystemElementOperations()
					.getFromAndToNeForSystem().getEntity();

			if (invalidSystemElementFound) {
				EptError eptError = new EptError(EptErrorWarnType.i18n, INVALID_SYSTEM_ERROR);
				List<EptError> errors = new ArrayList<>();
				errors.add(eptError);
				throw new WspMessageI18nException(this.getI18nLogError(errors, INTERNAL_ERROR));
			}
			String designName = design.getName();
			// Only the exact, case-sensitive value "SID" picks the "name" attribute; any other
			// value, such as "sid", picks "userLabel". A null neIdentifier fails here and is
			// rewrapped by the catch below.
			String neIdentifier = request.neIdentifier.equals("SID") ? WSPSIDNAME : WSPNENAME;
			// The design name is passed twice, once for each of two name slots in the request,
			// followed by the plan name.
			EptCommissionRequest eptCommissionRequest = new EptCommissionRequest(request.eptNfmtReleaseKey,
					selectedSystemDtos, design.getName(),
					designName, design.getPlan().getName(), request.adtExpressTargetPower, neIdentifier);

			// A null path and both flags false let the engine choose the output location; the path
			// comes back as the response entity.
			EptResponse response = service.getEptEngineSyncActions()
					.performSaveCommissionFileSyncActions(null, false, false, eptCommissionRequest);
			if (!response.isSuccessfulResponse()) {
				List<EptError> eptErrors = response.getErrorWarnList();
				WspMessageI18n messageI18n = getI18nLogError(eptErrors, INTERNAL_ERROR);
				// log activity
				activityLogCommissioning.generateCommissioningFailure(request.eptNfmtReleaseKey, request.fileName,
						designId, startTime, messageI18n);
				throw new WspMessageI18nException(messageI18n);
			}

			// A successful response is expected to carry the path as a String entity; if it does
			// not, the ClassCastException is rewrapped by the catch below.
			EptEntityResponse<String> comResponse = (EptEntityResponse<String>) response;
			String commissioningFileFullPath = comResponse.getEntity();
			FileSystemResource file = new FileSystemResource(new File(commissioningFileFullPath));
			activityLogCommissioning.generateCommissioning(request.eptNfmtReleaseKey, request.fileName, designId,
					startTime);
			return file;
		} catch (Exception ex) {
			// i18n exceptions thrown above are rethrown unchanged so their messages survive; every
			// other exception becomes an INTERNAL_ERROR carrying its own message.
			if (ex instanceof WspMessageI18nException) {
				throw ex;
			} else {
				EptError eptError = new EptError(EptErrorWarnType.i18n, ex.getMessage());
				List<EptError> errors = new ArrayList<>();
				errors.add(eptError);
				throw new WspMessageI18nException(this.getI18nLogError(errors, INTERNAL_ERROR));
			}
		}
	}

	/**
	 * Returns a one-element page for the commissioning dialog. If the design is not
	 * COMPLETE_VALID, or the page has no systems, that element is an error container and the total
	 * is 1. Otherwise the element carries the dialog data and the total is the system count
	 * reported by the first query.
	 */
	public Page<CommissionRestContainer> getDesignForCommissioning(WspUserSession userSession, long designId,
			WspSimplePageRequest pageable) throws WspMessageI18nException {
		List<CommissionRestContainer> commissionRestContainers = new ArrayList<>();
		IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
		EptPageResponse<SystemDto> systemPageResponse = service.getSystemElementOperations().getAllCommissioningSystems(pageable);

		WspDesign design = service.getWspDesign();
		WspPlan plan = service.getWspPlan();

		// The state check comes before the system check, so an invalid design reports its state
		// even when it has no systems; for example the message reads "Design state : " followed by
		// the state value.
		if (design.getDesignState() != DesignState.COMPLETE_VALID) {
			CommissionRestContainer errorResponse = configureCommissionRestContainerError(
					"Design state : " + design.getDesignState().getValue());
			commissionRestContainers.add(errorResponse);
			// Total 1 matches the single error container in the content.
			return new PageImpl<>(commissionRestContainers, pageable, 1);
		}

		List<SystemDto> systemDtos = service.getSystemElementOperations().getAllCommissioningSystems(pageable).getContent();
		if (systemDtos == null || systemDtos.isEmpty()) {
			CommissionRestContainer errorResponse = configureCommissionRestContainerError(NO_SYSTEMS_ERROR);
			commissionRestContainers.add(errorResponse);
			return new PageImpl<>(commissionRestContainers, pageable, 1);
		}
		IEptEngineCommissioningOperations commissioningOperations = service.getCommissioningOperations();
		List<String> supportedNfmtVersions = (List<String>) commissioningOperations.getNFMTVersions().getEntity();

		Map<Long, String[]> idToFromAndToNeMap = (Map<Long, String[]>) service.getSystemElementOperations()
				.getFromAndToNeForSystem().getEntity();

		// Combines design, plan, the page of systems, the from/to NE map and the supported
		// versions into one dialog container.
		CommissionRestContainer response = CommissionRestTransformer.getCommissioningDialogData(design.getName(),
				designId, plan.getId(), systemDtos, idToFromAndToNeMap, supportedNfmtVersions);
		commissionRestContainers.add(response);

		// The element count comes from the system page while the content holds one container, so
		// callers page over systems, not containers.
		return new PageImpl<>(commissionRestContainers, pageable,
				systemPageResponse.getTotalElements());
	}

	/**
	 * Builds metadata from the user name, plan, design, comments, release key, selected system
	 * names and the current time in milliseconds, then has the engine write it at fullFilePath.
	 * Any exception, including one from the engine, becomes an INTERNAL_ERROR with a null error
	 * type and the original message. Pass is returned only when nothing threw.
	 */
	public EptResponse writeCommissioningFileMetaData(WspUserSession userSession, WspDesign design, WspPlan plan,
			String commissioningFilePath, String comments, String eptNfmtReleaseKey, String fullFilePath,
			List<SystemDto> selectedSystemElements) throws WspMessageI18nException {
		log.info("{}.writeCommissioningFileMetaData() Write commissioning file Metadata - Design : {} ", this.getClass().getSimpleName(), design.getId());
		try {
			long startTime = System.currentTimeMillis();
			String userName = userSession.getUserName();
			IEptEngineServices service = getEptEngineServicesForService(userSession, design.getId());

			IEptEngineCommissioningOperations commissioningOperations = service.getCommissioningOperations();

			List<String> systemNames = CommissioningUtil.getSystemNameFromSelectedSystem(selectedSystemElements);
			CommissioningFileMetaData metadata = CommissionRestTransformer.getCommissioningFileMetaData(userName, plan,
					design, comments, eptNfmtReleaseKey, systemNames, fullFilePath, startTime);
			commissioningOperations.writeCommissioningFileMetadata(metadata, fullFilePath);
		} catch (Exception e) {
			EptError eptError = new EptError(null, e.getMessage());
			List<EptError> eptErrors = new ArrayList<>();
			eptErrors.add(eptError);
			throw new WspMessageI18nException(this.getI18nLogError(eptErrors, INTERNAL_ERROR));
		}
		return new EptResponse(EptResponseType.Pass);
	}

	/**
	 * Deletes a commissioning folder after checking its location. The folder's canonical path must
	 * start with the absolute design store path plus a separator, and the folder must exist;
	 * otherwise MALFORMED_INPUT_FILEPATH is raised. The engine then deletes it, and only an Error
	 * response type is turned into an exception.
	 */
	public EptResponse deleteCommissioningFile(WspUserSession userSession, long designId, String folderName)
			throws WspMessageI18nException {
		log.info("{}.deleteCommissioningFile() Delete commissioning file - Design Id: {}", this.getClass().getSimpleName(), designId);
		EptResponse response = null;
		IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
		
		try {
			File filePath = new File(folderName);
			// The trailing separator stops a sibling such as "/data/store2" from passing as a
			// child of "/data/store".
			String targetPath = Paths.get(designStore).toAbsolutePath().toString() + File.separator;
			// Canonical form resolves ".." first, so "/data/store/../x" becomes "/data/x" and is
			// rejected.
			if (!filePath.getCanonicalPath().startsWith(targetPath) || !filePath.exists()) {
				EptError eptError = new EptError(EptErrorWarnType.i18n, MALFORMED_INPUT_FILEPATH);
				List<EptError> eptErrors = new ArrayList<>();
				eptErrors.add(eptError);
				throw new WspMessageI18nException(this.getI18nLogError(eptErrors, INTERNAL_ERROR));
				}
		} catch (IOException ioException) {
			EptError eptError = new EptError(null, ioException.getMessage());
			List<EptError> eptErrors = new ArrayList<>();
			eptErrors.add(eptError);
			throw new WspMessageI18nException(this.getI18nLogError(eptErrors, INTERNAL_ERROR));
		}
		
		// The engine receives folderName exactly as given, not its canonical form.
		response = service.getCommissioningOperations().deleteCommissioningFile(folderName);
		// Response types other than Error, including warnings if the engine sends any, are
		// returned to the caller as they are.
		if (response.getResponseType() == EptResponseType.Error) {
			throw new WspMessageI18nException(this.getI18nLogError(response.getErrorWarnList(), INTERNAL_ERROR));
		}
		return response;
	}

	/**
	 * Searches stored commissioning entries for this design in its plan. Null comments and design
	 * name become empty strings before the engine is called; the plan id comes from the service's
	 * own plan rather than from planName.
	 */
	public List<CommissionLogDetails> getDesignDetailsUsingSearch(WspUserSession userSession, long designId,
			String comments, String planName, String designName) throws WspMessageI18nException {
		if (comments == null) {
			comments = "";
		}
		if (designName == null) {
			designName = "";
		}

		
		IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
		return (List<CommissionLogDetails>) service.getCommissioningOperations()
				.getDesignForSearch(designName, service.getWspPlan().getId(), designId, comments).getEntity();
	}

	/**
	 * Resolves a published folder to one of its two files and returns it. A null flag prefers
	 * DeltaCommission.xml when it exists and otherwise falls back to Commission-all.xml; true
	 * always picks the full file and false always picks the delta. For example folder "/pub/a"
	 * with a null flag checks "/pub/a/DeltaCommission.xml" first. A missing result raises a
	 * NOT_FOUND message, and any other exception becomes an INTERNAL_ERROR.
	 */
	public FileSystemResource downloadPublishedCommissioningFile(String fileName, Boolean isFullCommissioningFileRequired)
			throws WspMessageI18nException {
		try {
			log.info("{}.downloadPublishedCommissioningFile() Download published commissioning file: {}, Full Commission: {}",
					this.getClass().getSimpleName(), fileName, isFullCommissioningFileRequired);
			File commFile = null;
			// The parameter is a boxed Boolean, so null is a third case distinct from true and
			// false.
			if (isFullCommissioningFileRequired == null) {
				commFile = new File(getPublishedDeltaCommissioningFileName(fileName));
				fileName = (commFile.exists()) ? getPublishedDeltaCommissioningFileName(fileName)
						: getPublishedCommissioningFileName(fileName);
			} else {
				fileName = isFullCommissioningFileRequired ? getPublishedCommissioningFileName(fileName)
						: getPublishedDeltaCommissioningFileName(fileName);
			}
			commFile = new File(fileName);
			if (!commFile.exists()) {
				WspMessageI18n msg = new WspMessageI18n();
				msg.setMessage("File not found");
				msg.setHttpStatus(HttpStatus.NOT_FOUND);
				throw new WspMessageI18nException(msg);
			}
			return new FileSystemResource(commFile);
		} catch (WspMessageI18nException ex) {
			// The NOT_FOUND exception is rethrown as it is so its HTTP status reaches the caller
			// instead of being replaced with an internal error.
			throw ex;
		} catch (Exception ex) {
			EptError eptError = new EptError(null, ex.getMessage());
			List<EptError> eptErrors = new ArrayList<>();
			eptErrors.add(eptError);
			throw new WspMessageI18nException(this.getI18nLogError(eptErrors, INTERNAL_ERROR));
		}
	}

	/**
	 * Builds an empty dialog container, with blank name, ids of -1 and no systems, that carries
	 * errorMsg as a single i18n error under the INTERNAL_ERROR default.
	 */
	private CommissionRestContainer configureCommissionRestContainerError(String errorMsg) {
		CommissionRestContainer errorResponse;
		errorResponse = CommissionRestTransformer.getCommissioningDialogData("", -1, -1, null, null, null);
		EptError eptError = new EptError(EptErrorWarnType.i18n, errorMsg);
		List<EptError> errors = new ArrayList<>();
		errors.add(eptError);
		errorResponse.configureError(this.getI18nLogError(errors, INTERNAL_ERROR));
		return errorResponse;
	}


	/**
	 * Generates a commissioning file for every system of the design at filePath, with flow-thru
	 * off, for the current request's session. All systems are read in one page of size
	 * Integer.MAX_VALUE, and the first supported version is used with "userLabel" as the NE
	 * identifier. Every exception, including the no-system error thrown inside the try, is
	 * rewrapped through WspSimpleMsgI18nFormatter.create(e).
	 */
	public ResponseEntity<EptResponse> generateCommissioningForAllSystems(WspUserSession userSession, long designId,
			String filePath) throws WspMessageI18nException {
		Pageable pageable = PageRequest.of(0, Integer.MAX_VALUE);
		WspSimplePageRequest wspSimplePageRequest = new WspSimplePageRequest(pageable);
		boolean isFlowThru = false;

		IEptEngineServices service = getEptEngineServicesForService(userSession, designId);
		WspDesign design = service.getWspDesign();
		boolean adtExpressTargetPower = false;
		String designName = design.getName();
		String neIdentifier = WSPNENAME;

		EptResponse response = new EptResponse();
		
		List<SystemDto> systemDtos = service.getSystemElementOperations().getAllCommissioningSystems(wspSimplePageRequest).getContent();

		try {
			// Raised inside the try, so even this message passes through the rewrap in the catch.
			if (systemDtos == null || systemDtos.isEmpty()) {
				WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(NO_SYSTEM_ERROR);
				throw new WspMessageI18nException(messageI18n);
			}

			IEptEngineCommissioningOperations commissioningOperations = service.getCommissioningOperations();
			List<String> supportedNfmtVersions = (List<String>) commissioningOperations.getNFMTVersions().getEntity();
			// Assumes at least one supported version; an empty list throws
			// IndexOutOfBoundsException, which the catch turns into an i18n error.
			EptCommissionRequest eptCommissionRequest = new EptCommissionRequest(supportedNfmtVersions.get(0),
					systemDtos , designName,adtExpressTargetPower, neIdentifier);

			response = service.getEptEngineSyncActions()
					.performSaveCommissionFileSyncActions(filePath, isFlowThru, false, eptCommissionRequest);
			if (!response.isSuccessfulResponse()) {
				throw new WspMessageI18nException(this.getI18nLogError(response.getErrorWarnList(), INTERNAL_ERROR));
			}
			return new ResponseEntity<EptResponse>(new EptResponse(EptResponseType.Pass), HttpStatus.OK);
		} catch (Exception e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e);
		    throw new WspMessageI18nException(messageI18n);
		}
	}

	/**
	 * Variant for callers without a session: uses the current user session, flow-thru on with the
	 * third flag true, and includes design and plan names in the request. It is not wrapped in a
	 * try, so engine exceptions propagate unchanged. deltaUsingOneDesign calls it with its folder
	 * and then reads Commission-all.xml from that same folder.
	 */
	public ResponseEntity<EptResponse> generateCommissioningForAllSystems(long designId, String filePath)
			throws WspMessageI18nException {
		Pageable pageable = PageRequest.of(0, Integer.MAX_VALUE);
		WspSimplePageRequest wspSimplePageRequest = new WspSimplePageRequest(pageable);
		boolean isFlowThru = true;

		IEptEngineServices service = getEptEngineServicesForService(userSessionService.getUserSession(), designId);
		WspDesign design = service.getWspDesign();
		boolean adtExpressTargetPower = false;
		String designName = design.getName();
		String neIdentifier = WSPNENAME;

		EptResponse response = new EptResponse();
		
		List<SystemDto> systemDtos = service.getSystemElementOperations().getAllCommissioningSystems(wspSimplePageRequest).getContent();
		
		if (systemDtos == null || systemDtos.isEmpty()) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(NO_SYSTEM_ERROR);
		    throw new WspMessageI18nException(messageI18n);
		}

		IEptEngineCommissioningOperations commissioningOperations = service.getCommissioningOperations();
		List<String> supportedNfmtVersions = (List<String>) commissioningOperations.getNFMTVersions().getEntity();
		// The same first-supported-version assumption as the session variant applies; an empty
		// list throws IndexOutOfBoundsException here.
		EptCommissionRequest eptCommissionRequest = new EptCommissionRequest(supportedNfmtVersions.get(0),
				 systemDtos, designName, designName, design.getPlan().getName(),adtExpressTargetPower, neIdentifier);

		response = service.getEptEngineSyncActions().performSaveCommissionFileSyncActions(filePath, isFlowThru, true,
				eptCommissionRequest);
		if (response.isSuccessfulResponse()) {
			return new ResponseEntity<EptResponse>(new EptResponse(EptResponseType.Pass), HttpStatus.OK);
		} else {
			throw new WspMessageI18nException(this.getI18nLogError(response.getErrorWarnList(), INTERNAL_ERROR));
		}
	}

	/**
	 * Builds a delta commissioning file for the trails and services in deltaDemands. First a full
	 * file is generated for the base design, then the target design is loaded, its systems are
	 * narrowed to those impacted by the demands, and a full file marked as delta is generated for
	 * them. The two files are then diffed with the base as control. synchronized keeps two calls
	 * on this component from interleaving their use of retainNodes, removeElement and
	 * isDesignAlreadyOpened. The target design's engine is released at the end of
	 * compareAndGenerateDelta.
	 */
	public synchronized FileSystemResource generateDeltaCommissioning(WspUserSession userSession, DeltaCommissioningRequest request, List<EptTSDelta> deltaDemands, String publishArtifactoryFolder) throws WspMessageI18nException {

		log.info("{}.generateDeltaCommissioning() Delta commissioning started for New trails/Services", this.getClass().getSimpleName());
		String newFileFullPath = null;
		
		long referenceDesignId = request.getBaseDesignBranchId();
		long newDesignId = request.getTargetDesignBranchId();

		// Runs first and fully; that helper releases the base design's engine unless it was
		// already open, so the base file exists on disk before the target design is touched.
		String referenceFileFullPath = generateFullCommissioningFile(referenceDesignId);

		WspDesign newDesign = designService.getDesignById(newDesignId);
		Set<String> impactedSystems ;
		IEptEngineServices eptInstanceForNewDesign;
		try {
			// Loads the target design if needed and overwrites isDesignAlreadyOpened, which the
			// base design run has already consumed.
			boolean isDesignLoaded = isDesignLoaded(newDesignId, newDesign);

			if (isDesignLoaded) {
				log.info("{}.generateDeltaCommissioning() Loded design {}", this.getClass().getSimpleName(), newDesign.getName());
				eptInstanceForNewDesign = getEptEngineServicesForService(userSessionService.getUserSession(), newDesignId);

				IEptEngineCommissioningOperations commissioningOperations = eptInstanceForNewDesign.getCommissioningOperations();
				IEptEngineSystemOperations<SystemElement> systemOperations = eptInstanceForNewDesign.getSystemElementOperations();
				WspDesign design = eptInstanceForNewDesign.getWspDesign();
				boolean adtExpressTargetPower = false;
				String designName = design.getName();
				String neIdentifier = WSPNENAME;
				
				// Throws an i18n error when the target design has no systems at all.
				List<SystemDto> systemDtos = getAllCommissioningSystems(eptInstanceForNewDesign);
				// get impacted systems for delta
				impactedSystems = (Set<String>) systemOperations.getImpactedSystemForDemands(deltaDemands, false).getEntity();
				
				// Keeps the design order and drops every system whose name is not in the impacted
				// set.
				systemDtos = systemDTOListHasSystemName(systemDtos, impactedSystems);
				if (systemDtos == null || systemDtos.isEmpty()) {
					log.info("{}.generateDeltaCommissioning() No Systems to delta commission for design {}", this.getClass().getSimpleName(), newDesign.getName());
					WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create("No systems to delta commission for design " + newDesign.getName());
		            throw new WspMessageI18nException(messageI18n);
				}

				// Each impacted system must match exactly one design system; for example an
				// impacted set {A, B, C} against design systems A and B gives 2 against 3 and
				// fails.
				if(systemDtos.size() != impactedSystems.size()) {
					log.info("{}.generateDeltaCommissioning() Impacted system and System in design doesn't match for design {}", this.getClass().getSimpleName(), newDesign.getName());
					WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create("Impacted system and System in design doesn't match for design " + newDesign.getName());
		            throw new WspMessageI18nException(messageI18n);
				}

				List<String> supportedNfmtVersions = (List<String>) commissioningOperations.getNFMTVersions().getEntity();
				EptCommissionRequest eptCommissionRequest = new EptCommissionRequest(supportedNfmtVersions.get(0),
						systemDtos, designName,adtExpressTargetPower, neIdentifier);
				// The delta flag is the only difference from the request used for the base
				// design's file.
				eptCommissionRequest.setDelta(true);
				EptResponse response = eptInstanceForNewDesign.getEptEngineSyncActions()
						.performSaveCommissionFileSyncActions(null, false, false, eptCommissionRequest);
				// Success also requires an entity response, since the file path is read from its
				// entity.
				if (response.isSuccessfulResponse() && response instanceof EptEntityResponse) {
					newFileFullPath = ((EptEntityResponse<String>) response).getEntity();
				} else {
					throw new WspMessageI18nException(this.getI18nLogError(response.getErrorWarnList(), INTERNAL_ERROR));
				}
			} else {
				WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("Design with ID " + newDesignId + " could not be loaded.");
	            i18n.setHttpStatus(HttpStatus.CONFLICT);
	            throw new WspMessageI18nException(i18n);
			}
		} catch (WspMessageI18nException wspEx) {
            // i18n errors pass through unchanged; every other exception is rewrapped with only its
            // message.
            throw wspEx;
        } catch (Exception ex) {
        	 WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(ex.getMessage());
            throw new WspMessageI18nException(messageI18n);
        }
		// Base file as control and target file as test, so nodes present only in the target count
		// as new.
		FileSystemResource deltaFile = compareAndGenerateDelta(referenceFileFullPath,newFileFullPath,impactedSystems,publishArtifactoryFolder, eptInstanceForNewDesign, newDesignId);
		log.info("{}.generateDeltaCommissioning() Delta commissioning generated for new trails/services", this.getClass().getSimpleName());
		return deltaFile;
	}


	/**
	 * Loads the design if needed, generates a full commissioning file for all of its systems with
	 * the first supported version, and returns the engine-chosen path. Failures become i18n
	 * errors, and a design that cannot be loaded raises CONFLICT. The finally block releases the
	 * design's engine only if isDesignLoaded found it closed, so a design the user already had
	 * open stays loaded.
	 */
	private String generateFullCommissioningFile(long referenceDesignId) throws WspMessageI18nException {
		
		String referenceFileFullPath = null;
		WspDesign referenceDesign = designService.getDesignById(referenceDesignId);
		try {
			boolean isDesignLoaded = isDesignLoaded(referenceDesignId, referenceDesign);
			if (isDesignLoaded) {
				log.info("{}.generateDeltaCommissioning() Loaded design {}", this.getClass().getSimpleName(), referenceDesign.getName());
				IEptEngineServices eptInstanceForReferenceDesign = getEptEngineServicesForService(userSessionService.getUserSession(), referenceDesignId);

				boolean adtExpressTargetPower = false;
				String designName = referenceDesign.getName();
				String neIdentifier = WSPNENAME;

				// Throws when the design has no systems, so the block below only runs with at
				// least one system.
				List<SystemDto> systemDtos = getAllCommissioningSystems(eptInstanceForReferenceDesign);
				if (systemDtos != null && !systemDtos.isEmpty()) {
					IEptEngineCommissioningOperations commissioningOperations = eptInstanceForReferenceDesign.getCommissioningOperations();
					List<String> supportedNfmtVersions = (List<String>) commissioningOperations.getNFMTVersions().getEntity();
					EptCommissionRequest eptCommissionRequest = new EptCommissionRequest(supportedNfmtVersions.get(0),
							systemDtos, designName,adtExpressTargetPower, neIdentifier);
					EptResponse response = eptInstanceForReferenceDesign.getEptEngineSyncActions()
							.performSaveCommissionFileSyncActions(null, false, false, eptCommissionRequest);
					if (response.isSuccessfulResponse() && response instanceof EptEntityResponse) {
						 referenceFileFullPath = ((EptEntityResponse<String>) response).getEntity();
					} else {
						throw new WspMessageI18nException(this.getI18nLogError(response.getErrorWarnList(), INTERNAL_ERROR));
					}
				}
				
			} else {
				WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("Design with ID " + referenceDesignId + " could not be loaded.");
				i18n.setHttpStatus(HttpStatus.CONFLICT);
				throw new WspMessageI18nException(i18n);
			}
		}catch (WspMessageI18nException ex) {
			throw ex;
		}catch (Exception ex) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(ex.getMessage());
			throw new WspMessageI18nException(messageI18n);
		}finally {
			//close reference design unless it was already open
			if(!isDesignAlreadyOpened) {
				// The engine is released even when generation failed, since this runs in finally.
				releaseEptEngineServices(referenceDesignId);
				log.info("{}.generateDeltaCommissioning() Released EPT Engine for design {}", this.getClass().getSimpleName(), referenceDesignId);
			}else {
				// Clears the flag so a later call starts from false.
				isDesignAlreadyOpened = false;
			}
		}
		return referenceFileFullPath;
	}

	/**
	 * Keeps the systemDtos whose name equals some name in the set, in their original order;
	 * Objects.equals lets a null name match a null entry.
	 */
	private List<SystemDto> systemDTOListHasSystemName(List<SystemDto> systemDtos, Set<String> systemNames) {
		return systemDtos.stream().filter(
						systemDto -> systemNames.stream().anyMatch(systemName -> Objects.equals(systemDto.getName(), systemName)))
		         .collect(Collectors.toList());

	}

	/**
	 * Returns whether the design is usable in an engine and records in isDesignAlreadyOpened
	 * whether it was loaded before this call. A design that is not loaded is first checked out
	 * when its status is NA, then loaded; the result is true only if loading returns a design.
	 */
	private boolean isDesignLoaded(long designId, WspDesign wspDesign) throws WspMessageI18nException {
		boolean isDesignLoaded;
		try {
			isDesignLoaded = eptDesignOperationsClient.isDesignLoaded(designId);
			if(isDesignLoaded)
				isDesignAlreadyOpened = true;
			else {
				isDesignAlreadyOpened = false;
				// Only a design with no checkout status is checked out; any other status is loaded
				// as it is.
				if(wspDesign.getCheckoutStatus()== CheckoutStatus.NA) {
					designService.checkoutDesign(designId, false);
				}
				// The reassignment only changes the local variable; the caller's design object is
				// not replaced.
				wspDesign = eptDesignOperationsClient.loadDesign(wspDesign);
				isDesignLoaded = wspDesign != null;
			}
			return isDesignLoaded;
		} catch (WspMessageI18nException e) {
			log.error("Exception occurred at isDesignLoaded() : {}", e.getMessage());
			throw e;
		}
	}

	/**
	 * Releases the engine held for this design under the current session, with CLOSEDESIGN as the
	 * reason.
	 */
	private EptConnectorContext releaseEptEngineServices(long designId) {
		return eptDesignInterfaceFactory.releaseEptEngineServices(designId, userSessionService.getUserSession(),
				EptDesignInterfaceFactory.EngineReleaseReason.CLOSEDESIGN);
	}

	/**
	 * Resets the per-run lists, parses the target file (file2Path) into a DOM, and hands both
	 * paths to xmlUnitDiff. The finally block releases the target design's engine whether the diff
	 * succeeds or throws.
	 */
	private FileSystemResource compareAndGenerateDelta(String file1Path, String file2Path, Set<String> impactedSystems, String artifactoryLocation, IEptEngineServices eptInstanceForNewDesign, long newDesignId) throws WspMessageI18nException{
		// Fresh lists for each run; the retain helpers below only add to them and never clear
		// them.
		retainNodes = new ArrayList<>();
		removeElement = new ArrayList<>();
		
		try {
			Document testDoc = getFullCommissioningFileAsDocument(file2Path);
			return xmlUnitDiff(file1Path, file2Path, testDoc, impactedSystems, artifactoryLocation, eptInstanceForNewDesign, newDesignId);
		} finally {
			releaseEptEngineServices(newDesignId);
		}

	}

	/**
	 * Turns the differences between the control and test files into a pruned copy of testDocument
	 * and writes it as the delta file. The node filter limits the comparison to the listed element
	 * names, and only CHILD_LOOKUP differences, meaning a child with no matching partner, are
	 * used. A test-side node found this way is retained with its ancestors and descendants. Later
	 * steps add impacted systems, card groups, add-drop blocks, old ports used by new topologies
	 * and fallback shelves, then everything not retained is removed. If the root survives, the
	 * file is written and the engine rewrites it in schema order.
	 */
	private  FileSystemResource xmlUnitDiff(String controlFilePath, String testFilePath, Document testDocument,
			Set<String> impactedSystems, String artifactoryLocation, IEptEngineServices eptInstanceForNewDesign, long newDesignId) throws WspMessageI18nException {
		
		File testFile = new File(testFilePath);
		File controlFile = new File(controlFilePath);
		//Set the element Selectors
		ElementSelector[] selectors = getCommissioningElementSelectors();
		// Matches elements by tag name plus key attributes, so reordered siblings with equal keys
		// are paired instead of being reported as changes.
		NodeMatcher nodeMatcher = new DefaultNodeMatcher(selectors);
		// Elements outside the filter, such as System and SystemNode, are not compared at all;
		// systems are brought in later by retainAllImpactedSystems instead.
		Diff diffs = DiffBuilder.compare(controlFile).withTest(testFile).withNodeMatcher(nodeMatcher).withNodeFilter(node -> node.getNodeName().equals("NetworkCommissioning")
                || node.getNodeName().equals("NetworkElement")
                || node.getNodeName().equals("Shelf")
                || node.getNodeName().equals("Card")
                || node.getNodeName().equals("AddDropBlock")
                || node.getNodeName().equals("Port")
                || node.getNodeName().equals("InternalTopology")
                || node.getNodeName().equals("ExternalTopology")
                || node.getNodeName().equals("ClusterTopology"))
				.checkForIdentical().ignoreWhitespace().build();
		// Evaluates the XPath locations reported by XMLUnit against testDocument, which was parsed
		// from the same test file, so the positions line up.
		XPath xp = XPathFactory.newInstance().newXPath();
		
		// Per NE name, the port numbers of new Port nodes and the topology endpoint ports that are
		// not new. For example, a retained InternalTopology on NE "A" with aEnd "1/2/3", while A's
		// new ports hold only "1/2/4", puts "1/2/3" into A's old list.
		Map<String,List<String>> neNameToNewPortNumbers = new HashMap<>();
		Map<String,List<String>> neNameToOldPortNumbers = new HashMap<>();
		for (Iterator<Difference> iterator = diffs.getDifferences().iterator(); iterator.hasNext();) {
			Difference processingDiff = iterator.next();
			// A node missing from the control file has a test-side XPath, so it resolves to the
			// new node; a node removed in the target has no test-side XPath and resolves to null.
			if(processingDiff.getComparison().getType() == ComparisonType.CHILD_LOOKUP) {
				// find the new node in test doc and add it & children to retain nodes
				Node retainNode = getNodeFromXpath(xp,processingDiff, testDocument);
				if(retainNode != null) {
					retainNodes.add(retainNode);
					// Ancestors are retained so the new node keeps its place in the tree after
					// pruning.
					addParentNodeToRetain(retainNode);
					retainAllChildren(retainNode, neNameToNewPortNumbers, neNameToOldPortNumbers);
				}
			}
		}

		String interchangeableCardGroups = "/NetworkCommissioning/InterchangeableCardGroups";
		// Card groups are kept whole, but their ancestors are not added.
		retainElementWithAllChild(testDocument, interchangeableCardGroups, neNameToNewPortNumbers, neNameToOldPortNumbers);
		// Impacted systems are kept with all their children even when the diff found nothing new
		// inside them.
		retainAllImpactedSystems(testDocument, impactedSystems, neNameToNewPortNumbers, neNameToOldPortNumbers);
		// Must run after the diff loop, because it checks which InternalTopology nodes are already
		// retained.
		processAllAddDropBlocks(testDocument);
		// Needs the old-port lists that retainAllChildren filled during the previous steps.
		retainOldPortsUsedInNewTopologies(testDocument, neNameToOldPortNumbers);
		// Runs after port retention so a shelf already retained for a port counts, and only NEs
		// without any retained shelf get their first shelf and card.
		retainFirstShelfAndCardIfNoShelfInDelta(testDocument, false);
		// Actual pruning; anything added to retainNodes after this point would have no effect.
		retainNewNodes(testDocument.getDocumentElement());
		// Uses the retained NEs to drop cluster and system references to NEs that are not in the
		// delta.
		removeReferencesOfNonExistingNetworkElements(testDocument, false);
		Element root = testDocument.getDocumentElement();
		// retainNewNodes detaches the root element when it is not in retainNodes, and then
		// getDocumentElement returns null.
		if( root != null && root.hasChildNodes() ) {
			String deltaFileLocation = createDeltaFile(testDocument, testFile, controlFile, artifactoryLocation);
			// The delta is reordered by the engine after it is written, since appended cards and
			// ports may be out of schema order.
			eptInstanceForNewDesign.getCommissioningOperations().rewriteCommissioningFileInSchemaOrder(deltaFileLocation);
			return new FileSystemResource(new File(deltaFileLocation));
		}else {
			throw new WspMessageI18nException(WspSimpleMsgI18nFormatter.create(NO_NEW_TRAIL_SERVICE_ERROR));
		}
	}

	/**
	 * Writes the delta as DeltaCommission.xml in artifactoryLocation when given, otherwise beside
	 * the test file. For example a test file "/d/full.xml" and no artifactory folder give
	 * "/d/DeltaCommission.xml". Both full files are deleted in the finally block, whether or not
	 * the write succeeds.
	 */
	private String createDeltaFile(Document testDocument, File testFile, File controlFile, String artifactoryLocation) throws WspMessageI18nException {
		String deltaFileLocation = testFile.getParentFile().toString();
		if(artifactoryLocation != null && !artifactoryLocation.isEmpty())
			deltaFileLocation = artifactoryLocation;

		deltaFileLocation = deltaFileLocation+File.separator+"DeltaCommission.xml";

		try {
			writeDocumentToFile(testDocument, deltaFileLocation);
		} catch (WspMessageI18nException e) {
			throw e;
		}finally {
			// A failed delete is silent; only successful deletions are logged.
			if(testFile.delete()) {
				log.info("{}.xmlUnitDiff() Deleted Commissioning file File{}", this.getClass().getSimpleName(),testFile.getName());
			}
			if(controlFile.delete()) {
				log.info("{}.xmlUnitDiff() Deleted Commissioning file File{}", this.getClass().getSimpleName(),controlFile.getName());
			}
			}
		return deltaFileLocation;
	}

	/**
	 * Builds one selector per tag name. A selector pairs two elements only when both carry that
	 * tag and every listed attribute is equal. Missing attributes read as "" and so compare equal.
	 * An empty list, as for NetworkCommissioning, pairs any two elements with that tag. For
	 * example two Card elements match only when their "slot" values are equal, say "1/5" and
	 * "1/5".
	 */
	private ElementSelector[] getCommissioningElementSelectors() {
		Map<String, String[]> nodeToAttrs = new HashMap<>();
		// add node to ignore the attributes for delta
		nodeToAttrs.put("NetworkCommissioning", new String[] {});
		// add node to check for copmability based on attributes, if all attributes are same for the nodes then the children are looked for differeces.
		nodeToAttrs.put(SYSTEM_NODE_NAME, new String[] { WSPSIDNAME });
		// NetworkElement is matched by its "name" attribute, the same attribute later used to look
		// NEs up by name.
		nodeToAttrs.put(NE_NODE_NAME, new String[] { WSPSIDNAME });
		nodeToAttrs.put("Shelf", new String[] { "shelfId" });
		nodeToAttrs.put("Card", new String[] { "slot" });
		nodeToAttrs.put("Port", new String[] { PORT_NUM_XML_ATTRIBUTE });
		nodeToAttrs.put("AddDropBlock", new String[] { "ADCard" });
		nodeToAttrs.put(INTERNAL_TOPO_NODE_NAME, new String[] { "aEnd", "zEnd" });
		nodeToAttrs.put("ExternalTopology", new String[] { "aEnd", "zEnd", "aEndNode", "zEndNode" });
		nodeToAttrs.put("ClusterTopology", new String[] { "aEnd", "zEnd", "aEndNode", "zEndNode" });
		nodeToAttrs.put("SystemNode", new String[] { "networkElement" });
		// The array is sized from the map, so adding a map entry adds a selector without further
		// changes.
		ElementSelector[] selectors = new ElementSelector[nodeToAttrs.size()];
		int index = 0;
		for (Map.Entry<String, String[]> entry : nodeToAttrs.entrySet()) {
			String nodeName = entry.getKey();
			String[] attributes = entry.getValue();
			//Set the comparison based on the ignore/ pass at compability for that particular type
			selectors[index++] = (element1, element2) -> {
				if (nodeName.equals(element1.getTagName()) && nodeName.equals(element2.getTagName())) {
					if (attributes.length > 0) {
						for (String attr : attributes) {
							String value1 = element1.getAttribute(attr);
							String value2 = element2.getAttribute(attr);
							if (!value1.equals(value2)) {
								return false;
							}
						}
					}
					return true;
				}
				return false;
			};
		}
		return selectors;
	}

	/**
	 * For each top-level NetworkElement that has old ports recorded, retains every Port in its
	 * subtree whose portNum is in that list, together with the port's ancestors.
	 */
	private void retainOldPortsUsedInNewTopologies(Document testDocument,
			Map<String, List<String>> neNameToOldPortNumbers) {
		NodeList neList = getNodeListByXpath(testDocument,"/NetworkCommissioning/NetworkElement");
		for(int i=0;i<neList.getLength();i++) {
			Element ne = (Element)neList.item(i);
			String neName = ne.getAttribute(WSPSIDNAME);
			List<String> oldPortNumbers = neNameToOldPortNumbers.get(neName);
			if(oldPortNumbers == null || oldPortNumbers.isEmpty()) {
				//nothing needs to be added
			}else {
				processAllChildren(ne, oldPortNumbers);
			}
		}
	}

	/**
	 * Searches depth-first for matching ports; it stops at a matching Port and keeps searching
	 * inside any non-matching node.
	 */
	private void processAllChildren(Node node, List<String> oldPortNumbers) {
		if(node.getNodeName().equals("Port") && oldPortNumbers.contains(((Element)node).getAttribute(PORT_NUM_XML_ATTRIBUTE))) {
			retainNode((Element)node);
			addParentNodeToRetain(node);
		}else {
			NodeList childNodes = node.getChildNodes();
			for(int i= 0; i<childNodes.getLength();i++) {
				Node child = childNodes.item(i);
				if(child.getNodeType()==Node.ELEMENT_NODE) {
					processAllChildren(child, oldPortNumbers);
				}
			}
		}
		
	}

	/**
	 * Records the endpoint port in attributeName as an old port of neName unless it is one of that
	 * NE's new ports. Duplicates are not filtered, and a missing attribute is recorded as "".
	 */
	private static void processPortInTopology(Map<String, List<String>> neNameToNewPortNumbers,
			Map<String, List<String>> neNameToOldPortNumbers, Element topology, String neName, String attributeName) {
		List<String> newPorts = neNameToNewPortNumbers.get(neName);
		if(newPorts == null || !newPorts.contains(topology.getAttribute(attributeName))) {
			List<String> oldPorts = neNameToOldPortNumbers.get(neName);
			if(oldPorts == null) {
				oldPorts = new ArrayList<String>();
				neNameToOldPortNumbers.put(neName, oldPorts);
			}
			oldPorts.add(topology.getAttribute(attributeName));
		}
	}

	/**
	 * Handles each add-drop block under a top-level NetworkElement. If any of its InternalTopology
	 * nodes is retained, the card or port named by ADCard is retained as well. Otherwise the
	 * block's retained cards are moved into their shelves and the block itself is dropped from
	 * retention.
	 */
	private void processAllAddDropBlocks(Document document) {
		NodeList elementList = getNodeListByXpath(document,"/NetworkCommissioning/NetworkElement/AddDropBlock");
		for(int index =0;index<elementList.getLength();index++) {
			Element adb = (Element)elementList.item(index);
			//Need to retain only this ADB list In testDoc if any internal topology node for this particular ADB is in delta
			boolean hasInternalTopologyDeltaNodes = false;
			// getElementsByTagName searches all descendants, so topologies nested at any depth
			// count.
			NodeList internalTopologies = adb.getElementsByTagName(INTERNAL_TOPO_NODE_NAME);
			for(int i = internalTopologies.getLength() - 1; i >= 0; i--) {
				Element intTopoChild = (Element)internalTopologies.item(i);
				if(retainNodes.contains(intTopoChild)) {
					hasInternalTopologyDeltaNodes = true;
					break;
				}
			}
			if(hasInternalTopologyDeltaNodes) {
				String adCard = adb.getAttribute("ADCard");
				
				// ADCard needs at least two slash-separated parts, because index 1 is read
				// unconditionally.
				String[] shelfSlotPort = adCard.split("/");
				// For example ADCard "1/5/3" gives card slot "1/5".
				String cardSlot = shelfSlotPort[0]+"/"+shelfSlotPort[1];
				Element adCardElement=null;
				NodeList cards = adb.getElementsByTagName("Card");
				for(int i = 0 ;i<cards.getLength();i++) {
					Element card = (Element)cards.item(i);
					if(card.getAttribute("slot").equals(cardSlot)) {
						adCardElement = card;
						break;
					}
				}
				NodeList ports = adCardElement != null ? adCardElement.getElementsByTagName("Port") : null;
				// Two parts, such as "1/5", name a whole card, which is retained on its own.
				if(shelfSlotPort.length == 2) {
					// Retain The card
					if(!retainNodes.contains(adCardElement))
						retainNodes.add(adCardElement);
				}else if(shelfSlotPort.length == 3 && ports != null) {
					//retain the port
					for(int j = 0;j<ports.getLength();j++) {
						// Three parts, such as "1/5/3", name a port whose portNum equals the full
						// ADCard value; that port and its ancestors are retained.
						Element port = (Element)ports.item(j);
						if(port.getAttribute(PORT_NUM_XML_ATTRIBUTE).equals(adCard) && !retainNodes.contains(port)) {
							retainNodes.add(port);
							addParentNodeToRetain(port);
							break;
						}
					}
				}
			}else {
				// Blocks with no retained topology have their retained cards merged into the NE's
				// shelves instead.
				moveAllADBCardsToRespectiveShelf(adb, false);
			}
		}
	}

	/**
	 * Retains each top-level System whose "name" is an impacted system, along with all of its
	 * descendants; its ancestors are not added here.
	 */
	private void retainAllImpactedSystems(Document testDocument, Set<String> impactedSystems, Map<String,List<String>> neNameToNewPortNumbers, Map<String, List<String>> neNameToOldPortNumbers) {
		NodeList elementList = getNodeListByXpath(testDocument,"/NetworkCommissioning/System");
		for(int i =0;i<elementList.getLength();i++) {
			Node element = elementList.item(i);
			if(element.getNodeType() == Node.ELEMENT_NODE &&  impactedSystems.contains(((Element)element).getAttribute("name"))) {
				retainNodes.add(element);
				retainAllChildren(element, neNameToNewPortNumbers, neNameToOldPortNumbers);
			}
		}
		
	}

	/**
	 * Walks up from node, retaining each ancestor until it reaches one already retained, on the
	 * assumption that a retained ancestor's own ancestors are retained too. On the way, a Card
	 * also keeps its System and Degree children, and a NetworkElement keeps its ClusterFarEndNode
	 * children. For example a new Port under Card/Shelf/NE retains the Card, its System and Degree
	 * children, the Shelf, the NE and its ClusterFarEndNode children.
	 */
	private void addParentNodeToRetain(Node node) {
		Node parentNode = node.getParentNode();
		if(node.getNodeName().equalsIgnoreCase("card")) {
			retainSystemAndDegreeNodes(node);
		}
		if(node.getNodeName().equalsIgnoreCase(NE_NODE_NAME)) {
			NodeList childNodes = node.getChildNodes();
			for(int i = 0; i<childNodes.getLength();i++) {
				Node cardChildNode = childNodes.item(i);
				if(cardChildNode.getNodeName().equalsIgnoreCase(CLUSTER_FAR_END_NODE_NAME)) {
					retainNodes.add(cardChildNode);
				}
			}
		}
		// The walk also adds the Document node itself, whose parent is null, which ends the
		// recursion.
		if( parentNode!= null && !retainNodes.contains(parentNode)) {
			retainNodes.add(parentNode);
			if(parentNode !=null) {
				addParentNodeToRetain(parentNode);
			}
		}
	}

	/**
	 * Adds direct children named System or Degree, compared without case; it does not check for
	 * duplicates.
	 */
	private void retainSystemAndDegreeNodes(Node node) {
		NodeList systemDegreeNodes = node.getChildNodes();
		for(int i = 0; i<systemDegreeNodes.getLength();i++) {
			Node cardChildNode = systemDegreeNodes.item(i);
			if(cardChildNode.getNodeName().equalsIgnoreCase(SYSTEM_NODE_NAME) || cardChildNode.getNodeName().equalsIgnoreCase("degree")) {
				retainNodes.add(cardChildNode);
			}
		}
		
	}

	/**
	 * Removes, depth-first, every node not in retainNodes or whose name is in removeElement. The
	 * decision for a parent is made before its children are visited. Detaching a node also takes
	 * its subtree out of the document, so visiting its children afterwards changes only the
	 * detached copy.
	 */
	public void retainNewNodes(Node node) {
	    if (!retainNodes.contains(node) || removeElement.contains(node.getNodeName())) {
	        Node parentNode = node.getParentNode();
	        if (parentNode != null) {
	            parentNode.removeChild(node);
	        }
	    }
	    NodeList nodeList = node.getChildNodes();
	    // Iterates backwards because the child NodeList is live and shrinks as children are
	    // removed.
	    for (int i = nodeList.getLength() - 1; i >= 0; i--) {
	        Node currentNode = nodeList.item(i);
	        if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
	        	retainNewNodes(currentNode);
	        }
	    }
	}

	/**
	 * Resolves a difference to the node at its test-side XPath in testDocument, or null when the
	 * difference has no test-side location. XPath errors become i18n errors.
	 */
	private Node getNodeFromXpath(XPath xp, Difference difference, Document testDocument) throws WspMessageI18nException {
		String testXpath;
		try {
			testXpath = difference.getComparison().getTestDetails().getXPath();
			if(testXpath ==null) {
				return null;
			}
			XPathExpression expr = xp.compile(testXpath);
			return (Node) expr.evaluate(testDocument, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
	}

	/**
	 * Opens a stream at outputPath for the caller to close; a FileNotFoundException, such as one
	 * for a missing parent folder, becomes an i18n error.
	 */
	public  FileOutputStream getOutputFile(String outputPath) throws WspMessageI18nException {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(outputPath);
		} catch (FileNotFoundException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
		return output;
	}

	/**
	 * Records port and topology information for retainNode, then adds every element descendant to
	 * retainNodes; retainNode itself must be added by the caller. New Port numbers go into the
	 * new-port map, and topology endpoints that are not new ports go into the old-port map for the
	 * NE they belong to.
	 */
	private void retainAllChildren(Node retainNode, Map<String,List<String>> neNameToNewPortNumbers, Map<String,List<String>> neNameToOldPortNumbers ) {
		if (retainNode.getNodeName().equals("Port")) {
			// NETWORKELEMENT/Shelf/Card/Port
			Element ne = (Element) retainNode.getParentNode().getParentNode().getParentNode();
			// Assumes the NE is exactly three levels up, as in NetworkElement/Shelf/Card/Port.
			String neName = ne.getAttribute(WSPSIDNAME);
			List<String> portNumbers = neNameToNewPortNumbers.get(neName);
			if (portNumbers == null) {
				portNumbers = new ArrayList<String>();
				neNameToNewPortNumbers.put(neName, portNumbers);
			}
			portNumbers.add(((Element) retainNode).getAttribute(PORT_NUM_XML_ATTRIBUTE));
		}
		
		if (retainNode.getNodeName().equals(INTERNAL_TOPO_NODE_NAME)) {
			Element topology = (Element) retainNode;
			//find the parent as NE
			Node parentNode = retainNode.getParentNode();
			// Walks up to the nearest NetworkElement ancestor; an InternalTopology with no such
			// ancestor would reach null and fail.
			while(!parentNode.getNodeName().equals(NE_NODE_NAME)) {
				parentNode = parentNode.getParentNode();
			}
			String neName = ((Element)parentNode).getAttribute(WSPSIDNAME);
			processPortInTopology(neNameToNewPortNumbers, neNameToOldPortNumbers, topology, neName, "aEnd");
			processPortInTopology(neNameToNewPortNumbers, neNameToOldPortNumbers, topology, neName, "zEnd");
		}
		
		// Cluster and external topologies connect two NEs, so each endpoint is checked against the
		// NE named in aEndNode or zEndNode.
		if (retainNode.getNodeName().equals("ClusterTopology")|| retainNode.getNodeName().equals("ExternalTopology")) {
			Element topology = (Element) retainNode;
			String aEndNode = topology.getAttribute("aEndNode");
			processPortInTopology(neNameToNewPortNumbers, neNameToOldPortNumbers, topology, aEndNode, "aEnd");
			String zEndNode = topology.getAttribute("zEndNode");
			processPortInTopology(neNameToNewPortNumbers, neNameToOldPortNumbers, topology, zEndNode, "zEnd");
		}
		
		// Descendants are processed in document order, so new ports inside a node are usually
		// recorded before any topology that follows them in the same subtree.
		NodeList nodes = retainNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				retainNodes.add(node);
				retainAllChildren(node,neNameToNewPortNumbers,neNameToOldPortNumbers);
			}
		}
	}

	/**
	 * Retains every node matching elementXpath together with its descendants, without adding their
	 * ancestors.
	 */
	private void retainElementWithAllChild(Document testDoc, String elementXpath, Map<String,List<String>> neNameToNewPortNumbers, Map<String, List<String>> neNameToOldPortNumbers) {
		NodeList elementList = getNodeListByXpath(testDoc,elementXpath);
		for(int i =0;i<elementList.getLength();i++) {
			Node element = elementList.item(i);
			retainNodes.add(element);
			retainAllChildren(element,neNameToNewPortNumbers,neNameToOldPortNumbers);
		}
	}

	/**
	 * Evaluates xpath on doc and returns the matching nodes, or an empty list when nothing
	 * matches. Compile and evaluation errors become unchecked RuntimeExceptions rather than i18n
	 * errors.
	 */
	private NodeList getNodeListByXpath(Document doc, String xpath) {
		XPath xp = XPathFactory.newInstance().newXPath();
		XPathExpression expr = null;
		try {
			expr = xp.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
		try {
			return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads every commissioning system of the design in one page of size Integer.MAX_VALUE. It
	 * throws an i18n error naming the design when there are none, so it never returns an empty
	 * list.
	 */
	private List<SystemDto> getAllCommissioningSystems(IEptEngineServices eptInstanceForDesign) throws WspMessageI18nException {
		
		List<SystemDto> systemDtos;
		Pageable pageable = PageRequest.of(0, Integer.MAX_VALUE);
		WspSimplePageRequest wspSimplePageRequest = new WspSimplePageRequest(pageable);

		systemDtos = eptInstanceForDesign.getSystemElementOperations().getAllCommissioningSystems(wspSimplePageRequest).getContent();
	
		if(systemDtos == null || systemDtos.isEmpty()) {
			String designName = eptInstanceForDesign.getWspDesign().getName();
			log.info("{}.getAllCommissioningSystems() No systems present in design {}. Please create systems.", this.getClass().getSimpleName(), designName);
			StringBuilder sb = new StringBuilder();
			sb.append("No systems present in design ").append(designName).append(". Please create systems to proceed.");
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(sb.toString());
	        throw new WspMessageI18nException(messageI18n);
		}
		return systemDtos;
	}

	/**
	 * Collects the names of NEs that remain in the delta: every top-level NE when
	 * autoDiscoveredFlag is set, otherwise only retained ones. It then removes ClusterFarEndNode
	 * and SystemNode entries that point to any other NE.
	 */
	private void removeReferencesOfNonExistingNetworkElements(Document document, boolean autoDiscoveredFlag) {
		String nePath = "/NetworkCommissioning/NetworkElement";
		NodeList neList = getNodeListByXpath(document,nePath);
		List<String> neNames = new ArrayList<String>();
		for(int index =0; index< neList.getLength();index++) {
			Element ne = (Element)neList.item(index);
			if(autoDiscoveredFlag || retainNodes.contains(ne))
				neNames.add(ne.getAttribute(WSPSIDNAME));
		}

		// Runs after pruning on the diff path, so only cluster nodes still in the document are
		// checked.
		String clusterPath = "/NetworkCommissioning/NetworkElement/ClusterFarEndNode";
		NodeList clusterList = getNodeListByXpath(document,clusterPath);
		for(int index =clusterList.getLength()-1; index>=0;index--) {
			Element clusterElement = (Element)clusterList.item(index);
			// Expects the NE name as the first child text of the ClusterFarEndNode.
			String clusterNEName = clusterElement.getFirstChild().getNodeValue();
			if(!neNames.contains(clusterNEName)) {
				clusterElement.getParentNode().removeChild(clusterElement);
			}
		}
		NodeList elementList = getNodeListByXpath(document,"/NetworkCommissioning/System/SystemNode");
		for(int i =elementList.getLength()-1;i>=0;i--) {
			Element systemNode = (Element)elementList.item(i);
			// For example, a SystemNode whose networkElement is "B" is removed when NE "B" is not
			// in the collected names.
			if(!neNames.contains(systemNode.getAttribute("networkElement"))) {
				systemNode.getParentNode().removeChild(systemNode);
			}
		}
	}

	/**
	 * Adds node only when it is non-null and not already present.
	 */
	private void retainNode(Element node) {
		if(node!=null && !retainNodes.contains(node))
			retainNodes.add(node);
	}

	/**
	 * Moves the cards of an add-drop block into the NE's shelves: every card when
	 * autoDiscoveredFlag is set, otherwise only retained ones. The target shelf is the one whose
	 * shelfId equals the part of the slot before the first "/"; for example slot "2/7" goes to
	 * shelf "2". If that shelf already holds a card with the same slot, missing ports are merged
	 * into it; otherwise the whole card is moved. On the diff path, retention moves from the
	 * block's copies to the shelf's copies, and the block itself is dropped so retainNewNodes
	 * removes it.
	 */
	private void moveAllADBCardsToRespectiveShelf(Node adb, boolean autoDiscoveredFlag) {
		Element ne =(Element) adb.getParentNode();
		NodeList shelves = ne.getElementsByTagName("Shelf");
		NodeList allCards = ((Element)adb).getElementsByTagName("Card");
		// Backwards over a live list, because moving a card out of the block shrinks allCards.
		for(int i = allCards.getLength() - 1; i>=0; i--) {
			Node card = allCards.item(i);
			if(autoDiscoveredFlag || retainNodes.contains(card)) {
				Node deltaCard = card; 
				String slot = ((Element)deltaCard).getAttribute("slot");
				String shelfNumber = slot.split("/")[0];
				Element targetShelf = null;
				// A Shelf with the matching shelfId must exist under the NE, since targetShelf is
				// dereferenced below.
				for(int j = 0; j<shelves.getLength();j++) {
					Element shelf = (Element)shelves.item(j);
					if(shelfNumber.equals(shelf.getAttribute("shelfId"))) {
						targetShelf = shelf;
						break;
					}
				}
				if(!autoDiscoveredFlag)
					retainNode(targetShelf);
				//get all cards in target shelf
				NodeList cards = targetShelf.getElementsByTagName("Card");
				boolean cardExistsInShelf = false;
				for(int k =0 ;k<cards.getLength();k++) {
					Element existingCard = (Element)cards.item(k);
					// Cards are matched by the full slot string, the same key the diff selectors
					// use for Card.
					if(existingCard.getAttribute("slot").equals(((Element)deltaCard).getAttribute("slot"))) {
						cardExistsInShelf = true;
						if(!autoDiscoveredFlag) {
							// The shelf's existing card stands in for the block's card, so the
							// block's copy is no longer retained.
							retainNodes.remove(deltaCard);
							retainNode(existingCard);
						}
						//get all port from existing card & retain all port from delta card which are not already present in the card
						NodeList existingPorts = existingCard.getElementsByTagName("Port");
						NodeList deltaPorts = ((Element)deltaCard).getElementsByTagName("Port");
						for(int l=0; l<deltaPorts.getLength();l++) {
							Element deltaPort = (Element)deltaPorts.item(l);
							// Only retained ports are merged on the diff path; on the
							// auto-discovered path every port is merged.
							if(autoDiscoveredFlag || retainNodes.contains(deltaPort) ) {
								boolean portExistsInCard = false;
								for(int m = 0; m<existingPorts.getLength();m++) {
									Element existingPort = (Element)existingPorts.item(m);
									if(deltaPort.getAttribute(PORT_NUM_XML_ATTRIBUTE).equals(existingPort.getAttribute(PORT_NUM_XML_ATTRIBUTE))) {
										portExistsInCard=true;
										// A port already on the shelf card takes over retention
										// from the block's duplicate.
										if(!autoDiscoveredFlag) {
											retainNodes.remove(deltaPort);
											retainNode(existingPort);
										}
										break;
									}
								}
								if(!portExistsInCard) {
									//add the delta port
									existingCard.appendChild(deltaPort);
									// appendChild moves deltaPort out of deltaCard, which shrinks
									// the live deltaPorts list, so the index is stepped back to
									// avoid skipping the next port.
									l--;
								}
							}
							}

						break;
					}
				}
				// A card with no counterpart in the shelf is moved there whole, ports included.
				if(!cardExistsInShelf) {
					targetShelf.appendChild(deltaCard);
				}
			}
		}
		// Dropping the block lets retainNewNodes remove it, now that its kept cards live in
		// shelves.
		if(!autoDiscoveredFlag)
			retainNodes.remove(adb);
	}

	/**
	 * Builds a delta from the published full file in commissioningFolderPath using the systems the
	 * engine reports as impacted, with no demands and the second flag true. The finally block
	 * always strips autoDiscovered attributes from the full file and has it rewritten in schema
	 * order, even when the delta fails. Failure is reported as an INTERNAL_SERVER_ERROR response
	 * with the error message rather than as an exception; only WspMessageI18nException is caught
	 * here.
	 */
	public ResponseEntity<EptReportResponse> generateDeltaCommissioningOnADDesign(long designId,
			String commissioningFolderPath) throws WspMessageI18nException {
		log.info("{}.generateDeltaCommissioningOnADDesign() Delta commissioning started on AD Design" , this.getClass().getSimpleName());
		IEptEngineServices eptInstanceForNewDesign = getEptEngineServicesForService(userSessionService.getUserSession(), designId);
		EptEntityResponse<Set<String>> response = eptInstanceForNewDesign
				.getSystemElementOperations().getImpactedSystemForDemands(null, true);
		String errorMsg = null;

		String deltaFilePath = null;
		try {
			if (response.isSuccessfulResponse()) {
				Set<String> impactedSystems =  response.getEntity();
				if(!impactedSystems.isEmpty()) {
					// Writes DeltaCommission.xml next to Commission-all.xml and returns its path.
					deltaFilePath = generateDeltaCommissioningXml(commissioningFolderPath, impactedSystems);
					eptInstanceForNewDesign.getCommissioningOperations().rewriteCommissioningFileInSchemaOrder(deltaFilePath);
	
				} else {
					// An empty impacted set leaves deltaFilePath null, which produces the error
					// response below.
					errorMsg = "No Systems created";
				}
			} else {
				errorMsg = response.getFirstError();
			}
	
		} catch (WspMessageI18nException e) {
			log.error("Exception occurred at delta commissioning on AD design : "+e.getMessage(), e);
			// The message is kept for the error response instead of being rethrown.
			errorMsg = e.getMessage();
		} finally {
			// The full file keeps its autoDiscovered attributes until this point because the delta
			// builder reads them.
			String commissioningFilePath = getPublishedCommissioningFileName(commissioningFolderPath);
			removeAutoDiscoveredAttributeInCommissioningFile(commissioningFilePath);
			eptInstanceForNewDesign.getCommissioningOperations().rewriteCommissioningFileInSchemaOrder(commissioningFilePath);
		}
	
		// A null path is the only failure signal; errorMsg then holds the reason.
		if (deltaFilePath == null) {
			WspMessageI18n error = WspSimpleMsgI18nFormatter.create(errorMsg);
			return new ResponseEntity<EptReportResponse>(new EptReportResponse(EptResponseType.Error, error, null),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<EptReportResponse>(new EptReportResponse(EptResponseType.Pass, deltaFilePath),
				HttpStatus.OK);
	}

	/**
	 * Parses the file, removes every autoDiscovered attribute and overwrites the same file.
	 */
	private void removeAutoDiscoveredAttributeInCommissioningFile(String commissioningFilePath) throws WspMessageI18nException {
		Document fullCommDoc = getFullCommissioningFileAsDocument(commissioningFilePath);
		removeAllAutoDiscoveredAttribute(fullCommDoc);
		writeDocumentToFile(fullCommDoc, commissioningFilePath);
		
	}

	/**
	 * Builds the single-design delta from the published full file, in a fixed order.
	 * Auto-discovered nodes are pruned first. Then the first shelf and card are trimmed, dangling
	 * NE references removed, the root marked as a delta, and the remaining autoDiscovered
	 * attributes stripped. The result is written to DeltaCommission.xml in the same folder; the
	 * full file on disk is not changed by this method.
	 */
	private String generateDeltaCommissioningXml(String commissioningFolderPath, Set<String> impactedSystems) throws WspMessageI18nException {

		String commissioningFilePath = getPublishedCommissioningFileName(commissioningFolderPath);
		Document doc = getFullCommissioningFileAsDocument(commissioningFilePath);

		// Must run first, since the later steps look at what pruning left behind.
		removeAutoDiscoveredNodes(doc.getDocumentElement(), impactedSystems);
		retainFirstShelfAndCardIfNoShelfInDelta(doc, true);
		removeReferencesOfNonExistingNetworkElements(doc, true);
		setCommissioningFileType(doc.getDocumentElement());
		// Stripped last because the earlier steps read the attribute.
		removeAllAutoDiscoveredAttribute(doc);
		String deltaFilePath = getPublishedDeltaCommissioningFileName(commissioningFolderPath);
		writeDocumentToFile(doc, deltaFilePath);
		return deltaFilePath;
	}

	/**
	 * Decides per NE which first Shelf and Card stay. On the diff path, each retained NE that has
	 * no retained shelf keeps its first shelf, the first card of that shelf and the card's System
	 * and Degree children. On the auto-discovered path the first shelf and card are trimmed when
	 * they were not explicitly marked autoDiscovered="false". An NE whose only shelf holds a
	 * single portless card, with no AddDropBlock or InternalTopology, is removed entirely.
	 */
	private void retainFirstShelfAndCardIfNoShelfInDelta(Document document, boolean autoDiscoveredFlag) {
		String nePath = "/NetworkCommissioning/NetworkElement";
		NodeList neList = getNodeListByXpath(document,nePath);
		for(int index =0; index< neList.getLength();index++) {
			Element ne = (Element)neList.item(index);
			if(autoDiscoveredFlag || retainNodes.contains(ne)) {
				boolean anyShelfRetained = false;
				NodeList shelves = ne.getElementsByTagName("Shelf");
				if(autoDiscoveredFlag) {
                    boolean removeFirstShelf = false;
                    boolean removeFirstCard = false;
                    // Each NE must have at least one Shelf whose subtree holds at least one Card,
                    // since both are dereferenced.
                    Element firstShelf = (Element)shelves.item(0);
                    NodeList cardsInFirstShelf = firstShelf.getElementsByTagName("Card");
                    Element firstCard = (Element)cardsInFirstShelf.item(0);
                    // No changes if first shelf/card is to be retained
                    if(!firstShelf.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE).equals("false") && !firstCard.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE).equals("false")) {
                        // For example one shelf holding only a portless first card, with no
                        // add-drop blocks or internal topologies, means the NE adds nothing, so it
                        // is removed.
                        if(shelves.getLength() == 1) {
                            if(cardsInFirstShelf.getLength() ==1) {
                                NodeList ports = firstCard.getElementsByTagName("Port");
                                if(ports.getLength() == 0) {
                                    NodeList addDropBlock = ne.getElementsByTagName("AddDropBlock");
                                    if(addDropBlock.getLength() == 0) {
                                        NodeList internalTopology = ne.getElementsByTagName(INTERNAL_TOPO_NODE_NAME);
                                        if(internalTopology.getLength() ==0) {
                                            ne.getParentNode().removeChild(ne);
                                            continue;
                                        }
                                    }
                                }
                            }
                            // A portless first card among several cards in the only shelf is
                            // dropped and the shelf is kept.
                            if(cardsInFirstShelf.getLength() >1) {
                                //if card not retained
                                NodeList ports = firstCard.getElementsByTagName("Port");
                                if(ports.getLength() == 0) {
                                    removeFirstCard = true;
                                }
                            }
                        }
                        // With several shelves, a portless first card is dropped, and its shelf
                        // too when that card was the shelf's only card.
                        if(shelves.getLength() > 1) {
                            //if card not retained
                            NodeList ports = firstCard.getElementsByTagName("Port");
                            if(ports.getLength() == 0) {
                                removeFirstCard = true;
                                if(cardsInFirstShelf.getLength() == 1) {
                                    removeFirstShelf = true;
                                }
                            }
                        }
                        // When the shelf is removed, the card is then removed from the already
                        // detached shelf, which changes nothing in the document.
                        if(removeFirstShelf)
                            ne.removeChild(firstShelf);
                        if(removeFirstCard)
                            firstShelf.removeChild(firstCard);
                    }
				}else {
					// Diff path: checks whether any shelf of this NE is already retained.
					for(int i =0;i<shelves.getLength();i++) {
						Element shelf = (Element)shelves.item(i);
						if(retainNodes.contains(shelf)) {
							anyShelfRetained=true;
						}
					}
					// For example an NE retained only for a new ClusterFarEndNode still keeps its
					// first shelf and first card after pruning.
					if(!anyShelfRetained) {
						Element firstShelf = (Element)shelves.item(0);
						retainNode(firstShelf);
						NodeList cards = firstShelf.getElementsByTagName("Card");
						Element firstCard =(Element) cards.item(0);
						retainNode(firstCard);
						retainSystemAndDegreeNodes(firstCard);
					}
				}
			}
		}
	}


		
	/**
	 * Parses the file with a factory from SecureXmlParseSupport. Parser configuration, SAX and I/O
	 * failures all become i18n errors that carry the underlying message.
	 */
	private Document getFullCommissioningFileAsDocument(String commissioningFilePath) throws WspMessageI18nException {
		DocumentBuilder builder ;
		try {
			DocumentBuilderFactory dbfact = SecureXmlParseSupport.newHardenedDocumentBuilderFactory();
			builder = dbfact.newDocumentBuilder() ;
		} 
		catch (ParserConfigurationException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
		Document doc ; 
		try {
			doc = builder.parse (new File(commissioningFilePath));
		}
		catch (SAXException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
		catch (IOException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
		return doc;
	}

	/**
	 * Serialises doc to fileFullPath with a default Transformer, which copies the tree without
	 * reformatting it. The stream is closed after a successful transform, and a close failure
	 * becomes an i18n error.
	 */
	private void writeDocumentToFile(Document doc, String fileFullPath) throws WspMessageI18nException {
		FileOutputStream output = getOutputFile(fileFullPath);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			// A configuration failure is thrown unchecked rather than as an i18n error.
			throw new RuntimeException(e);
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(output);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
		try {
			output.close();
		} catch (IOException e) {
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(e.getMessage());
	        throw new WspMessageI18nException(messageI18n);
		}
	}

	/**
	 * Sets commissioningFileType="delta" on the node only when it is the NetworkCommissioning
	 * element; any other node is left unchanged.
	 */
	private void setCommissioningFileType(Node node) {
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			if(node.getNodeName().equals("NetworkCommissioning")) {
				((Element)node).setAttribute("commissioningFileType", "delta");
			}
		}
	}

	// used to build the delta commissioning file from the published full commissioning file
	private boolean removeAutoDiscoveredNodes(Node node, Set<String> impactedSystems) {
		// Returns whether node stays in the single-design delta, removing rejected children as it
		// goes. The rules, in order: a non-element is dropped; a listed keep-element marked
		// autoDiscovered="false" is kept whole; an impacted System and InterchangeableCardGroups
		// are kept whole. An AddDropBlock with a non-auto-discovered InternalTopology first marks
		// its AD card or port "false" so recursion keeps it. After the children are processed,
		// card slot "1/1" is always kept, an AddDropBlock with kept children and no such topology
		// has its cards moved and is dropped, and any other node is kept only if some child was
		// kept.
		if(node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		
		// Returning before the child loop keeps the whole subtree as it is, auto-discovered
		// children included.
		if(keepChildrenElements.contains(node.getNodeName())) {
			//check if attribute exists
			if(hasNoAutoDiscoveredAttribute(node)) {
				return true;
			}
		}
			
		if(node.getNodeName().equals(SYSTEM_NODE_NAME)) {
			String name = ((Element)node).getAttribute(WSPSIDNAME);
			if(name != null && impactedSystems.contains(name))
				return true;
		} else if (node.getNodeName().equals("InterchangeableCardGroups")) {
			// Card groups are always kept whole, whatever their attributes.
			return true;
		}

		// Declared outside the AddDropBlock branch because the final return rules read it for
		// blocks.
		boolean hasInternalTopologyDeltaNodes = false;
		if(node.getNodeName().equals("AddDropBlock")) {
			Element adb = (Element)node;
			//Need to retain only this ADB list In testDoc if any internal topology node for this particular ADB is in delta
			NodeList internalTopologies = adb.getElementsByTagName(INTERNAL_TOPO_NODE_NAME);
			for(int i = internalTopologies.getLength() - 1; i >= 0; i--) {
				Element intTopoChild = (Element)internalTopologies.item(i);
				// Only an explicit "false" counts; a missing attribute reads as "" and does not.
				if(intTopoChild.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE).equals("false")) {
					hasInternalTopologyDeltaNodes = true;
					break;
				}
			}
			
			if(hasInternalTopologyDeltaNodes) {
				String adCard = adb.getAttribute("ADCard");
				String[] shelfSlotPort = adCard.split("/");
				// ADCard needs at least two slash-separated parts; for example "1/5/3" gives card
				// slot "1/5".
				String cardSlot = shelfSlotPort[0]+"/"+shelfSlotPort[1];
				Element adCardElement=null;
				NodeList cards = adb.getElementsByTagName("Card");
				for(int i = 0 ;i<cards.getLength();i++) {
					Element card = (Element)cards.item(i);
					if(card.getAttribute("slot").equals(cardSlot)) {
						adCardElement = card;
						break;
					}
				}
				NodeList ports = adCardElement != null ? adCardElement.getElementsByTagName("Port") : null;
				// Two parts name a whole card. If none of its ports is marked "false", all ports
				// are removed and the card itself is marked "false", so the child loop below keeps
				// the card on its own.
				if(shelfSlotPort.length == 2 && ports != null) {
					// Retain The card
					boolean hasNonAutoDiscoveredPort = false;
					for(int j =0;j<ports.getLength();j++) {
						Element port = (Element)ports.item(j);
						if(port.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE).equals("false")) {
							hasNonAutoDiscoveredPort = true;
							break;
						}
					}
					if(!hasNonAutoDiscoveredPort) {
						for(int j=ports.getLength()-1;j>=0;j--) {
							Element port = (Element)ports.item(j);
							adCardElement.removeChild(port);
						}
						// Card is in keepChildrenElements, so this mark makes recursion keep the
						// card with whatever remains inside it.
						adCardElement.setAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE, "false");
					}
						
				}else if(shelfSlotPort.length == 3 && ports != null) {
					//retain the port
					for(int j = 0;j<ports.getLength();j++) {
						Element port = (Element)ports.item(j);
						if(port.getAttribute(PORT_NUM_XML_ATTRIBUTE).equals(adCard)) {
							// Three parts name a port; marking it "false" makes recursion keep
							// that port.
							if(!port.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE).equals("false")) {
								port.setAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE, "false");
							}
							break;
						}
					}
					
				}
			}
		}

		NodeList children = node.getChildNodes();
		boolean hasValidChild = false;
		// Backwards, because removing a child shrinks the live child list.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);

			// Text nodes are skipped and left in place; comment or processing-instruction nodes
			// reach the recursive call and are removed.
			if(child.getNodeType() == Node.TEXT_NODE) {
				continue;
			}
			// Default children, such as a Card's System and Degree nodes, stay without being
			// checked.
			if(elementToDefaultChildrenMap.containsKey(node.getNodeName()) 
					&& elementToDefaultChildrenMap.get(node.getNodeName()).contains(child.getNodeName())) {
				continue;
			}
			boolean keepChild = removeAutoDiscoveredNodes(child, impactedSystems);
			if (!keepChild) {
				node.removeChild(child);
			}else {
				hasValidChild = true;
			}
		}
		
		// The card in slot "1/1" is always kept, even with no kept children.
		if(node.getNodeName().equals("Card") && ((Element)node).getAttribute("slot").equals("1/1") ) {
			return true;
		}else if(node.getNodeName().equals("AddDropBlock") && hasValidChild && !hasInternalTopologyDeltaNodes) {
			// Kept cards are merged into their shelves, and false makes the caller remove the
			// now-redundant block.
			moveAllADBCardsToRespectiveShelf(node,true);
			return false;
		}
		// A node with no kept child is removed by its caller.
		return hasValidChild;
	}
	
	
	/**
	 * Removes the autoDiscovered attribute from every element that has one, anywhere in the
	 * document.
	 */
	public void removeAllAutoDiscoveredAttribute(Document doc) {
		String expr = "//*[@"+AUTO_DISCOVERED_XML_ATTRIBUTE+"]";
		NodeList nodes = getNodeListByXpath(doc, expr);
		for(int i=0;i<nodes.getLength();i++) {
			Element element = (Element)nodes.item(i);
			element.removeAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE);
		}
	}

	/**
	 * Returns true only when the element's autoDiscovered value is exactly "false"; an absent
	 * attribute reads as "" and gives false, as does any non-element node.
	 */
	private boolean hasNoAutoDiscoveredAttribute(Node node) {
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element)node;	
			return ("false".equals(element.getAttribute(AUTO_DISCOVERED_XML_ATTRIBUTE)));
		}
		return false;
	}

	/**
	 * For example "/pub/a" gives "/pub/a" + separator + "Commission-all.xml".
	 */
	private String getPublishedCommissioningFileName(String publishedFolderPath) {
		return publishedFolderPath+File.separator+"Commission-all.xml";
	}
	/**
	 * The delta written by both delta paths uses this fixed name.
	 */
	private String getPublishedDeltaCommissioningFileName(String publishedFolderPath) {
		return publishedFolderPath+File.separator+"DeltaCommission.xml";
	}

	/**
	 * Produces a delta from a single design. It generates the design's full commissioning file
	 * into a folder and then builds the auto-discovered delta from it. With no path given, the
	 * folder is the design's PublishMode_Artifact folder, created if missing and otherwise
	 * emptied. The design must load, or CONFLICT is raised, and the engine is always released in
	 * finally. Errors that are not already i18n errors become a generic generation failure.
	 */
	public FileSystemResource deltaUsingOneDesign(long designId, String publishedCommissioningFilePath)
			throws WspMessageI18nException {

		log.info("{}.deltaUsingOneDesign() Delta commissioning started for use Publish mode.", this.getClass().getSimpleName());
		String deltaCommPath = publishedCommissioningFilePath;
		WspDesign design = designService.getDesignById(designId);

		if (publishedCommissioningFilePath == null) {
			// create or clean the publish mode artifact folder in the design folder
			File deltaFolder = new File(design.getDesignFolderFullPath(), PUBLISH_MODE_DIR);
			if (!deltaFolder.exists()) {
				deltaFolder.mkdirs();
			} else {
				// Clears earlier output so an older delta file cannot be returned by mistake.
				deleteFiles(deltaFolder);
			}
			deltaCommPath = deltaFolder.getAbsolutePath();
		}

		try {
			boolean isDesignLoaded = isDesignLoaded(designId, design);

			if (isDesignLoaded) {
				log.info("{}.generateDeltaCommissioning() Loaded design {}",this.getClass().getSimpleName(), design.getName());

			} else {
				WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("Design with ID " + designId + " could not be loaded.");
	            i18n.setHttpStatus(HttpStatus.CONFLICT);
	            throw new WspMessageI18nException(i18n);
			}
		} catch (WspMessageI18nException wspEx) {
            throw wspEx;
        } catch (Exception ex) {
        	WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create(ex.getMessage());
            throw new WspMessageI18nException(messageI18n);
        }
		try {
			// Writes the full file into the folder; the next call reads Commission-all.xml from
			// that same folder.
			generateCommissioningForAllSystems(designId, deltaCommPath);

			ResponseEntity<EptReportResponse> response = generateDeltaCommissioningOnADDesign(designId,
					deltaCommPath);
			EptReportResponse responseBody = response.getBody();

			// A non-OK status, a missing body or a missing path all count as failure.
			if (response.getStatusCode() != HttpStatus.OK || responseBody == null
					|| responseBody.getFileNameAndPath() == null) {
				WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create("Delta commissioning file not found");
				// The body's own error message is used when there is a body, so the engine's
				// reason reaches the caller.
				throw new WspMessageI18nException(responseBody != null ? responseBody.getErrorMsg() : messageI18n);
			}
			File file = new File(responseBody.getFileNameAndPath());

			if (!file.exists()) {
				WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create("Delta commissioning file not found");
				throw new WspMessageI18nException(messageI18n);
			}
			return new FileSystemResource(file);
		}catch (Exception e) {
			// i18n errors are rethrown as they are; anything else becomes the generic failure
			// message.
			WspMessageI18n messageI18n = WspSimpleMsgI18nFormatter.create("Delta commissioning file generation failed.");
	         throw e instanceof WspMessageI18nException?(WspMessageI18nException)e:new WspMessageI18nException(messageI18n);
		} finally {
			// Runs even after failures, so the design's engine is always released.
			releaseEptEngineServices(designId);
		}
	}

	/**
	 * Deletes the entries directly inside folder. A non-empty sub-folder is not deleted, because
	 * File.delete fails on it, and failures are skipped without logging.
	 */
	public void deleteFiles(File folder) {
		if (folder.exists()) {
			// listFiles returns null on an I/O error, which leaves the folder unchanged.
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.delete()) {
						log.info("{}.deltaUsingOneDesign() Deleted old publish mode File {}",this.getClass().getSimpleName(), file.getName());
					}
				}
			}
		}
	}
}
