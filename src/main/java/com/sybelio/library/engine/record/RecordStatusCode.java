/*
 * Mutable pair of a status code and message describing a recording session's state or failure.
 */
package com.sybelio.library.engine.record;

public class RecordStatusCode {
	public static final int STATUS_CODE_STARTED = 0;
	public static final int STATUS_CODE_STOPPED = 1;
	public static final int STATUS_CODE_NULL = 1000;
	private String mStatusMessage = "";
	/**
	 * Starts at STATUS_CODE_NULL; the task sets STARTED in onPreExecute, and any other code left
	 * at the end of recording counts as failure.
	 */
	private int mStatusCode = STATUS_CODE_NULL;
	
	public RecordStatusCode() {
		
	}
	
	public RecordStatusCode(String statusMessage, int statusCode) {
		mStatusMessage = statusMessage;
		mStatusCode = statusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.mStatusMessage = statusMessage;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		this.mStatusCode = statusCode;
	}
	
}
