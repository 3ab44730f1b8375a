/*
 * Base for a background recording task whose subclass runs capture and reports through the shared
 * callback; stopRecord and getRecordStatus must be supplied.
 */
package com.sybelio.library.engine.record;

import android.os.AsyncTask;

public abstract class YQRecordAsyncTask extends AsyncTask<String, Integer, Void> {
	
	public enum RecordStatus {
		Null, Start, Stop;
	}
	
	protected IYQRecordCallBack callBack;
	
	public abstract void stopRecord();
	
	public abstract RecordStatus getRecordStatus();
	
	public void setIRecordCallBack(IYQRecordCallBack callBack){
		this.callBack = callBack;
	}
	
	/**
	 * The sample rate, channel and release hooks do nothing here unless a subclass overrides them.
	 */
	public void setSampleRate(int sampleRate) {
		
	}
	
	public void setChannel(int channel) {
		
	}
	
	public void release() {
		
	}
	
}
