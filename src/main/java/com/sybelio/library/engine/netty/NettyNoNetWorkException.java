/*
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it; the
 * constructors only pass message and cause through.
 */
package com.sybelio.library.engine.netty;

public class NettyNoNetWorkException extends Throwable {
    public NettyNoNetWorkException() {
    }

    public NettyNoNetWorkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NettyNoNetWorkException(String message) {
        super(message);
    }

    public NettyNoNetWorkException(Throwable cause) {
        super(cause);
    }
}
