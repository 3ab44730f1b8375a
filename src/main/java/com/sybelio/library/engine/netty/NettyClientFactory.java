/*
 * Creates the TCP client, passing it the listener for its state events.
 */
package com.sybelio.library.engine.netty;

public class NettyClientFactory {

	public static INettyClientInterface createTcpClient(OnNettyClientStateListener listener) {
		return new NettyTcpClient(listener);
	}
}
