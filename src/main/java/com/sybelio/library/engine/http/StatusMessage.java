/*
 * Holds the failure text of a request, which UploadResourceRequest fills with "HTTP <code>" or
 * with the caught exception's toString.
 */
package com.sybelio.library.engine.http;

public class StatusMessage {
	private String mStatusMessage;

	public StatusMessage(String statusMessage) {
		mStatusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}
}
