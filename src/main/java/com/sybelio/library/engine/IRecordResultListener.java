/*
 * Receives the app-side callbacks of a recording: begin, buffers and volume, end, then a result,
 * an error code or a cancel. The tests expect begin first and end before the result.
 */
package com.sybelio.library.engine;

/**
 * 应用的录音评测回调
 */
public interface IRecordResultListener {

    void onRecordBegin();

    void onRecordEnd();

    void onBufferData(byte[] buffer);

    void onVolumeChanged(int volume);

    void onResults(String result);

    void onError(int errorCode);

    void onCancel();
}
