/*
 * Collects the outcome of one HTTP request in mutable public fields and turns it into a JSON
 * object for logging. reset() returns every field to its initial value, so one instance can be
 * reused for the next request.
 */
package com.sybelio.library.engine.log;

import com.sybelio.library.engine.utils.Utils;

import org.json.JSONObject;

public class HttpLogInfo {

    /** HTTP相关日志 格式
     * HttpRequestParam
     * {
     *    HttpAddress : request url 链接
     *    HttpIsSuccess : true|false
     *    HttpSpendTime : 60000
     *    HttpErrorResult:xxxxx
     * }
     */

    public JSONObject httpRequestParam; //http请求参数
    public String httpAddress = "";  // http请求地址
    public boolean httpIsSuccess;    //http请求是否成功
    public long httpSpendTime;    //http请求花费时间
    public LogErrorResult httpErrorResult; //http请求错误结果

    /**
     * Keys are written only when present. Address, success flag and time appear together, and only
     * when the address is non-empty, so a record with no address carries no success or timing data
     * even if those fields were set.
     */
    public JSONObject buildJSON() {
        JSONObject json = new JSONObject();
        try {
            if (httpRequestParam != null) {
                json.put("HttpRequestParam", httpRequestParam);
            }

            if (!Utils.isStringEmpty(httpAddress)) {
                json.put("HttpAddress", httpAddress);
                json.put("HttpIsSuccess", httpIsSuccess);
                json.put("HttpSpendTime", httpSpendTime);
            }

            if (httpErrorResult != null) {
                json.put("HttpErrorResult", httpErrorResult.buildJson());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    public void reset() {
        httpRequestParam = null;
        httpAddress = "";
        httpIsSuccess = false;
        httpSpendTime = 0;
        httpErrorResult = null;
    }
}
