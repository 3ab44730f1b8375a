/*
 * Callbacks for connection up, connection down, failure, idle heartbeat and received raw bytes.
 */
package com.sybelio.library.engine.netty;

import io.netty.handler.timeout.IdleStateEvent;

public interface OnNettyClientStateListener {

	void onActive();

	void onInActive();

	void onException(Throwable throwable);

	void onHeadBeat(IdleStateEvent evt);

	void onResponseByte(byte[] buffers);
}
