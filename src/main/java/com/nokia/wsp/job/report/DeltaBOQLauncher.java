/*
 * Starts the delta BOQ job by delegating to DeltaBOMLauncher.launch with the BOQ flag set.
 * Validation, design loading, file naming and job parameters are therefore shared with the BOM
 * job.
 */
package com.nokia.wsp.job.report;

import java.util.Date;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.stereotype.Component;

import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.controller.reports.DeltaBOMDownloadRequestResponseData;
import com.nokia.wsp.controller.requestdata.report.DeltaBomRequestDataV2;

/** Launches the delta BOQ job: the delta BOM job's comparison per network element and part number. */
@Component
public class DeltaBOQLauncher {
	private final DeltaBOMLauncher deltaBOMLauncher;

	public DeltaBOQLauncher(DeltaBOMLauncher deltaBOMLauncher) {
		this.deltaBOMLauncher = deltaBOMLauncher;
	}

	public DeltaBOMDownloadRequestResponseData startJob(DeltaBomRequestDataV2 request, String userName, String sessionId)
			throws WspMessageI18nException, JobExecutionAlreadyRunningException, JobRestartException,
			JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		// Stamps the launch with the current time, which becomes part of the file name and the job
		// parameters; the file is named DeltaBOQ_Report_from_ followed by the base and targets.
		return deltaBOMLauncher.launch(request, userName, sessionId, new Date(), true);
	}
}
