/*
 * Receives the outcome of an HTTP upload: a score URL with its result, or an error code with a
 * message.
 */
package com.sybelio.library.engine;

/**
 * HTTP上传评测的结果回调
 */
public interface OnUploadResultListener {

    void onUploadSuccess(String scoreUrl, String result);

    void onUploadError(int errorCode, String errorMsg);
}
