/*
 * Client operations: connect, disconnect, send raw bytes, read retry count.
 */
package com.sybelio.library.engine.netty;

public interface INettyClientInterface {

	void connect(String ip, int port);

	void disconnect();

	void sendRequest(byte[] buffers);

	int getTryCount();
}
