package com.sybelio.library.engine.http;

public class CompletedResource {
	private String mData;

	public CompletedResource(String data) {
		mData = data;
	}

	/**
	 * The body of the server's answer.
	 */
	public String getData() {
		return mData;
	}
}
