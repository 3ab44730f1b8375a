/*
 * Packs one scoring upload into UploadResourceParams. It holds the file_info JSON text, the audio
 * as either a local file path or an in-memory byte array, and, when isSelfPart is set, app
 * identity fields with a signature. The constructor used decides which audio source buildParameter
 * sends.
 */
package com.sybelio.library.engine.voicescore;

import android.util.Log;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.engine.http.UploadApiParameter;
import com.sybelio.library.engine.http.UploadResourceParams;
import com.sybelio.library.engine.socket.VoiceInfoManager;
import com.sybelio.library.engine.utils.Utils;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.utils.ContextProvider;
import com.sybelio.utils.NativeUtil;
import com.sybelio.utils.SharedPreferencesManager;

public class VoiceScoreParameter implements UploadApiParameter{
	
	/**
	 * 文件相关的信息
	 */
	private String file_info;
	
	/**
	 * 文件本地录音地址
	 */
	private String fileUrl;
	
	/**
	 * 压缩后的文件
	 */
	private byte[] buffer;

	public VoiceScoreParameter(String file_info , String fileUrl){
		this.file_info = file_info;
		this.fileUrl = fileUrl;
	}
	
	public VoiceScoreParameter(String file_info , byte[] buffer){
		this.file_info = file_info;
		this.buffer = buffer;
	}
	
	@Override
	public UploadResourceParams buildParameter() {
		
		UploadResourceParams param = new UploadResourceParams();
		
		param.addStringPair("file_info", file_info);
		
		// A non-empty path wins; with the byte-array constructor fileUrl is null, so the buffer is
		// sent.
		if(!Utils.isStringEmpty(fileUrl)){
			param.addFilePair("file", fileUrl);
		}else {
			param.addFilePair("file", buffer);
		}
		
		if(VoiceInfoManager.isSelfPart){
			try {			
				String app_key = BaseAppInfoConfig.getAppKey();
				String session_key = SharedPreferencesManager.getString("shared_preferences_set", "login_session_key", "");
				
				// The signed string joins app_key, file_info and session_key, in that order, as
				// key=value pairs separated by &, and its md5 is sent as sig; changing any of
				// these three values or their order changes sig.
				StringBuffer sBuilder = new StringBuffer();
				sBuilder.append("app_key=").append(app_key).append("&");
				sBuilder.append("file_info=").append(file_info).append("&");
				sBuilder.append("session_key=").append(session_key);
				
				
				param.addStringPair("app_key", app_key);
				param.addStringPair("session_key", session_key);
				param.addStringPair("sig", NativeUtil.md5(sBuilder.toString()));
				param.addStringPair("sys", "android");
				param.addStringPair("ver", com.sybelio.utils.Utils.getVersionName(ContextProvider.getApplicationContext()));
				String channel = com.sybelio.utils.Utils.getMetaData(ContextProvider.getApplicationContext(), "UMENG_CHANNEL");
				param.addStringPair("channel", channel);
				param.addStringPair("uuid", DeviceInfoManager.getDeviceInfo().getDeviceId());
			} catch (Error e) {
				Log.e("YQEngine", "非17作业的app使用");	
			}
		}
		
		return param;
	}

}
