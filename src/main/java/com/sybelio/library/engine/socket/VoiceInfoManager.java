/*
 * Resolves which scoring-server host and port to connect to. Loading the class starts two
 * background HTTP DNS lookups, and the addresses they return collect in a shared synchronized set.
 * Until that set has entries, getHost falls back to the configured IP list. VoiceSocketManager
 * checks isHttpDnsSuccess before connecting and, if nothing has resolved yet, starts fresh lookups
 * with itself as the callback.
 */
package com.sybelio.library.engine.socket;

import android.os.AsyncTask;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.engine.YQRecordEngineFactory;
import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.http.HttpManager;
import com.sybelio.library.engine.utils.NetworkUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceInfoManager {

    private static String sDomain = Constant.LOCAL_DOMAIN;
    /**
     * Written by concurrent lookup threads, hence synchronized. Entries are never removed, so
     * addresses from every successful lookup accumulate.
     */
    private static Set<String> ipSet = Collections.synchronizedSet(new HashSet<String>());
    private static String[] ips;
    /**
     * Failure counter shared by all lookups and guarded by the class lock. It is never reset, so
     * MAX_TRY_COUNT bounds retries across the whole process lifetime, not per URL or per call.
     */
    private static Integer sCount = 0;

    public static boolean isSelfPart = false;

    static {
        try {
            ips = Constant.DEFAULT_SOCKET_IP_PRO;
            getDns(Constant.DNS_HOST1, null);
            getDns(Constant.DNS_HOST2, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling this forces class loading, which runs the static block and so starts the DNS
     * lookups.
     */
    public static void init(){
    }

    /**
     * Posts the domain as form field q to the given URL on the thread pool and adds each entry of
     * the reply's addressList array to ipSet. A non-200 reply adds nothing and is not retried. On
     * an exception with the network up, another lookup of the same URL starts while the shared
     * count is below MAX_TRY_COUNT. The callback runs after each attempt, successful or not, and
     * retries carry no callback.
     */
    public static void getDns(final String url, final OnHttpDnsSuccessCallBack callBack) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                Request.Builder requestBuilder = new Request.Builder().url(url);
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("q", sDomain);
                requestBuilder.post(builder.build());
                try {
                    Response response = HttpManager.execute(requestBuilder);
                    if (response.code() == 200) {
                        String result = new String(response.body().bytes(), "UTF-8");
                        JSONObject object = new JSONObject(result);
                        JSONArray ipArray = object.optJSONArray("addressList");
                        for (int i = 0; i < ipArray.length(); i++) {
                            ipSet.add(ipArray.optString(i));
                        }
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (NetworkUtils.isNetworkAvailable(YQRecordEngineFactory.sContext)) {
                        synchronized (VoiceInfoManager.class) {
                            if (sCount < Constant.MAX_TRY_COUNT) {
                                getDns(url, null);
                            }
                            sCount ++;
                        }
                    }
                }

                if (callBack != null) {
                    callBack.callBack();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface OnHttpDnsSuccessCallBack {
        void callBack();
    }

    /**
     * 随机选取IP
     */
    public static String getHost() {
        int count;
        if (ipSet.size() > 0) {
            // Snapshots the set into an array so a random index can be taken while lookups may
            // still be adding.
            String[] ipDns = ipSet.toArray(new String[0]);
            // Math.random() is in [0,1), so with 3 addresses the index is 0, 1 or 2, never 3.
            count = (int) (Math.random() * ipDns.length);
            return ipDns[count];
        }
        count = (int) (Math.random() * ips.length);
        return ips[count];
    }

    /**
     * 是否已通过HTTP DNS获取到IP
     */
    public static boolean isHttpDnsSuccess() {
        try {
            return ipSet.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public static int getPort() {

        // The environment check only matters when isSelfPart is true. If that check throws, the
        // production port is returned.
        if (isSelfPart) {
            try {
                if (!BaseAppInfoConfig.isTestEnv()) {
                    return Constant.DEFAULT_SOCKET_PORT;
                } else {
                    return Constant.SOCKET_PORT_TEST;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return Constant.DEFAULT_SOCKET_PORT;
            }
        } else {
            return Constant.DEFAULT_SOCKET_PORT;
        }
    }
}
