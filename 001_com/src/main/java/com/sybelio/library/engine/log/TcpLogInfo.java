package com.sybelio.library.engine.log;

import com.sybelio.utils.Utils;

import org.json.JSONObject;

public class TcpLogInfo {
	public JSONObject tcpRequestParam;
	public String tcpAddress = "";
	public boolean tcpIsSuccess;
	public long tcpSpendTime;
	public LogErrorResult tcpErrorResult;
	
	/**
	 * Address, success and spend time are written together, and only when the address is
	 * non-empty. Unset parts leave their keys out.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			if (tcpRequestParam != null ) {
				json.put("TcpRequestParam", tcpRequestParam);
			}
			if (!Utils.isStringEmpty(tcpAddress)) {
				json.put("TcpAddress", tcpAddress);
				json.put("TcpIsSuccess", tcpIsSuccess);
				json.put("TcpSpendTime", tcpSpendTime);
			}
			if (tcpErrorResult != null)
				json.put("TcpErrorResult", tcpErrorResult.buildJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns every field to its initial value so the instance can be reused.
	 */
	public void reset() {
		tcpRequestParam = null;
		tcpAddress = "";
		tcpIsSuccess = false;
		tcpSpendTime = 0;
		tcpErrorResult = null;
	}
}
