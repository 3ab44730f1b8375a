/*
 * Uploads compressed audio for scoring and reports the outcome to an OnUploadResultListener. It
 * fills the given VoiceScoreFileInfo with the data length and text, builds the file_info JSON,
 * wraps it with the bytes in a VoiceScoreParameter and sends it with VoiceScoreManager.request.
 * The asynchronous callbacks turn network failures, server rejections and scoring errors into
 * onUploadError codes, and turn a good score into onUploadSuccess.
 */
package com.sybelio.library.engine.voicescore;

import android.content.Context;

import com.sybelio.library.engine.OnUploadResultListener;
import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.http.CompletedResource;
import com.sybelio.library.engine.http.GetResourcesObserver;
import com.sybelio.library.engine.http.StatusMessage;
import com.sybelio.library.engine.log.HttpLogInfo;
import com.sybelio.library.engine.utils.NetworkUtils;
import com.sybelio.library.engine.utils.Utils;

import org.json.JSONObject;

public class YQAudioRecordHttpManager {
	/**
	 * @param context
	 * @param fileInfo
	 * 录音文件信息
	 * @param opusData
	 * opus数据
	 * @param text
	 * 朗读文本
	 * @param logInfo
	 * 日志文件对象
	 */
	public static void requestOpusToSelfServer(final Context context , VoiceScoreFileInfo fileInfo , byte[] opusData,String text,
			final OnUploadResultListener uploadResultListener,
			HttpLogInfo logInfo) {
		// Null and zero-length data both end with ERROR_CODE_OPUS_IS_EMPTY, and nothing is sent.
		if(opusData == null){
			uploadResultListener.onUploadError(
					Constant.ERROR_CODE_OPUS_IS_EMPTY,
					"opus数据为空！");
			return;
		}
		
		if(opusData.length > 0) {
			if(fileInfo == null){
				fileInfo = new VoiceScoreFileInfo();
			}
			
			// This writes into the caller's fileInfo, so its size and text are overwritten by
			// these arguments.
			fileInfo.setSize(opusData.length);
			fileInfo.setText(text);
			JSONObject fileInfoJson = fileInfo.build();
			
			if(logInfo != null){
				logInfo.httpRequestParam = fileInfoJson;
				logInfo.httpAddress = VoiceScoreManager.requestHttpUrl;
			}
			
			VoiceScoreManager.request(new VoiceScoreParameter(fileInfoJson.toString(), opusData), new GetResourcesObserver() {
				
				@Override
				public void onResourcesError(String tag, StatusMessage statusMessage) {
					// The network check only chooses the code: with no network
					// ERROR_CODE_NO_NETWORK is reported, otherwise ERROR_CODE_RECORD_UPLOAD; the
					// message is the same in both cases.
					boolean isAvailable = NetworkUtils.isNetworkAvailable(context);
					if(isAvailable){
						uploadResultListener.onUploadError(
								Constant.ERROR_CODE_RECORD_UPLOAD , statusMessage.getStatusMessage());
					}else{
						uploadResultListener.onUploadError(Constant.ERROR_CODE_NO_NETWORK , statusMessage.getStatusMessage());
					}
					
				}
				
				@Override
				public void onResourcesCompleted(String tag, CompletedResource completedResource) {
					String responseBody = completedResource.getData();
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						String result = jsonObject.optString("result");
						if(Utils.isStringEquals(result, "success")){
							
							JSONObject voice_score = jsonObject.optJSONObject("voice_score");
							String score_json = voice_score.optString("score_json");
							
							// score_json arrives as a string holding JSON, so it is parsed a
							// second time.
							JSONObject score_json_object = new JSONObject(score_json);
							if(score_json_object != null){
								// optInt gives 0 when Error_Code is missing, so a missing code
								// counts as success.
								int result_code = score_json_object.optInt("Error_Code");
								if(result_code == 0){
									String file_url = voice_score.optString("file_url");
									// The uploaded file address is added as voiceURI unless the
									// score already carries one.
									if(!score_json_object.has("voiceURI")){
										score_json_object.put("voiceURI", file_url);
									}
									uploadResultListener.onUploadSuccess(file_url, score_json_object.toString());
								}else {
									String resultMsg = score_json_object.optString("Msg");
									uploadResultListener.onUploadError(result_code,resultMsg);
								}
							}
						}else{
							// For example, message "bad" with error_code "E1" is reported as
							// "bad_E1".
							String error_code = jsonObject.optString("error_code");
							String message = jsonObject.optString("message");
							uploadResultListener.onUploadError(Constant.ERROR_CODE_RECORD_UPLOAD , message+"_"+error_code);
						}
						
						
					} catch (Exception e) {
						// Any parse failure here, including a body that is not JSON, maps to
						// ERROR_HTTP_RESPONSE_PARSE.
						uploadResultListener.onUploadError(Constant.ERROR_HTTP_RESPONSE_PARSE,"上传录音文件解析失败！");
					} 
				}
				
				@Override
				public void onProgress(int percent ,String tag ) {
					
				}
			});
			
		}else{
			uploadResultListener.onUploadError(
					Constant.ERROR_CODE_OPUS_IS_EMPTY,
					"opus数据为空！");
		}
	}
}
