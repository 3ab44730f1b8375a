package com.sybelio.library.engine.voicescore;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.engine.http.GetResourcesObserver;
import com.sybelio.library.engine.http.UploadResourceRequest;
import com.sybelio.library.engine.socket.VoiceInfoManager;
import com.sybelio.library.engine.utils.Utils;

/**
 * 语音评测控制类。
 * 
 * <p class="detail">
 * 功能：提交音频评测请求。
 * </p>
 * **/
public class VoiceScoreManager implements UploadResourceRequest.BaseInfoRequest {

	/**
	 * 提交评测请求。
	 * 
	 * <p class="detail">
	 * 接口地址：isSelfPart 时使用 "/v1/student/voice/score.vpage"，否则使用 "/container/score.vpage"
	 * </p>
	 * 
	 * <p class="detail">
	 * 方法：
	 * <ul>
	 * <li>request:输入参数： VoiceScoreParameter ， GetResourcesObserver
	 *     观察者接口，无返回值</li>
	 * </ul>
	 * </p>
	 * **/
	public static void request(VoiceScoreParameter paramter, GetResourcesObserver observer) {
		// The path switches on the same flag that getBaseHost reads, so the host and the path
		// change together.
		if (VoiceInfoManager.isSelfPart) {
			UploadResourceRequest.getInstance().getUploadResource(new VoiceScoreManager(),
					QEUEST_URL_PRO, observer, paramter);
		} else {
			UploadResourceRequest.getInstance().getUploadResource(new VoiceScoreManager(), REQUEST_URL,
					observer, paramter);
		}

	}

	public static final String REQUEST_URL = "/container/score.vpage";
	private static final String QEUEST_URL_PRO = "/v1/student/voice/score.vpage";

	private static final String REQUEST_HOST_PROD = "https://api.prod.example";// 线上环境
	private static final String REQUEST_HOST_STAGING = "https://api.staging.example";// staging环境
	private static final String REQUEST_HOST_TEST = "https://api.test.example";// 测试环境

	/**
	 * Built once from the test host and the container path; it does not follow getBaseHost.
	 */
	public static String requestHttpUrl = REQUEST_HOST_TEST + REQUEST_URL;

	@Override
	public String getSecretKey() {
		return "";
	}

	@Override
	public String getBaseHost() {
		// Only the self-part path picks the host from the server type; every other caller always
		// gets the test host.
		if (VoiceInfoManager.isSelfPart) {
			try {
				if (Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "prod")) {
					return REQUEST_HOST_PROD;
				} else if (Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "staging")) {
					return REQUEST_HOST_STAGING;
				} else {
					return REQUEST_HOST_TEST;
				}
			} catch (Error e) {
				// Any Error raised while reading the server type, not only an unmatched value,
				// falls back to the test host.
				return REQUEST_HOST_TEST;
			}
		} else {
			return REQUEST_HOST_TEST;
		}
	}

	@Override
	public String getCookies() {
		return "";
	}

	@Override
	public boolean ifNeedAnd() {
		return false;
	}

}
