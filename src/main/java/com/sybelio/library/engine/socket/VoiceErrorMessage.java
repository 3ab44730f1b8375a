/*
 * Holds an error code and its message as public mutable fields, the same pair that the socket
 * listener's error callbacks take.
 */
package com.sybelio.library.engine.socket;

public class VoiceErrorMessage {

    public int errorCode;
    public String errorMsg;

    public VoiceErrorMessage(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
