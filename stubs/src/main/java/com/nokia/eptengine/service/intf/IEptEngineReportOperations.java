// Stand-in for the planning engine: report operations of one design.
package com.nokia.eptengine.service.intf;

import java.util.List;
import java.util.Map;

import com.nokia.eptengine.eptresponse.EptReportResponse;

/**
 * Reports of the loaded design. Demands are the OCH/trail entities (ids of demands.csv); OMS entities are the links
 * between adjacent nodes of the demands' routes, numbered from 1 in name order ("A-B", A before B). A file name ending
 * in .csv gives CSV, any other .xlsx. An unknown entity gives an error response.
 */
public interface IEptEngineReportOperations {

	/** Demands of the given client type, OTs and ids (null or empty: all). */
	EptReportResponse demandReport(String file, String title, String clientType, List<String> ots, List<Long> ids);

	/** Cards counted by [partNumber], or [network element, partNumber], each count plus its spares rounded up. */
	Map<List<String>, Integer> billOfMaterials(boolean perNetworkElement, int sparePercentage);

	/** The bill of materials (or, per network element, of quantities): cards, spares and total per part number. */
	EptReportResponse bomReport(String file, boolean perNetworkElement, int sparePercentage);

	/** "clientTypes" (ODU/OTU ones only if otn) and "otList" of the demands. */
	Map<String, List<String>> resourceFormData(boolean otn);

	/** OCH: the hops of one demand; OMS: the demands over each link; restorations: failures the PLR table holds. */
	EptReportResponse channelView(String file, List<Long> ids, String layer, boolean restorations);

	/** L0_GMPLS: routed demands; L0_NRA_SCOPE: demands hit by the failure of link id; L0_NRA_SEQUENCE: links 1..id failing in turn. */
	EptReportResponse gmplsReport(String file, String type, long scopeOrSequenceId);

	/** L0_GMPLS report of the demands ending at the given nodes (null: any). */
	EptReportResponse routedGmplsReport(String file, String source, String destination, List<Long> ids);

	/** One file per client type of the selected demands, in folder; the file-to-entity map holds their ids. */
	EptReportResponse wizardReport(String folder, String name, String clientType, List<String> ots, List<Long> ids);

	/** OMS: channels per link; TRAIL: route hops against the shortest path over the design's links. */
	EptReportResponse networkOptimization(String file, List<Long> ids, String layer);
}
