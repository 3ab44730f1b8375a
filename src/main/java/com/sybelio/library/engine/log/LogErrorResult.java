/*
 * Pairs an error code with a message and renders them as JSON under errorCode and errorMsg,
 * printing any put failure.
 */
package com.sybelio.library.engine.log;

import org.json.JSONObject;

public class LogErrorResult {
	public int code;
	public String message;

	public LogErrorResult(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public JSONObject buildJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", code);
			json.put("errorMsg", message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

}
