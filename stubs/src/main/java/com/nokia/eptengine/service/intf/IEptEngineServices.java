// Stand-in for the planning engine: the per-design engine facade.
package com.nokia.eptengine.service.intf;

import com.lucent.ept.datamodel.SystemElement;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspPlan;

public interface IEptEngineServices {
	WspDesign getWspDesign();

	WspPlan getWspPlan();

	IEptEngineSystemOperations<SystemElement> getSystemElementOperations();

	IEptEngineCommissioningOperations getCommissioningOperations();

	IEptEngineSyncActions getEptEngineSyncActions();

	IEptEngineReportOperations getReportOperations();

	IEptEnginePlrOperations getPlrOperations();
}
