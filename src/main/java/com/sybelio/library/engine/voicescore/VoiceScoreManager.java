/*
 * Chooses the scoring server address and sends a scoring upload through UploadResourceRequest. The
 * choice depends on VoiceInfoManager.isSelfPart and, when that is set, on the app server type:
 * "prod" and "staging" get their own hosts and anything else uses the test host. The static block
 * computes a full URL for logging, while request passes only a path and this class reports the
 * host through getBaseHost.
 */
package com.sybelio.library.engine.voicescore;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.engine.http.GetResourcesObserver;
import com.sybelio.library.engine.http.UploadResourceRequest;
import com.sybelio.library.engine.socket.VoiceInfoManager;
import com.sybelio.library.engine.utils.Utils;

public class VoiceScoreManager implements UploadResourceRequest.BaseInfoRequest {
	
	/**自有环境地址*/
	private static final String REQUEST_URL_PRO = "/v1/student/voice/score.vpage";
	
	/**测试环境 */
	public static final String REQUEST_URL="/container/score.vpage";
	/**
	 * The test host can be overridden with the voice.httpTestHost system property, which is read
	 * once when the class loads.
	 */
	private static final String REQUEST_HOST_TEST=System.getProperty("voice.httpTestHost", "https://api.test.scoring.example"); 
	
	public static String requestHttpUrl ;
	
	static{
		
		// If the config lookup throws an Error, requestHttpUrl is left null.
		if(VoiceInfoManager.isSelfPart){
			try {
				if(Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "prod")){
					requestHttpUrl = "https://api.scoring.example"+REQUEST_URL_PRO;
				}else if(Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "staging")){
					requestHttpUrl = "https://api.staging.scoring.example"+REQUEST_URL_PRO;
				}else {
					requestHttpUrl = REQUEST_HOST_TEST+ REQUEST_URL_PRO;
				}
			} catch (Error e) {
				
			}
		}else{
			requestHttpUrl = REQUEST_HOST_TEST+REQUEST_URL;
		}
	}	
	
	private static final String REQUEST_HOST_STAGING="https://api.staging.scoring.example"; 
	private static final String REQUEST_HOST_PROD="https://api.scoring.example";
	
	@Override
	public String getCookies() {
		return "";
	}

	@Override
	public String getBaseHost() {
		
		if(VoiceInfoManager.isSelfPart){
			try {
				if(Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "prod")){
					return REQUEST_HOST_PROD;
				}else if(Utils.isStringEquals(BaseAppInfoConfig.getAppServerType(), "staging")){
					return REQUEST_HOST_STAGING;
				}else {
					return REQUEST_HOST_TEST;
				}
			} catch (Error e) {
				
			}
		}
		
		// Reached when isSelfPart is false or when the config lookup threw an Error.
		return REQUEST_HOST_TEST;
	}

	@Override
	public String getSecretKey() {
		return "";
	}
	
	@Override
	public boolean ifNeedAnd() {
		return false;
	}
	
	/**
	 * Picks the same path as the static block. Each call creates a new VoiceScoreManager as the
	 * BaseInfoRequest, which supplies an empty cookie and an empty secret key.
	 */
	public static void request(VoiceScoreParameter apiParameter ,GetResourcesObserver observer){
		
		if(VoiceInfoManager.isSelfPart){
			
			UploadResourceRequest.getInstance().getUploadResource(new VoiceScoreManager(), REQUEST_URL_PRO, observer, apiParameter);
		}else{
			
			UploadResourceRequest.getInstance().getUploadResource(new VoiceScoreManager(), REQUEST_URL, observer, apiParameter);
		}
	}
}
