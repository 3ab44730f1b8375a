/*
 * Relays channel events to listeners through a shared singleton. Each event method first calls the
 * thread listener directly on the calling thread. Then, if a UI handler exists, it posts a message
 * whose what is a NettyClientStatus code, so the UI listener runs on the main thread.
 */
package com.sybelio.library.engine.netty;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.netty.handler.timeout.IdleStateEvent;

public class NettyClientIntermediates {

	/**
	 * Listener called synchronously; NettyTcpClient registers itself here in init, so the most
	 * recently created client receives the events.
	 */
	private OnNettyClientStateListener mListener;
	private Handler mHandler;
	
	private static NettyClientIntermediates sInstance;
	
	private NettyClientIntermediates(){
		
	} 
	
	public static NettyClientIntermediates getInstance() {
		
		if (sInstance == null) {
			sInstance = new NettyClientIntermediates();
		}
		
		return sInstance;
	}
	
	public void setOnStateListenerForThread(OnNettyClientStateListener listener) {
		mListener = listener;
	}
	
	/**
	 * Throws unless called on the main thread, since the handler built here binds to the current
	 * thread's looper. The handler is built only once; later calls keep the listener captured by
	 * the first.
	 */
	public void setOnStateListenerForUIThread(final OnNettyClientStateListener listener) throws Exception {
		
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new Exception(" must set on ui Thread");
		}
		
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Each case casts msg.obj back to the type its sender put in; ACTIVE and
					// INACTIVE carry no object.
					switch (msg.what) {
					case NettyClientStatus.ACTIVE:
						listener.onActive();
						break;
					case NettyClientStatus.INACTIVE:
						listener.onInActive();
						break;
					case NettyClientStatus.EXCEPTION:
						listener.onException((Throwable) msg.obj);
						break;
					case NettyClientStatus.HEADBEAT:
						listener.onHeadBeat((IdleStateEvent) msg.obj);
						break;
					case NettyClientStatus.RAWDATA:
						listener.onResponseByte((byte[]) msg.obj);
						break;
					}
					
				}
				
			};
		}
	}
	
	public void setClientChannelActive() {
		if (mListener != null) {
			mListener.onActive();
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(NettyClientStatus.ACTIVE);
		}
	}
	
	public void setClientChannelInActive() {
		if (mListener != null) {
			mListener.onInActive();
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(NettyClientStatus.INACTIVE);
		}
	}
	
	public void setClientException(Throwable throwable) {
		if (mListener != null) {
			mListener.onException(throwable);
		}
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(NettyClientStatus.EXCEPTION, throwable));
		}
	}
	
	public void setClientHeadBeat(IdleStateEvent evt) {
		if (mListener != null) {
			mListener.onHeadBeat(evt);
		}
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(NettyClientStatus.HEADBEAT, evt));
		}
	}
	
	public void setClientResponseBuffer(byte[] buffer) {
		if (mListener != null) {
			mListener.onResponseByte(buffer);
		}
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(NettyClientStatus.RAWDATA, buffer));
		}
	}
}
