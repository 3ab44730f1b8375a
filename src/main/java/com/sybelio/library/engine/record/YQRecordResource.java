/*
 * Process-wide entry point that starts and stops recording sessions, keeping one task and one
 * caller observer at a time. startRecord builds a new Opus task per session, applies any stored
 * sample rate, channel and callback, and registers this object as the task's observer. Results
 * from the task pass through here to the caller's observer, which is then forgotten. Status
 * queries and stopRecord go to the current task; reset also quits its encoder thread and clears
 * both references.
 */
package com.sybelio.library.engine.record;

import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.utils.Utils;

public class YQRecordResource implements IYQRecordObserver {
	public final static String PCM = "pcm";
	public final static String MP3 = "mp3";
	public final static String OPUS = "opus";
	private IYQRecordObserver mRecordObserver;
	private String mType = MP3;
	private IYQRecordCallBack mCallBack;
	private YQRecordAsyncTask mRecordTask;
	/**
	 * Forwards the error once, then drops the observer so the same caller can start again and no
	 * later result reaches it.
	 */
	@Override
	public void onRecordError(RecordStatusCode errorMessage) {
		if (mRecordObserver != null) {
			mRecordObserver.onRecordError(errorMessage);
			mRecordObserver = null;
		}
	}

	@Override
	public void onRecordCompleted() {
		if (mRecordObserver != null) {
			mRecordObserver.onRecordCompleted();
			mRecordObserver = null;
		}
	}

	@Override
	public void onRecordVolume(int volume) {
		if (mRecordObserver != null) {
			mRecordObserver.onRecordVolume(volume);
		}
	}
	
	public void setIRecordCallBack(IYQRecordCallBack callBack){
		this.mCallBack = callBack;
	}
	private static YQRecordResource sInstance;
	
	/**
	 * The type is only stored and compared; startRecord always creates a YQRecordToOpusTask.
	 */
	public static YQRecordResource getInstance() {
		if (sInstance == null) {
			sInstance = new YQRecordResource(OPUS);
		}
		return sInstance;
	}
	
	public static YQRecordResource getInstance(String type) {
		if (sInstance == null) {
			sInstance = new YQRecordResource(type);
		} else if (!Utils.isStringEquals(sInstance.getType(), type)){
			sInstance = new YQRecordResource(type);
		}
		return sInstance;
	}

	public void startRecord(IYQRecordObserver recordObserver) {
		// The observer stays registered until completion or error clears it, so repeating a start
		// with it before then is ignored.
		if (recordObserver == null || recordObserver == mRecordObserver) {
			return ;
		}
		// The busy error goes to this caller alone, so the running session keeps its observer.
	     if (getRecordStatus() == YQRecordAsyncTask.RecordStatus.Start) {
	    	 RecordStatusCode errorMessage = new RecordStatusCode("正在录音中...", Constant.ERROR_CODE_IS_RECORDING);
	    	 recordObserver.onRecordError(errorMessage);
	    	 return ;
		}
		mRecordObserver = recordObserver;
		// The finished task's encoder thread is quit before a new task starts its own.
		if (mRecordTask != null) {
			mRecordTask.release();
		}
		mRecordTask = new YQRecordToOpusTask(this);
        // Zero or negative values leave the task's own defaults of 16000 Hz and mono.
        if (mSampleRate > 0) {
        	mRecordTask.setSampleRate(mSampleRate);
        }
        if (mChannel > 0) {
        	mRecordTask.setChannel(mChannel);
        }
        mRecordTask.setIRecordCallBack(mCallBack);
        mRecordTask.execute();
	}
	
	public YQRecordAsyncTask.RecordStatus getRecordStatus() {
		if (mRecordTask != null) {
			return mRecordTask.getRecordStatus();
		} else {
			return YQRecordAsyncTask.RecordStatus.Null;
		}
	}
	
	private int mSampleRate;
	
	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}
	
	private int mChannel;
	
	public void setChannel(int channel) {
		mChannel = channel;
	}
	
	/**
	 * Stops first, then quits the task's encoder thread, so a later startRecord begins from Null
	 * status.
	 */
	public void reset() {
		stopRecord();
		if (mRecordTask != null) {
			mRecordTask.release();
		}
		mRecordTask = null;
		mRecordObserver = null;
	}
	
	public void stopRecord() {
		if (mRecordTask != null) {
			mRecordTask.stopRecord();
		}
	}
	
	public int getChannel() {
		return mChannel;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}


    private YQRecordResource(String type) {
    	mType = type;
	}

	public String getType() {
		return mType;
	}
}
