/*
 * Runs a scoring session over one TCP connection as a single enum instance. connectServer picks a
 * host and port from VoiceInfoManager and connects off the main thread. Once the channel is
 * active, a signed connection header is sent automatically. The server's JSON replies are sorted
 * by their code field and posted to the main thread for the registered listener. A session sends a
 * voice header through requestVoiceStart, audio chunks through requestVoiceBuffer, then an end or
 * cancel frame, each framed by buildRequestData.
 */
package com.sybelio.library.engine.socket;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sybelio.library.engine.constant.Constant;
import com.sybelio.library.engine.log.TcpLogInfo;
import com.sybelio.library.engine.netty.INettyClientInterface;
import com.sybelio.library.engine.netty.NettyClientFactory;
import com.sybelio.library.engine.netty.NettyNoNetWorkException;
import com.sybelio.library.engine.netty.NettyTimeOutException;
import com.sybelio.library.engine.netty.OnNettyClientStateListener;
import com.sybelio.library.engine.utils.Utils;
import com.sybelio.library.engine.voicescore.VoiceScoreFileInfo;

import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the DNS callback so that a lookup started from connectServer can trigger connect when
 * it finishes.
 */
public enum VoiceSocketManager implements VoiceInfoManager.OnHttpDnsSuccessCallBack {

    INSTANCE;

    /**
     * What 查询
     */
    private final static int WHAT_TCP_SUCCESS = 0;
    private final static int WHAT_TCP_ERROR = 1;
    private final static int WHAT_VOICE_RESULT = 2;
    private final static int WHAT_VOICE_ERROR = 3;
    private final static int WHAT_REQUEST_HEADER_SUCCESS = 4;

    /**
     * 请求类型
     */
    private final static byte TYPE_REQUEST_CONN_HEADER = 0x00;
    private final static byte TYPE_REQUEST_VOICE_HEADER = 0x01;
    private final static byte TYPE_REQUEST_VOICE_BODYPART = 0x02;
    private final static byte TYPE_REQUEST_VOICE_CANCEL = 0x03;
    private final static byte TYPE_REQUEST_VOICE_END = 0x04;

    /**
     * server 回调标准
     */
    private final static int TCP_LINK_SUCCESS = 200;
    /**
     * 201 confirms the connection header and reaches the listener as onTcpSuccess. 202 confirms a
     * voice header. 200 carries a scoring reply whose Error_Code decides between result and error.
     */
    private final static int TCP_CONNECT_HEAD_SUCCESS = 201;
    private final static int TCP_REQUEST_HEAD_SUCCESS = 202;

    private final static String RESULT_PARSE_CODE = "code";
    private final static String RESULT_PARSE_ERROR_CODE = "Error_Code";
    private final static String RESULT_PARSE_MSG = "Msg";

    /**
     * Bound to the main looper, so every listener callback runs on the main thread regardless of
     * which network thread received the data.
     */
    private Handler mHandler;

    private String appKey = "";
    /**
     * Copied from the constant when the instance is built; only setAppSecretKey changes it
     * afterwards.
     */
    private String appSecretKey = Constant.VOICE_SECRETKEY;
    private String mUserId = "";

    /**
     * netty 通信相关
     */
    private final INettyClientInterface tcpClient;
    /**
     * Read on the main thread as each message is handled; with no listener set, the message is
     * dropped.
     */
    private OnVoiceSocketListener listener;
    /**
     * Optional. When set, its tcpAddress is filled each time a connection or voice header is sent.
     */
    private TcpLogInfo mTcpLogInfo = null;

    /**
     * Host and port last chosen by connect, kept to fill the log address.
     */
    private String mHost = "";
    private int mPort;


    VoiceSocketManager() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_TCP_SUCCESS :
                        if (listener != null) {
                            listener.onTcpSuccess();
                        }
                        break;
                    case WHAT_TCP_ERROR :
                        VoiceErrorMessage message = (VoiceErrorMessage) msg.obj;
                        if (listener != null && message != null) {
                            listener.onTcpError(message.errorCode, message.errorMsg);
                        }
                        break;
                    case WHAT_VOICE_RESULT :
                        String result = (String) msg.obj;
                        if (listener != null && result != null) {
                            listener.onVoiceResult(result);
                        }
                        break;
                    case WHAT_VOICE_ERROR :
                        VoiceErrorMessage voiceError = (VoiceErrorMessage) msg.obj;
                        if (listener != null && voiceError != null) {
                            listener.onVoiceError(voiceError.errorCode, voiceError.errorMsg);
                        }
                        break;
                    case WHAT_REQUEST_HEADER_SUCCESS :
                        if (listener != null) {
                            listener.onVoiceHeaderSuccess();
                        }
                        break;
                }
            }
        };
        //netty socket
        tcpClient = NettyClientFactory.createTcpClient(new OnNettyClientStateListener() {
            @Override
            public void onActive() {
                // The connection header goes out as soon as the channel is active, ahead of any
                // voice frame. A 201 reply to it is then reported as onTcpSuccess.
                requestConnectionHeader();
            }

            @Override
            public void onInActive() {
            }

            @Override
            public void onException(Throwable cause) {
                VoiceErrorMessage error;
                // Error 31000 is used only for a lost network. A timeout and any other cause both
                // map to 31001 with the same text.
                if (cause instanceof NettyNoNetWorkException) {
                    error = new VoiceErrorMessage(31000, "网络已断开，请检查网络！");
                } else if (cause instanceof NettyTimeOutException) {
                    error = new VoiceErrorMessage(31001, "网络连接超时,请检查网络！");
                } else {
                    error = new VoiceErrorMessage(31001, "网络连接超时,请检查网络！");
                }
                mHandler.sendMessage(mHandler.obtainMessage(WHAT_TCP_ERROR, error));
            }

            @Override
            public void onHeadBeat(IdleStateEvent evt) {
                Log.d("TcpClient", "======" + evt.state());
                //当客户端的写空闲触发
                if (evt.state() == IdleState.WRITER_IDLE) {
                    mHandler.sendMessage(mHandler.obtainMessage(WHAT_TCP_ERROR, new VoiceErrorMessage(31002, "")));
                    disconnectServer();
                }
            }

            @Override
            public void onResponseByte(byte[] result) {
                try {
                    String resultString = new String(result, "UTF-8");
                    Log.d("TcpClient", "result---->" + resultString);
                    JSONObject jsonObject = new JSONObject(resultString);
                    // optInt returns 0 when code is missing or not a number, which falls to the
                    // final branch and is reported as TCP error 0.
                    int statusCode = jsonObject.optInt(RESULT_PARSE_CODE);
                    if (statusCode == TCP_CONNECT_HEAD_SUCCESS) {
                        //tcp 连接成功 | 请求头成功
                        mHandler.sendMessage(mHandler.obtainMessage(WHAT_TCP_SUCCESS));
                    } else if (statusCode == TCP_LINK_SUCCESS) {
                        //语音识别结果回应
                        int code = jsonObject.optInt(RESULT_PARSE_ERROR_CODE);
                        // A 200 reply with Error_Code 0, or with none, passes the whole raw JSON
                        // text to onVoiceResult. Any other value becomes a voice error carrying
                        // the Msg text.
                        if (code == 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(WHAT_VOICE_RESULT, resultString));
                        } else {
                            String msg = jsonObject.optString(RESULT_PARSE_MSG);
                            VoiceErrorMessage errorMessage = new VoiceErrorMessage(code, msg);
                            mHandler.sendMessage(mHandler.obtainMessage(WHAT_VOICE_ERROR, errorMessage));
                        }
                    } else if (statusCode == TCP_REQUEST_HEAD_SUCCESS){
                        mHandler.sendMessage(mHandler.obtainMessage(WHAT_REQUEST_HEADER_SUCCESS));
                    } else {
                        //系统报错请求错误
                        String msg = jsonObject.optString(RESULT_PARSE_MSG);
                        VoiceErrorMessage errorMessage = new VoiceErrorMessage(statusCode, msg);
                        mHandler.sendMessage(mHandler.obtainMessage(WHAT_TCP_ERROR, errorMessage));
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON is only printed, and the listener hears
                    // nothing.
                    e.printStackTrace();
                }

            }
        });
    }

    public void connectServer() {
        // If no DNS address is known yet, it starts both lookups and lets each finished lookup
        // call back into connect, so connect runs once per lookup that completes. Otherwise it
        // connects on the thread pool.
        if (!VoiceInfoManager.isHttpDnsSuccess()) {
            VoiceInfoManager.getDns(Constant.DNS_HOST1, this);
            VoiceInfoManager.getDns(Constant.DNS_HOST2, this);
        } else {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    connect();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void callBack() {
        synchronized (tcpClient) {
            connect();
        }
    }

    /**
     * Picks a fresh host on every call, so a reconnect can land on a different server address.
     */
    private synchronized void connect() {
        mHost = VoiceInfoManager.getHost();
        mPort = VoiceInfoManager.getPort();
        tcpClient.connect(mHost, mPort);
    }


    public void disconnectServer() {
        tcpClient.disconnect();
    }


    /**
     * 请求头
     */
    private void requestConnectionHeader() {
        byte[] headers = buildConnectHeader();
        headers = buildRequestData(headers, TYPE_REQUEST_CONN_HEADER);
        tcpClient.sendRequest(headers);
        if (mTcpLogInfo != null) {
            mTcpLogInfo.tcpAddress = mHost + ":" + mPort;
        }
    }

    public void setAppKey(String key) {
        appKey = key;
    }

    public void setAppSecretKey(String key) {
        appSecretKey = key;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setTcpLogInfo(TcpLogInfo logInfo) {
        mTcpLogInfo = logInfo;
    }

    /**
     * 初次请求参数
     */
    public void requestVoiceStart(VoiceScoreFileInfo fileInfo, String text, String sessionId, String codec) {
        try {
            // The body is the JSON from Utils.buildRequestParams. Any exception while building or
            // sending is printed and not reported to the listener.
            JSONObject jsonObject = Utils.buildRequestParams(fileInfo, text, sessionId, codec);
            // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
            byte[] con = jsonObject.toString().getBytes();
            byte[] content = buildRequestData(con, TYPE_REQUEST_VOICE_HEADER);
            tcpClient.sendRequest(content);
            if (mTcpLogInfo != null) {
                mTcpLogInfo.tcpAddress = mHost + ":" + mPort;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送录音数据
     */
    public void requestVoiceBuffer(byte[] voice) {
        // Empty chunks are skipped rather than sent as zero-length body frames; a null array
        // throws here.
        if (voice.length > 0) {
            byte[] content = buildRequestData(voice, TYPE_REQUEST_VOICE_BODYPART);
            tcpClient.sendRequest(content);
        }
    }

    /**
     * 录音取消
     */
    public void requestVoiceCancel() {
        // Cancel and end frames carry no body, so each is exactly five bytes: a length of 1
        // followed by the type byte.
        byte[] content = buildRequestData("".getBytes(), TYPE_REQUEST_VOICE_CANCEL);
        tcpClient.sendRequest(content);
    }

    /**
     * 录音结束
     */
    public void requestVoiceStop() {
        byte[] content = buildRequestData("".getBytes(), TYPE_REQUEST_VOICE_END);
        tcpClient.sendRequest(content);
    }

    /**
     * 组包：4字节长度 + 1字节类型(最高位表示gzip) + 内容
     */
    private byte[] buildRequestData(byte[] body, byte header) {
        try {
            byte[] realContent;
            boolean isGzip = false;
            // Bodies of up to 65 bytes go as they are. Longer ones are gzipped and flagged by
            // setting the top bit of the type byte, so a voice chunk of type 0x02 is sent as 0x82.
            if (body.length <= 65) {
                realContent = body;
            } else {
                realContent = Utils.gzip(body);
                isGzip = true;
            }
            byte[] content = new byte[realContent.length + 1];
            if (isGzip) {
                content[0] = (byte) (0x80 | header);
            } else {
                content[0] = (byte) (0x00 | header);
            }
            System.arraycopy(realContent, 0, content, 1, realContent.length);
            // The length prefix counts the type byte plus the possibly compressed body, but not
            // itself. A 10-byte uncompressed body gives a length of 11 and 15 bytes in total, with
            // the four prefix bytes taken from Utils.intToBytesBig.
            byte[] lengthBytes = Utils.intToBytesBig(realContent.length + 1);
            byte[] totalBytes = new byte[realContent.length + 5];
            System.arraycopy(lengthBytes, 0, totalBytes, 0, 4);
            System.arraycopy(content, 0, totalBytes, 4, content.length);
            return totalBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure null is returned, and callers pass the result straight to sendRequest.
        return null;
    }

    /**
     * tcp 连接请求头
     */
    private byte[] buildConnectHeader() {
        // params holds only the signed fields: appkey, device-id and timestamp. Sign, protocol,
        // sys and user-id go into the JSON but not into the signature input.
        Map<String, Object> params = new HashMap<>();
        try {
            String deviceId = Utils.generateDeviceID();
            JSONObject jsonObject = new JSONObject();
            // Taken fresh for every connection header, so the signed input differs on each
            // connect.
            long timestamp = System.currentTimeMillis();
            params.put("appkey", appKey);
            jsonObject.put("appkey", appKey);
            params.put("device-id", deviceId);
            jsonObject.put("device-id", deviceId);
            params.put("timestamp", timestamp);
            jsonObject.put("timestamp", timestamp);
            String sign = Utils.getSign(params, appSecretKey);
            jsonObject.put("sign", sign);
            jsonObject.put("protocol", "tcp");
            jsonObject.put("sys", "android");
            jsonObject.put("user-id", mUserId);//用于日志标示
            return jsonObject.toString().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If building fails, this empty body is framed and sent as a five-byte connection header
        // frame.
        return "".getBytes();
    }

    /**
     * Replaces any earlier listener. Messages already queued go to whichever listener is set when
     * the main thread handles them.
     */
    public void setVoiceSocketListener(OnVoiceSocketListener listener) {
        this.listener = listener;
    }
}
