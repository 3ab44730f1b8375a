/*
 * Turns PCM audio, from the built-in recorder or fed in by the caller, into Opus data and has the
 * session's text scored, over a TCP socket when one is ready or by HTTP upload. startListening
 * resets the session, opens or reuses the socket and starts capture. Every Opus chunk goes to
 * onOpusData, which appends it to mOpusBuffer and stages it in mTcpTmpBuffer until the socket has
 * sent the voice header. onRecordCompleted then either asks the socket to finish or uploads the
 * whole buffer, and a TCP error after that point falls back to HTTP. Results and errors reach the
 * listener through the socket and upload callbacks, which also fill the TCP and HTTP log objects.
 */
package com.sybelio.library.engine;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.Vellavio.voicetool.AudioTool;
import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.log.HttpLogInfo;
import com.sybelio.library.engine.log.LogErrorResult;
import com.sybelio.library.engine.log.TcpLogInfo;
import com.sybelio.library.engine.record.IYQRecordCallBack;
import com.sybelio.library.engine.record.IYQRecordObserver;
import com.sybelio.library.engine.record.RecordStatusCode;
import com.sybelio.library.engine.record.YQRecordResource;
import com.sybelio.library.engine.record.YQRecordToOpusTask;
import com.sybelio.library.engine.socket.OnVoiceSocketListener;
import com.sybelio.library.engine.socket.VoiceSocketManager;
import com.sybelio.library.engine.utils.Utils;
import com.sybelio.library.engine.voicescore.VoiceScoreFileInfo;
import com.sybelio.library.engine.voicescore.YQAudioRecordHttpManager;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class YQRecordEngine implements IAudioRecordEngine, IYQRecordCallBack, IYQRecordObserver, OnUploadResultListener,
        OnVoiceSocketListener {

    /**
     * 录音音量
     */
    public static final String RECORD_VOICE_COEFFICIENT = "voiceCoefficient";
    /**
     * 录音模式
     */
    public static final String RECORD_VOICE_MODE = "voiceMode";
    /**
     * 录音压缩类型
     */
    public static final String RECORD_VOICE_TYPE = "voiceType";
    /**
     * 录音附件描述
     */
    public static final String RECORD_VOICE_EXPAND = "voiceExpand";
    /**
     * 录音AppKey
     */
    public static final String RECORD_APP_KEY = "voiceAppKey";
    /**
     * 录音采样
     */
    public static final String RECORD_VOICE_SAMPLE = "voiceSample";
    /**
     * 录音通道
     */
    public static final String RECORD_VOICE_CHANNEL = "voiceChannel";
    /**
     * 是否仅仅使用HTTP上传
     */
    public static final String RECORD_ONLY_HTTP = "voiceOnlyHttp";
    /**
     * 是否使用外部数据源
     */
    public static final String RECORD_OUTSIDE_PCM = "voiceOutPcm";
    /**
     * 引擎类型
     */
    public static final String RECORD_VOICE_ENGINE = "voiceEngine";
    /**
     * 录音类型
     */
    public static final String RECORD_VOICE_CATEGORY_TYPE = "voiceCategoryTpye";
    /**
     * 用户ID,用于TCP测试
     */
    public static final String RECORD_USER_ID = "voiceRecordUserId";

    /**
     * 签名秘钥
     */
    public static final String RECORD_SECRETKEY = "voiceSecretKey";

    /**
     * opus录音监听类
     */
    private YQRecordResource mRecord = YQRecordResource.getInstance("opus");

    /**
     * 输入上下文
     */
    private Context mContext;

    /**
     * 观察者类
     */
    private IRecordResultListener mListener;

    /**
     * 本次评测的文字内容
     */
    private String mText;

    /**
     * 是否正在录音中
     */
    private boolean mIsRecording = false;

    /**
     * Opus音频流数据
     */
    protected ByteArrayOutputStream mOpusBuffer = null;

    /**
     * TCP是否连接成功
     */
    private boolean mTcpLinkSuccess = false;

    /**
     * 是否已经拿到头文件
     */
    private boolean mVoiceReady = false;

    /**
     * TCP 发送用的Opus
     */
    private ByteArrayOutputStream mTcpTmpBuffer = null;

    /**
     * 是否取消录音
     */
    private boolean mCancel = false;

    /**
     * 是否开始TCP测评
     */
    private boolean mIsStartTcpScore = false;

    /**
     * 语音评测文件信息类
     */
    private VoiceScoreFileInfo mFileInfo = new VoiceScoreFileInfo();

    /**
     * 是否正在评测录音中
     */
    private boolean mIsProcessing = false;

    /**
     * 是否仅仅使用HTTP上传
     */
    private boolean mOnlyHttp = false;

    /**
     * AppKey
     */
    private String mAppKey = "";
    /**
     * 签名秘钥
     */
    private String mSecretKey = Constant.VOICE_SECRETKEY;

    /**
     * 是否采用外部的PCM数据源
     */
    private boolean mOutSidePcm = false;

    /**
     * 是否初始化Opus
     */
    private boolean init = false;

    /**
     * Opus线程
     */
    private HandlerThread handlerThread = new HandlerThread("opusThread");

    /**
     * Opus线程处理器
     */
    private Handler handler = null;

    /**
     * PCM临时数据对象
     */
    private ByteArrayOutputStream mPcmTmpBuffer = new ByteArrayOutputStream();

    /**
     * 用户ID，用于TCP测试
     */
    private String mUserId = "";

    /**
     * 录音评测开始时间
     */
    private long mStartScoreTime = 0;

    /**
     * 发送给语音评测的时间
     */
    private long mStatHttpTime = 0;

    /**
     * TCP的日志统计信息
     */
    private TcpLogInfo mTcpLogInfo = new TcpLogInfo();

    /**
     * HTTP的日志统计信息
     */
    private HttpLogInfo mHttpLogInfo = new HttpLogInfo();

    /**
     * Only stores the context, which the HTTP upload later needs. No recorder, socket or thread is
     * opened until startListening.
     */
    public YQRecordEngine(Context context) {
        // 初始化相关信息
        mContext = context;
    }

    @Override
    public boolean isEvisEvaluating() {
        // True from startListening until a result, error or cancel callback clears it.
        return mIsProcessing;
    }

    @Override
    public void setParameter(String key, String value) {
        // Keys are matched exactly, and unknown keys are ignored. A later call with the same key
        // overwrites the earlier value, and values stay set across sessions.
        if (Utils.isStringEquals(RECORD_VOICE_COEFFICIENT, key)) {
            // 录音采样音量
            mFileInfo.setVoiceCoefficient(value);
        } else if (Utils.isStringEquals(RECORD_VOICE_MODE, key)) {
            // 录音模型
            mFileInfo.setModel(value);
        } else if (Utils.isStringEquals(RECORD_VOICE_TYPE, key)) {
            // 录音类型
            mFileInfo.setVoice_type(value);
        } else if (Utils.isStringEquals(RECORD_VOICE_EXPAND, key)) {
            // 录音扩展字段
            mFileInfo.setExpand(value);
        } else if (Utils.isStringEquals(RECORD_APP_KEY, key)) {
            // AppKey
            mAppKey = value;
        } else if (Utils.isStringEquals(RECORD_SECRETKEY, key)) {
            // The socket manager receives this key at each startListening. An empty value makes
            // startListening throw.
            mSecretKey = value;
        } else if (Utils.isStringEquals(RECORD_VOICE_ENGINE, key)) {
            // 引擎类型
            mFileInfo.setVoice_engine(value);
        } else if (Utils.isStringEquals(RECORD_VOICE_CATEGORY_TYPE, key)) {
            // 录音类型
            mFileInfo.setCategory_type(value);
        } else if (Utils.isStringEquals(RECORD_VOICE_SAMPLE, key)) {
            // 录音采样频率
            try {
                // Integer.valueOf("44100") gives 44100. A non-numeric value throws
                // NumberFormatException, which is logged, and the rate is left unchanged. In
                // outside-PCM mode, a rate equal to SAMPLE_44100_RATE also switches the encoder
                // frequency.
                mRecord.setSampleRate(Integer.valueOf(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Utils.isStringEquals(RECORD_VOICE_CHANNEL, key)) {
            // 录音通道数
            try {
                // The outside-PCM encoder setup compares this value with
                // AudioFormat.CHANNEL_IN_STEREO. It must equal that constant, not a channel count,
                // to select two channels there.
                mRecord.setChannel(Integer.valueOf(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Utils.isStringEquals(RECORD_ONLY_HTTP, key)) {
            // 是否仅仅使用Http请求
            try {
                // Boolean.valueOf does not throw. Only "true", in any letter case, gives true, and
                // any other text or null gives false.
                mOnlyHttp = Boolean.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Utils.isStringEquals(RECORD_OUTSIDE_PCM, key)) {
            // 是否使用外部PCM数据源
            try {
                // startListening, stopListening, cancel and onPcmData each read this flag on every
                // call. It should therefore stay the same for the whole session.
                mOutSidePcm = Boolean.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Utils.isStringEquals(RECORD_USER_ID, key)) {
            // 用于TCP测试
            mUserId = value;
        }
    }

    @Override
    public void startListening(String text, IRecordResultListener listener) {
        // 初始化记时器
        mStartScoreTime = 0;
        // Both timers go back to zero, so spend times are only logged once this session sets them
        // again.
        mStatHttpTime = 0;

        // 重置上传日志信息
        mHttpLogInfo.reset();
        // Even a start that is rejected below has already reset the timers and logs.
        mTcpLogInfo.reset();

        // 如果当前正在录音中，则返回错误
        if (mIsRecording) {
            // While a session is running, a different listener is told ERROR_CODE_IS_RECORDING.
            // The same listener gets no callback, and the running session is left as it was.
            if (listener != mListener) {
                listener.onError(Constant.ERROR_CODE_IS_RECORDING);
            }
            return;
        }

        // 属性标志变化
        mListener = listener;

        // 判断评测文本是否为空
        if (Utils.isStringEmpty(text)) {
            // 评测文本为空
            mListener.onError(Constant.ERROR_CODE_TEXT_IS_EMPTY);
            // The new listener is already stored, but nothing is started and mIsRecording stays
            // false.
            return;
        }

        // 设置评测文本
        mText = text;
        // Per-session flags are cleared. mVoiceReady goes back to false so no audio is streamed
        // before the server confirms this session's header.
        mCancel = false;
        mVoiceReady = false;
        mIsStartTcpScore = false;
        // Fresh buffers keep the previous session's Opus bytes out of this upload.
        mTcpTmpBuffer = new ByteArrayOutputStream();
        mOpusBuffer = new ByteArrayOutputStream();

        if (Utils.isStringEmpty(mAppKey)) {
            // This throws after the listener and buffers are set but before the socket or recorder
            // starts, so the listener gets no callback.
            throw new NullPointerException("请先设置申请的APPKEY");
        }

        if (Utils.isStringEmpty(mSecretKey)) {
            throw new NullPointerException("请先设置申请的SECRETKEY");
        }

        // 开启Socket连接
        if (!mOnlyHttp) {
            // VoiceSocketManager.INSTANCE is shared, and the last engine to start becomes its
            // listener.
            VoiceSocketManager.INSTANCE.setVoiceSocketListener(this);
            // 设置连接用户的ID
            VoiceSocketManager.INSTANCE.setAppKey(mAppKey);
            VoiceSocketManager.INSTANCE.setAppSecretKey(mSecretKey);
            VoiceSocketManager.INSTANCE.setUserId(mUserId);
            // 设置日志统计
            VoiceSocketManager.INSTANCE.setTcpLogInfo(mTcpLogInfo);
            // 开启TCP连接
            String sessionId = UUID.randomUUID() + "";
            // When the connection is not yet open, onTcpSuccess sends the start request with its
            // own new UUID. In that case this id only appears in the logged request parameters.
            mTcpLogInfo.tcpRequestParam = Utils.buildRequestParams(mFileInfo, text, sessionId, "opus");
            // mTcpLinkSuccess survives between sessions. An open connection gets the start request
            // at once; otherwise connectServer runs and onTcpSuccess sends the start request.
            if (!mTcpLinkSuccess) {
                VoiceSocketManager.INSTANCE.connectServer();
            } else {
                VoiceSocketManager.INSTANCE.requestVoiceStart(mFileInfo, text, sessionId, "opus");
            }
        }

        // 开启录音
        if (!mOutSidePcm) {
            // The recorder calls this engine back for PCM, Opus, volume, begin, end, completion
            // and errors.
            mRecord.setIRecordCallBack(this);
            mRecord.startRecord(this);
        } else {
            // 如果当前线程没有启动,则启动
            if (!handlerThread.isAlive()) {
                // The thread starts on the first outside-PCM session and later sessions reuse it.
                handlerThread.start();
            }

            if (handler == null) {
                // The handler is created once and bound to the Opus thread. Its messages run one
                // at a time in queue order: 0 sets up the encoder, 1 carries a PCM chunk and 2
                // shuts the encoder down.
                handler = new Handler(handlerThread.getLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 0:
                                // 开始录音时初始化
                                AudioTool.opus_init(0);
                                // The stereo channel switches the encoder to 2 channels; any other
                                // value keeps the default.
                                if (mRecord.getChannel() == AudioFormat.CHANNEL_IN_STEREO) {
                                    AudioTool.opus_set_chan(2);
                                }

                                if (mRecord.getSampleRate() == YQRecordToOpusTask.SAMPLE_44100_RATE) {
                                    AudioTool.opus_set_freq(YQRecordToOpusTask.SAMPLE_44100_RATE);
                                }
                                // init is only set after the encoder is configured. Chunks that
                                // arrive before that wait in mPcmTmpBuffer.
                                init = true;
                                break;
                            case 1:
                                if (msg.obj instanceof byte[]) {
                                    byte[] data = (byte[]) msg.obj;
                                    // Everything still buffered is encoded in one call. If
                                    // encoding throws, the buffer is not reset, so those bytes are
                                    // tried again with the next chunk. For example, a failed
                                    // 640-byte chunk followed by another gives a 1280-byte
                                    // attempt.
                                    mPcmTmpBuffer.write(data, 0, data.length);
                                    if (init) {
                                        byte[] buffer = mPcmTmpBuffer.toByteArray();
                                        try {
                                            byte[] opusBuff = AudioTool.encode_pcm(buffer, buffer.length);
                                            // On this path, onOpusData runs on the Opus thread.
                                            onOpusData(opusBuff, 0, opusBuff.length);
                                            mPcmTmpBuffer.reset();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // 停止录音时关闭
                                init = false;
                                // init is cleared before the encoder exits, so PCM messages still
                                // queued after this only collect in the buffer.
                                AudioTool.opus_exit(0);
                                try {
                                    mPcmTmpBuffer.reset();
                                    // Closing a ByteArrayOutputStream has no effect, so the
                                    // emptied buffer is reused by the next session.
                                    mPcmTmpBuffer.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                };
            }
            // Message 0 is queued before any PCM that onPcmData queues after this call, so the
            // encoder is set up before those chunks are handled.
            handler.sendEmptyMessage(0);
        }
        // Set on both paths, so a second call during an outside-PCM session is rejected too.
        mIsRecording = true;

        // 标志正在评测中
        mIsProcessing = true;
    }

    @Override
    public void stopListening() {
        // 停止评测
        if (mOutSidePcm) {
            // PCM messages still queued are encoded before message 2 clears init and empties the
            // buffer.
            if (handler != null) {
                handler.sendEmptyMessage(2);
                // Waits on the caller thread until the opus thread got past message 2, so all
                // queued opus data is in mOpusBuffer.
                final CountDownLatch encoded = new CountDownLatch(1);
                // If the post fails, as when the looper has quit, the latch is never counted down.
                // The wait is then skipped.
                if (handler.post(new Runnable() {
                    @Override
                    public void run() {
                        encoded.countDown();
                    }
                })) {
                    try {
                        encoded.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // No recorder reports completion in outside-PCM mode, so completion runs here on the
            // caller's thread, after the encoded data is in.
            onRecordCompleted();
        } else {
            if (mRecord != null) {
                // The built-in recorder reports the end through its own onRecordCompleted
                // callback.
                mRecord.stopRecord();
            }
        }
    }

    @Override
    public void cancel() {
        // 标志取消上传
        mCancel = true;
        // mCancel is set first, so onRecordCompleted takes the cancel branch. Unlike
        // stopListening, this does not wait for queued messages.
        if (mOutSidePcm) {
            init = false;
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
            onRecordCompleted();
        } else {
            if (mRecord != null) {
                mRecord.stopRecord();
            }
        }
    }

    @Override
    public void destroy() {
        // 重置Record
        if (mRecord != null) {
            // destroy resets the shared recorder, closes the shared socket and quits the Opus
            // thread.
            mRecord.reset();
        }

        // 关闭Socket
        VoiceSocketManager.INSTANCE.disconnectServer();
        // Ends the opus thread that an outside-PCM session started.
        handlerThread.quit();
    }

    @Override
    public void onPcmData(byte[] pcmData, int offset, int length) {
        // 判断是否采用外部数据
        if (mOutSidePcm) {
            // A copy of the given slice is queued. Later writes by the caller into pcmData
            // therefore cannot change bytes still waiting on the Opus thread.
            if (pcmData.length > 0) {
                byte[] buffer = new byte[length];
                System.arraycopy(pcmData, offset, buffer, 0, length);
                if (handler != null) {
                    // Before the first outside-PCM start the handler is null, so chunks are
                    // dropped.
                    handler.sendMessage(handler.obtainMessage(1, buffer));
                }
            }
        } else {
            if (mListener != null) {
                // Only recorder PCM is forwarded to the listener. Outside PCM is not echoed back.
                mListener.onBufferData(pcmData);
            }
        }
    }

    @Override
    public void onRecordBegin() {
        // 录音开始
        if (mListener != null) {
            mListener.onRecordBegin();
        }
    }

    @Override
    public void onRecordEnd() {
        // 录音结束
        if (mListener != null) {
            mListener.onRecordEnd();
        }
    }

    @Override
    public void onRecordCompleted() {
        // 录音停止了
        mIsRecording = false;

        // 关闭流对象
        try {
            mTcpTmpBuffer.close();
            // Setting the field to null stops onOpusData from staging TCP bytes. Any late chunks
            // still go into mOpusBuffer.
            mTcpTmpBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 判断是否取消上传
        if (mCancel) {
            // 已经取消上传
            mIsProcessing = false;
            VoiceSocketManager.INSTANCE.requestVoiceCancel();
            if (mListener != null) {
                mListener.onCancel();
            }
        } else {
            // This time is the start point for the TCP spend time.
            mStartScoreTime = System.currentTimeMillis();
            // 判断OPUS数据是否为空
            if (mOpusBuffer != null && mOpusBuffer.size() > 0) {
                // With the socket connected and the header sent, the server finishes scoring and
                // the result arrives in onVoiceResult. Otherwise the whole buffer is uploaded by
                // HTTP.
                if (mTcpLinkSuccess && mVoiceReady) {
                    // TCP连接成功，发送结束请求
                    mIsStartTcpScore = true;
                    // mIsStartTcpScore lets onTcpError switch to HTTP if the socket fails while
                    // waiting for the score.
                    VoiceSocketManager.INSTANCE.requestVoiceStop();
                } else {
                    // 走HTTP上传
                    requestHttpScore();
                }
            } else {
                // OPUS数据为空
                VoiceSocketManager.INSTANCE.requestVoiceCancel();
                // With no Opus data, the socket session is cancelled and the error goes through
                // the normal error path, which also logs it.
                onVoiceError(Constant.ERROR_CODE_OPUS_IS_EMPTY, "opus数据为空");
            }
        }
    }

    @Override
    public void onRecordError(RecordStatusCode errorMessage) {
        // 录音出现错误
        mIsRecording = false;
        mIsProcessing = false;
        // The open socket session is cancelled so the server drops the partial audio.
        VoiceSocketManager.INSTANCE.requestVoiceCancel();
        if (mListener != null) {
            mListener.onError(errorMessage.getStatusCode());
        }
    }

    @Override
    public void onRecordVolume(int db) {
        // 录音音量
        if (mListener != null) {
            mListener.onVolumeChanged(db);
        }
    }

    @Override
    public void onOpusData(byte[] data, int offset, int length) {
        try {
            if (mTcpTmpBuffer != null) {
                // Every chunk goes into both buffers. mOpusBuffer keeps the whole recording for a
                // possible HTTP upload, and mTcpTmpBuffer holds only bytes not yet sent.
                mTcpTmpBuffer.write(data, offset, length);
            }

            if (mOpusBuffer != null) {
                mOpusBuffer.write(data, offset, length);
            }

            // Staged bytes go out in one request once the socket is ready. For example, three
            // 40-byte chunks staged before the header are sent as 160 bytes together with the next
            // 40-byte chunk, and then the staging buffer is emptied.
            if (mTcpLinkSuccess && mVoiceReady) {
                // TCP已经连接了
                if (mTcpTmpBuffer != null) {
                    byte[] sendBuffer = mTcpTmpBuffer.toByteArray();
                    VoiceSocketManager.INSTANCE.requestVoiceBuffer(sendBuffer);
                    mTcpTmpBuffer.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TCP评测头信息已就绪，之后可以发送语音数据
     */
    @Override
    public void onVoiceHeaderSuccess() {
        // Only the flag is set here. Staged bytes are sent with the next Opus chunk.
        mVoiceReady = true;
    }

    @Override
    public void onTcpError(int errorCode, String errormsg) {
        // TCP出现错误
        mTcpLinkSuccess = false;
        // If no stop request was sent yet, the session goes on. mTcpLinkSuccess is now false, so
        // completion chooses HTTP.
        VoiceSocketManager.INSTANCE.disconnectServer();
        if (mIsStartTcpScore) {
            mIsStartTcpScore = false;
            // 走HTTP上传
            requestHttpScore();
        }

        // A spend time is only logged once recording has completed in this session.
        if (mStartScoreTime > 0) {
            // 记录TCP消耗的时间
            mTcpLogInfo.tcpSpendTime = System.currentTimeMillis() - mStartScoreTime;
        }
        mTcpLogInfo.tcpErrorResult = new LogErrorResult(errorCode, errormsg);
        mTcpLogInfo.tcpIsSuccess = false;
    }

    @Override
    public void onTcpSuccess() {
        // TCP连接成功,判断当前是否已经启动了语音评测
        mTcpLinkSuccess = true;
        // mText keeps the last session's text, so a connection that opens after a session has
        // ended also sends a start request.
        if (!Utils.isStringEmpty(mText)) {
            VoiceSocketManager.INSTANCE.requestVoiceStart(mFileInfo, mText, UUID.randomUUID() + "", "opus");
        }
    }

    @Override
    public void onVoiceResult(String result) {
        try {
            if (mStartScoreTime > 0) {
                // 记录TCP消耗的时间
                mTcpLogInfo.tcpSpendTime = System.currentTimeMillis() - mStartScoreTime;
            }
            mTcpLogInfo.tcpIsSuccess = true;
            mIsProcessing = false;
            if (mListener != null) {
                mListener.onResults(result);
            }
            // The stored Opus data is dropped once a result has arrived.
            releaseOpus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Socket failures, scoring errors and the empty-Opus case all pass through here. Each one ends
     * the session and is logged in the TCP log.
     */
    @Override
    public void onVoiceError(int errorCode, String errorMsg) {
        // 评测出现错误
        mIsRecording = false;
        mIsProcessing = false;
        if (mStartScoreTime > 0) {
            // 记录TCP消耗的时间
            mTcpLogInfo.tcpSpendTime = System.currentTimeMillis() - mStartScoreTime;
        }
        mTcpLogInfo.tcpErrorResult = new LogErrorResult(errorCode, errorMsg);
        mTcpLogInfo.tcpIsSuccess = false;
        if (mListener != null) {
            mListener.onError(errorCode);
        }
        releaseOpus();
    }

    @Override
    public void onUploadSuccess(String scoreUrl, String result) {
        // 上传成功
        mIsProcessing = false;
        // The HTTP spend time runs from the start of requestHttpScore to this callback.
        if (mStatHttpTime > 0) {
            // 记录HTTP的耗时
            mHttpLogInfo.httpSpendTime = System.currentTimeMillis() - mStatHttpTime;
        }
        mHttpLogInfo.httpIsSuccess = true;
        if (mListener != null) {
            mListener.onResults(result);
        }
        releaseOpus();
    }

    @Override
    public void onUploadError(int errorCode, String errorMsg) {
        // 上传失败了
        mIsProcessing = false;
        if (mStatHttpTime > 0) {
            // 记录HTTP的耗时
            mHttpLogInfo.httpSpendTime = System.currentTimeMillis() - mStatHttpTime;
        }
        // Only the HTTP log records upload failures. The TCP log keeps whatever it held before.
        mHttpLogInfo.httpErrorResult = new LogErrorResult(errorCode, errorMsg);
        mHttpLogInfo.httpIsSuccess = false;
        if (mListener != null) {
            mListener.onError(errorCode);
        }
        releaseOpus();
    }

    /**
     * 释放OPUS的流对象
     */
    private void releaseOpus() {
        try {
            if (mOpusBuffer != null) {
                mOpusBuffer.close();
                mOpusBuffer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求HTTP
     */
    private void requestHttpScore() {
        // The socket is closed and marked as down, so the next session connects again.
        mTcpLinkSuccess = false;
        mStatHttpTime = System.currentTimeMillis();
        VoiceSocketManager.INSTANCE.disconnectServer();
        if (mOpusBuffer != null) {
            try {
                JSONObject expands = new JSONObject();
                // If expand is not valid JSON, an empty object is used and the original text is
                // dropped. For example, {"a":1} becomes an object with both "a" and "source".
                if (!Utils.isStringEmpty(mFileInfo.getExpand())) {
                    try {
                        expands = new JSONObject(mFileInfo.getExpand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                expands.put("source", mAppKey);
                // The changed expand stays in mFileInfo for later sessions, and "source" is simply
                // overwritten each time.
                mFileInfo.setExpand(expands.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The whole recording is uploaded. The reply comes back through onUploadSuccess or
            // onUploadError.
            YQAudioRecordHttpManager.requestOpusToSelfServer(mContext, mFileInfo, mOpusBuffer.toByteArray(), mText,
                    this, mHttpLogInfo);
        }
    }

    @Override
    public TcpLogInfo getTcpLogInfo() {
        // The same log objects are reused and reset at each startListening, so they should be read
        // before the next start.
        return mTcpLogInfo;
    }

    @Override
    public HttpLogInfo getHttpLogInfo() {
        return mHttpLogInfo;
    }
}
