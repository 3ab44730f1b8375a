/*
 * Receives a session's final outcome, error or completion, and volume readings during capture.
 */
package com.sybelio.library.engine.record;

/**
 * 录音回调接口
 * 
 * 
 */
public interface IYQRecordObserver {
	public void onRecordCompleted();

	public void onRecordError(RecordStatusCode errorMessage);

	public void onRecordVolume(int volume);
}
