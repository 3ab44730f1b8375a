/*
 * Manages one TCP connection over Netty and reconnects after drops. connect blocks under a lock
 * while it opens a new event loop group and channel. Channel events arrive through the
 * intermediates singleton into the on-methods here, which forward them to the caller's listener.
 * An inactive event schedules a delayed connect on a Timer until the configured retry count is
 * reached, then reports a time-out exception. disconnect marks the stop as user-made, so later
 * events and pending retries do nothing.
 */
package com.sybelio.library.engine.netty;

import android.util.Log;

import com.sybelio.library.engine.utils.Utils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class NettyTcpClient implements INettyClientInterface,
		OnNettyClientStateListener {

	private final static int MILLIS_PER_SECOND = 1000;

	private static final String NETUNREACH = "UNREACH";
	private static final String TIME_OUT = "ETIMEDOUT";

	/**
	 * Set by disconnect and cleared by connect; blocks sends, retries and inactive handling once
	 * the user has stopped the client.
	 */
	private boolean isDisconnectedByUser = false;

	private OnNettyClientStateListener mListener;

	public Channel mChannel;

	private NioEventLoopGroup mLoopGroup;

	private String mHost;

	private int mPort;

	private Timer timer = null;

	/**
	 * Reconnect attempts since the last active event; raised by tryConnect, cleared by onActive,
	 * disconnect and exhaustion.
	 */
	private int mTryCount = 0;

	private Object mLock = new Object();

	public NettyTcpClient() {
		init();
	}

	public NettyTcpClient(OnNettyClientStateListener listener) {
		mListener = listener;
		init();
	}

	/**
	 * Registers this client as the singleton's thread listener, replacing any client registered
	 * before.
	 */
	private void init() {
		try {
			NettyClientIntermediates.getInstance()
					.setOnStateListenerForThread(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connect(String host, int port) {
		isDisconnectedByUser = false;
		synchronized (mLock) {
			// An already active channel makes connect a no-op, so repeated calls do not open a
			// second connection.
			if (mChannel != null && mChannel.isActive()) {
				return;
			}
			if (timer == null) {
				timer = new Timer();
			}
			mHost = host;
			mPort = port;

			// A reconnect replaces the dropped connection's group, whose threads are shut down.
			if (mLoopGroup != null) {
				mLoopGroup.shutdownGracefully();
			}
			mLoopGroup = new NioEventLoopGroup();
			try {
				Bootstrap bootstrap = new Bootstrap().group(mLoopGroup)
						.channel(NioSocketChannel.class)
						.handler(new SimpleNettyClientInitializer());
				bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
				Log.d("TcpClient", "host===" + host + "====" + port);
				// Blocks the calling thread until the connection succeeds or the 3 s timeout
				// fails. The channel is kept before it connects, as the active event may send on it
				// before sync() returns.
				mChannel = bootstrap.register().sync().channel();
				mChannel.connect(new InetSocketAddress(host, port)).sync();
			} catch (Exception e) {
				// A failed retry brings no inactive event, so it counts as one: the next retry or
				// the time-out follows.
				if (mTryCount > 0) {
					onInActive();
				} else {
					onException(e);
				}
				mLoopGroup.shutdownGracefully();
			}
		}

	}

	@Override
	public void disconnect() {
		isDisconnectedByUser = true;
		if (mLoopGroup != null)
			mLoopGroup.shutdownGracefully();
		// Disconnect also restores the static config defaults, so custom retry settings must be
		// set again before the next connect.
		NettyClientConfig.reset();
		mTryCount = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	@Override
	public void sendRequest(byte[] buffers) {
		// Writes are dropped silently when there is no active channel or the user has
		// disconnected.
		if (mChannel != null && mChannel.isActive() && !isDisconnectedByUser) {
			try {
				ByteBuf byteBuf = ByteBufAllocator.DEFAULT
						.buffer(buffers.length);

				byteBuf.writeBytes(buffers);
				mChannel.writeAndFlush(byteBuf);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onException(Throwable throwable) {
		if (mListener != null) {
			mListener.onException(handleException(throwable));
		}
	}

	@Override
	public void onInActive() {
		if (isDisconnectedByUser) {
			return;
		}
		// With a max of 3, drops one, two and three each schedule a retry, raising the count to 3;
		// the next failed retry finds 3 < 3 false and reports a time-out.
		if (mTryCount < NettyClientConfig.getTryConnectMaxCount()) {
			tryConnect();
			if (mListener != null) {
				mListener.onInActive();
			}
		} else {
			mTryCount = 0;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			NettyTimeOutException exception = new NettyTimeOutException(
					TIME_OUT);
			onException(exception);
		}

	}

	@Override
	public void onActive() {
		mTryCount = 0;
		if (mListener != null) {
			mListener.onActive();
		}
	}

	@Override
	public void onHeadBeat(IdleStateEvent evt) {
		if (mListener != null) {
			mListener.onHeadBeat(evt);
		}

	}

	@Override
	public void onResponseByte(byte[] buffers) {
		try {
			if (mListener != null)
				mListener.onResponseByte(buffers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the attempt, then connects on the Timer thread after the configured delay; nothing is
	 * scheduled if disconnect has cleared the timer.
	 */
	private void tryConnect() {
		mTryCount++;
		if (timer != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isDisconnectedByUser) {
						return;
					}
					connect(mHost, mPort);
				}

			}, NettyClientConfig.getTimeOutTryConnectFirst()
					* MILLIS_PER_SECOND);
		}
	}

	@Override
	public int getTryCount() {
		return mTryCount;
	}

	/**
	 * Wraps failures whose message contains UNREACH or ETIMEDOUT, in any letter case, in
	 * NettyTimeOutException; other failures pass through unchanged.
	 */
	private Throwable handleException(Throwable throwable) {
		String detail = throwable.getMessage();
		if (!Utils.isStringEmpty(detail)
				&& (detail.toUpperCase().contains(NETUNREACH) || detail
						.toUpperCase().contains(TIME_OUT))) {
			return new NettyTimeOutException(throwable);
		}
		return throwable;
	}
}
