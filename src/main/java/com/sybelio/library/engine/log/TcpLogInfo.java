/*
 * Records the outcome of the scoring socket connection in the same shape as the HTTP record and
 * builds it into JSON. VoiceSocketManager fills tcpAddress as host:port whenever it sends a
 * connection or voice header to an attached instance.
 */
package com.sybelio.library.engine.log;

import com.sybelio.library.engine.utils.Utils;

import org.json.JSONObject;

public class TcpLogInfo {

    /** TCP相关日志 格式
     * TcpRequestParam
     * {
     *    TcpAddress : host:port 地址
     *    TcpIsSuccess : true|false
     *    TcpSpendTime : 60000
     *    TcpErrorResult:xxxxx
     * }
     */

    public JSONObject tcpRequestParam; //tcp请求参数
    public String tcpAddress = "";  // tcp请求地址
    public boolean tcpIsSuccess;    //tcp请求是否成功
    public long tcpSpendTime;    //tcp请求花费时间
    public LogErrorResult tcpErrorResult; //tcp请求错误结果

    /**
     * Same rule as the HTTP record: address, success flag and spend time are emitted together and
     * only with a non-empty address. The request parameters and the error result are each added
     * independently when non-null.
     */
    public JSONObject buildJSON() {
        JSONObject json = new JSONObject();
        try {
            if (tcpRequestParam != null) {
                json.put("TcpRequestParam", tcpRequestParam);
            }

            if (!Utils.isStringEmpty(tcpAddress)) {
                json.put("TcpAddress", tcpAddress);
                json.put("TcpIsSuccess", tcpIsSuccess);
                json.put("TcpSpendTime", tcpSpendTime);
            }

            if (tcpErrorResult != null) {
                json.put("TcpErrorResult", tcpErrorResult.buildJson());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    public void reset() {
        tcpRequestParam = null;
        tcpAddress = "";
        tcpIsSuccess = false;
        tcpSpendTime = 0;
        tcpErrorResult = null;
    }
}
