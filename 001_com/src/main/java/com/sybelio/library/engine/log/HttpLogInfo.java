package com.sybelio.library.engine.log;

import com.sybelio.utils.Utils;

import org.json.JSONObject;

public class HttpLogInfo {
	
	public JSONObject httpRequestParam;
	public String httpAddress = "";
	public boolean httpIsSuccess;
	public long httpSpendTime;
	public LogErrorResult httpErrorResult;
	
	/**
	 * Address, success and spend time are written together, and only when the address is
	 * non-empty. Unset parts leave their keys out.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			if (httpRequestParam != null ) {
				json.put("HttpRequestParam", httpRequestParam);
			}
			if (!Utils.isStringEmpty(httpAddress)) {
				json.put("HttpAddress", httpAddress);
				json.put("HttpIsSuccess", httpIsSuccess);
				json.put("HttpSpendTime", httpSpendTime);
			}
			if (httpErrorResult != null)
				json.put("HttpErrorResult", httpErrorResult.buildJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns every field to its initial value so the instance can be reused.
	 */
	public void reset() {
		httpRequestParam = null;
		httpAddress = "";
		httpIsSuccess = false;
		httpSpendTime = 0;
		httpErrorResult = null;
	}
}
