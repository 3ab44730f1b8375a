/*
 * Builds the pipeline for each new socket channel, in this order: a writer-idle detector, a
 * length-prefix frame splitter, and a final handler. The final handler forwards the connection's
 * activity, inactivity, exceptions, idle events and frame bytes to the NettyClientIntermediates
 * singleton. Because the final handler is created per channel, no handler state is shared between
 * connections. ScoringPathsTest uses the idle detector with a one-second period and expects the
 * connection to end with error 31002.
 */
package com.sybelio.library.engine.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * The client pipeline. A reply is a 4-byte big-endian length and that many bytes of UTF-8 JSON;
 * only the JSON bytes are handed on. Every channel event goes to the shared intermediates.
 */
public class SimpleNettyClientInitializer extends ChannelInitializer<SocketChannel> {

	/**
	 * 16 * 1024 * 1024 is 16,777,216 bytes. A larger declared length raises TooLongFrameException,
	 * which arrives at exceptionCaught below.
	 */
	private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	@Override
	protected void initChannel(SocketChannel ch) {
		// The idle handler fires only for writer idleness: after getHeadBeatSeconds seconds with
		// no write; a 0 turns off the read and all-idle checks. The decoder reads a 4-byte length
		// at offset 0 with no adjustment and strips it, so 00 00 00 05 followed by five bytes
		// yields those five bytes. A partial frame waits for more data.
		ch.pipeline().addLast(new IdleStateHandler(0, NettyClientConfig.getHeadBeatSeconds(), 0),
				new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4),
				new ChannelInboundHandlerAdapter() {
					@Override
					public void channelActive(ChannelHandlerContext ctx) {
						NettyClientIntermediates.getInstance().setClientChannelActive();
					}

					@Override
					public void channelInactive(ChannelHandlerContext ctx) {
						NettyClientIntermediates.getInstance().setClientChannelInActive();
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
						NettyClientIntermediates.getInstance().setClientException(cause);
					}

					@Override
					public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
						// Idle events reach the intermediates; any other user event is dropped
						// here.
						if (evt instanceof IdleStateEvent) {
							NettyClientIntermediates.getInstance().setClientHeadBeat((IdleStateEvent) evt);
						}
					}

					@Override
					public void channelRead(ChannelHandlerContext ctx, Object msg) {
						ByteBuf buf = (ByteBuf) msg;
						try {
							// getBytes copies the readable bytes, so the array stays valid after
							// the buffer is released.
							NettyClientIntermediates.getInstance().setClientResponseBuffer(ByteBufUtil.getBytes(buf));
						} finally {
							// This handler is last in the pipeline and does not pass the buffer
							// on, so it must release the decoder's buffer or the buffer leaks.
							buf.release();
						}
					}
				});
	}
}
