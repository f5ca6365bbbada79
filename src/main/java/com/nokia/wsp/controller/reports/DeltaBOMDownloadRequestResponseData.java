package com.nokia.wsp.controller.reports;

/** A delta BOM/BOQ job: the file it writes, the job's id and status; posted back to download the file. */
public class DeltaBOMDownloadRequestResponseData {
	public String fileLocation;
	public Long jobId;
	public String status;

	public String getFileLocation() {
		return fileLocation;
	}
}
