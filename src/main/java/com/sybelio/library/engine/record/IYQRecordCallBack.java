/*
 * Callback for a recording session: begin and end signals, plus each raw PCM chunk and its Opus
 * encoding.
 */
package com.sybelio.library.engine.record;

/**
 * 录音回调接口
 * 
 *
 */
public interface IYQRecordCallBack {
	public void onRecordBegin();
	public void onRecordEnd();	
	void onPcmData(byte[] pcmdata,int offset,int length);
	void onOpusData(byte[] opusdata,int offset,int length);
}
