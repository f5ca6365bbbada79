// Stand-in for the planning engine: the engine of one loaded design, built from its folder.
package com.nokia.eptengine.service.impl;

import com.lucent.ept.datamodel.SystemElement;
import com.nokia.eptengine.service.intf.IEptEngineCommissioningOperations;
import com.nokia.eptengine.service.intf.IEptEnginePlrOperations;
import com.nokia.eptengine.service.intf.IEptEngineReportOperations;
import com.nokia.eptengine.service.intf.IEptEngineServices;
import com.nokia.eptengine.service.intf.IEptEngineSyncActions;
import com.nokia.eptengine.service.intf.IEptEngineSystemOperations;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspPlan;

public class EptEngineServicesImpl implements IEptEngineServices {
	private final WspDesign design;
	private final DesignFolder folder;
	private final SystemOperationsImpl systemOperations;
	private final CommissioningOperationsImpl commissioningOperations;

	public EptEngineServicesImpl(WspDesign design, DesignFolder folder) {
		this.design = design;
		this.folder = folder;
		this.systemOperations = new SystemOperationsImpl(folder);
		this.commissioningOperations = new CommissioningOperationsImpl(design, folder);
	}

	@Override
	public WspDesign getWspDesign() {
		return design;
	}

	@Override
	public WspPlan getWspPlan() {
		return design.getPlan();
	}

	@Override
	public IEptEngineSystemOperations<SystemElement> getSystemElementOperations() {
		return systemOperations;
	}

	@Override
	public IEptEngineCommissioningOperations getCommissioningOperations() {
		return commissioningOperations;
	}

	@Override
	public IEptEngineSyncActions getEptEngineSyncActions() {
		return commissioningOperations;
	}

	@Override
	public IEptEngineReportOperations getReportOperations() {
		return new EptEngineReportOperationsImpl(folder);
	}

	@Override
	public IEptEnginePlrOperations getPlrOperations() {
		return new EptEnginePlrOperationsImpl(folder);
	}
}
