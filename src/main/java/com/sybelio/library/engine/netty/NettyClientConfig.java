/*
 * Process-wide static settings read by the TCP client; its disconnect calls reset to restore the
 * defaults.
 */
package com.sybelio.library.engine.netty;

public class NettyClientConfig {
	private final static int DEFAULT_HEAD_BEAT_SECONDS = 300;
	/**
	 * Seconds that tryConnect waits before each reconnect attempt; the default 2 gives a 2000 ms
	 * delay.
	 */
	private final static int DEFAULT_TIMEOUT_TRY_CONNECT_FIRST_TIME = 2;
	/**
	 * Retries allowed after a drop; with the default 0, the first inactive event goes straight to
	 * the time-out exception without any reconnect.
	 */
	private static final int DEFAULT_TRY_CONNECT_MAX_COUNT = 0;
	
	private static int sHeadBeatSeconds = DEFAULT_HEAD_BEAT_SECONDS;
	private static int sTimeOutTryConnectFirst = DEFAULT_TIMEOUT_TRY_CONNECT_FIRST_TIME;
	private static int sTryConnectMaxCount = DEFAULT_TRY_CONNECT_MAX_COUNT;

	public static int getHeadBeatSeconds() {
		return sHeadBeatSeconds;
	}

	public static void setHeadBeatSeconds(int headBeatSeconds) {
		NettyClientConfig.sHeadBeatSeconds = headBeatSeconds;
	}
	
	public static void reset(){
		sHeadBeatSeconds = DEFAULT_HEAD_BEAT_SECONDS;
		sTimeOutTryConnectFirst = DEFAULT_TIMEOUT_TRY_CONNECT_FIRST_TIME;
		sTryConnectMaxCount = DEFAULT_TRY_CONNECT_MAX_COUNT;
	}

	public static int getTimeOutTryConnectFirst() {
		return sTimeOutTryConnectFirst;
	}

	public static void setTimeOutTryConnectFirst(int timeOutTryConnectFirst) {
		NettyClientConfig.sTimeOutTryConnectFirst = timeOutTryConnectFirst;
	}
	
	public static void setTryConnectMaxCount(int count) {
		sTryConnectMaxCount = count;
	}
	
	public static int getTryConnectMaxCount() {
		return sTryConnectMaxCount;
	}
	
}
