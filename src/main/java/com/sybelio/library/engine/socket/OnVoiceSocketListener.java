/*
 * Receives a TCP scoring session's callbacks: connection success or error, header success, then a
 * result or a voice error. Each error comes with a code and a message.
 */
package com.sybelio.library.engine.socket;

/**
 * TCP评测回调，在主线程调用
 */
public interface OnVoiceSocketListener {

    void onTcpSuccess();

    void onTcpError(int errorCode, String errorMsg);

    void onVoiceHeaderSuccess();

    void onVoiceResult(String result);

    void onVoiceError(int errorCode, String errorMsg);
}
