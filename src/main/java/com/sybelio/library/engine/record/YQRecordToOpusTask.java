/*
 * Records microphone PCM on an AsyncTask worker thread and hands each chunk to a dedicated handler
 * thread, which passes it to the callback and encodes it to Opus. record() queues message 0 to
 * initialise the encoder, 1 for each chunk and 2 to shut it down, so the handler sees them in that
 * order. mRecordStatus is shared across threads: stopRecord sets it to Stop, which ends the read
 * loop and makes the handler drop chunks still queued. Results travel through mErrorMessage, where
 * a code still STARTED after recording means success, reported to the observer in onPostExecute.
 */
package com.sybelio.library.engine.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.Vellavio.voicetool.AudioTool;
import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.socket.VoiceInfoManager;
import com.sybelio.library.engine.utils.Utils;
import com.sybelio.logger.upload.LogHandlerManager;

import java.util.HashMap;
import java.util.Map;

public class YQRecordToOpusTask extends YQRecordAsyncTask {
	private static final int SAMPLE_16000_RATE = 16000;
	private static final int OPUS_FRAME = 640;
	public static final int SAMPLE_44100_RATE = 44100;
	private int mSampleRate = SAMPLE_16000_RATE;
	private int mChannel = AudioFormat.CHANNEL_IN_MONO;
	private RecordStatusCode mErrorMessage;
	private IYQRecordObserver mRecordObserver;
	/**
	 * 当前任务是否执行成功完成
	 */
	private boolean mHasSucceeded = false;
	private RecordStatus mRecordStatus = RecordStatus.Null;
	private long mStartTime = 0;
	/**
	 * Started in the constructor and quit by release(), so each task owns one encoder thread.
	 */
	private HandlerThread handlerThread = new HandlerThread("handlerThread");
	private Handler handler = null;
	public YQRecordToOpusTask(IYQRecordObserver recordObserver) {
		mErrorMessage = new RecordStatusCode();
		mRecordObserver = recordObserver;
		try {
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					// Only stereo and 44100 Hz change the settings made after opus_init; other
					// channel values and rates are not passed to the encoder.
					case 0:
						AudioTool.opus_init(0);
						if (mChannel == AudioFormat.CHANNEL_IN_STEREO) {//立体声
							AudioTool.opus_set_chan(2);
						}
						if (mSampleRate == SAMPLE_44100_RATE) {
							AudioTool.opus_set_freq(SAMPLE_44100_RATE);
						}
						break;
					case 1:
						if (msg.obj instanceof byte[]) {
							// Chunks still queued once the status turns Stop are discarded without
							// reaching the callback.
							if (mRecordStatus == RecordStatus.Stop) return ;
							byte[] buffer = (byte[]) msg.obj;
							try {
								if (callBack != null) {
									callBack.onPcmData(buffer, 0, buffer.length);
								}
								// Encoding follows the PCM callback; an exception from either is
								// only printed, so later chunks keep flowing.
								byte[] opusData = AudioTool.encode_pcm(buffer, buffer.length);
								if (callBack != null && opusData.length > 0) {
									callBack.onOpusData(opusData, 0, opusData.length);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}					
						break;
					case 2:
						AudioTool.opus_exit(0);
						break;

					default:
						break;
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void stopRecord() {
		// Only flips the flag; the read loop sees it on its next pass, and the recorder is stopped
		// in record()'s finally.
		mRecordStatus = RecordStatus.Stop;
	}
	
	public void release() {
		super.release();
		try {
			handlerThread.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public RecordStatus getRecordStatus() {
		return mRecordStatus;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The callback's end comes before the observer's result, which is an error unless record()
		// left the code at STARTED.
		if(callBack != null){
			callBack.onRecordEnd();
		}
		if (!mHasSucceeded) {
			mRecordObserver.onRecordError(mErrorMessage);
		} else {
			mRecordObserver.onRecordCompleted();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mStartTime = 0;
		mRecordStatus = RecordStatus.Start;
		// STARTED marks the session as clean; any failing step of record() overwrites it, and the
		// end of record() checks it.
		mErrorMessage.setStatusCode(RecordStatusCode.STATUS_CODE_STARTED);
		if (callBack != null) {
			callBack.onRecordBegin();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		return record();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each value is the volume of one read chunk, published from the read loop.
		mRecordObserver.onRecordVolume(values[0]);
		super.onProgressUpdate(values);
	}

	private Void record() {
		
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		    int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannel, AudioFormat.ENCODING_PCM_16BIT);
			// A negative minimum means the rate and channel pair is unsupported, reported as an
			// invalid parameter.
			if (bufferSize < 0) {
				mErrorMessage.setStatusCode(Constant.ERROR_CODE_INVALID_PARAM);
				return null;
			}
			// Doubles the minimum, for example 1280 bytes becomes a 2560-byte buffer; each read
			// fills at most this many bytes.
			bufferSize = bufferSize * 2;
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannel,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			byte[] buffer = new byte[bufferSize];

			try {
				mStartTime = System.currentTimeMillis();
				int volume = 0;
				int recordSuccess = 0;
				try {
					// Init is queued before recording starts, so it precedes every chunk message;
					// a start failure sets Stop and skips the loop.
					handler.sendEmptyMessage(0);
					recorder.startRecording();
				} catch (Throwable e) {
					mErrorMessage.setStatusCode(Constant.ERROR_CODE_INIT_OPUS);
					mRecordStatus = RecordStatus.Stop;
				}									
				while (mRecordStatus == RecordStatus.Start) {
					recordSuccess = recorder.read(buffer, 0, buffer.length);
					if (recordSuccess < 0) {
						if (recordSuccess == AudioRecord.ERROR_INVALID_OPERATION) {
							mErrorMessage.setStatusCode(Constant.ERROR_CODE_NO_RECORD_PERMISSION);
						} else {
							mErrorMessage.setStatusCode(Constant.ERROR_CODE_RECORD_FAIL);
						}
						break;
					} else if (recordSuccess == 0) {
						// A read of zero bytes just tries again while the status is still Start.
						continue;
					}
					try {
						// The chunk, only the bytes this read gave, is copied because the next read
						// reuses the buffer while the handler thread may still be encoding it.
						byte[] dataTmp = new byte[recordSuccess];
						System.arraycopy(buffer, 0, dataTmp, 0, recordSuccess);
						handler.sendMessage(handler.obtainMessage(1, dataTmp));
					} catch (Throwable e) {
						mErrorMessage.setStatusCode(Constant.ERROR_CODE_ENCODE_OPUS);
						e.printStackTrace();
						break;
					}
					try {
						// Volume comes from only the bytes this read filled.
						volume = Utils.getVolume(buffer, recordSuccess);
						publishProgress(volume);
					} catch (Throwable e) {
						mErrorMessage.setStatusCode(Constant.ERROR_CODE_RECORD_FAIL);
						break;
					}
				}
			} finally {
				try {
					// A recorder that never started throws on stop, and is still released.
					try {
						recorder.stop();
					} finally {
						recorder.release();
						// Exit is queued after every chunk message, so the encoder shuts down once
						// queued chunks are handled or dropped.
						handler.sendEmptyMessage(2);
					}
				} finally {
					// Stop is set whatever happened, so getRecordStatus reports the session as
					// over.
					mRecordStatus = RecordStatus.Stop;
				}
			}
			// For example a permission error leaves its own code here and gives failure, while a
			// clean stop turns STARTED into STOPPED.
			if (mErrorMessage.getStatusCode() != RecordStatusCode.STATUS_CODE_STARTED) {
				mHasSucceeded = false;
			} else {
				mErrorMessage.setStatusCode(RecordStatusCode.STATUS_CODE_STOPPED);
				mHasSucceeded = true;
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			mErrorMessage.setStatusMessage("Record resource startRecording invalid" );
			mErrorMessage.setStatusCode(Constant.ERROR_CODE_NO_RECORD_PERMISSION);
			// Only when isSelfPart is set, the exception info, cut to 1000 characters, goes out as
			// a realtime log event; a logging failure is ignored.
			if(VoiceInfoManager.isSelfPart){
				try {
					Map<String, Object> pt = new HashMap<String,Object>();
					String info = com.sybelio.utils.Utils.getMessageInfoFromThrowable(ex);
					pt.put("etc", info.substring(0, Math.min(1000, info.length())));
					LogHandlerManager.onEventRealTime("RecordModule", "RecordErrorOp", pt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;

		} catch (Exception ex1) {
			ex1.printStackTrace();
			mErrorMessage.setStatusMessage("Other exception" );
			mErrorMessage.setStatusCode(Constant.ERROR_CODE_RECORD_FAIL);
			return null;
		}
		return null;
	
		
	}

	@Override
	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}
	
	@Override
	public void setChannel(int channel) {
		mChannel = channel;
	} 
	
}
