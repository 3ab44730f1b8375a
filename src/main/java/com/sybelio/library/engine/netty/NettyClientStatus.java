/*
 * Handler message codes that route each relayed event to its listener method.
 */
package com.sybelio.library.engine.netty;

public interface NettyClientStatus {

	public final static int ACTIVE = 1;
	public final static int INACTIVE = 2;
	public final static int RESPONSE = 3;
	public final static int EXCEPTION = 4;
	public final static int HEADBEAT = 5;
	public final static int RAWDATA = 6;
}
