/*
 * Throwable reported when reconnects run out or a failure message names an unreachable network or
 * time-out; catch (Exception) blocks do not catch it.
 */
package com.sybelio.library.engine.netty;

public class NettyTimeOutException extends Throwable {
    public NettyTimeOutException() {
    }

    public NettyTimeOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public NettyTimeOutException(String message) {
        super(message);
    }

    public NettyTimeOutException(Throwable cause) {
        super(cause);
    }
}
