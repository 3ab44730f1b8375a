package com.Vellavio.voicetool;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the native Opus encoder library that the SDK calls on a device; Concentus, a
 * pure-Java Opus, does the encoding. There is one encoder: 16000 Hz mono after opus_init, 2
 * channels after opus_set_chan(2), 44100 Hz input after opus_set_freq(44100), which is stretched
 * to 48000 Hz before encoding. Each whole 20 ms frame of 16-bit little-endian PCM becomes one
 * packet, written as a 2-byte big-endian length and the packet; a partial frame waits for the next
 * call.
 */
public class AudioTool {
	private static final int DEFAULT_FREQ = 16000;
	private static final int FRAMES_PER_SECOND = 50;
	private static final int MAX_PACKET = 1275;

	private static int sChannels = 1;
	private static int sFreq = DEFAULT_FREQ;
	private static OpusEncoder sEncoder;
	private static final ByteArrayOutputStream sPending = new ByteArrayOutputStream();

	public static synchronized int opus_init(int arg) {
		sChannels = 1;
		sFreq = DEFAULT_FREQ;
		opus_exit(arg);
		return 0;
	}

	public static synchronized int opus_set_chan(int channels) {
		sChannels = channels;
		sEncoder = null;
		return 0;
	}

	public static synchronized int opus_set_freq(int freq) {
		sFreq = freq;
		sEncoder = null;
		return 0;
	}

	public static synchronized byte[] encode_pcm(byte[] pcm, int length) {
		int encoderFreq = sFreq == 44100 ? 48000 : sFreq;
		int frameBytes = sFreq / FRAMES_PER_SECOND * sChannels * 2;
		int frameSamples = encoderFreq / FRAMES_PER_SECOND;
		try {
			if (sEncoder == null) {
				sEncoder = new OpusEncoder(encoderFreq, sChannels, OpusApplication.OPUS_APPLICATION_VOIP);
			}
			sPending.write(pcm, 0, length);
			byte[] input = sPending.toByteArray();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] packet = new byte[MAX_PACKET];
			int offset = 0;
			for (; offset + frameBytes <= input.length; offset += frameBytes) {
				short[] frame = toSamples(input, offset, frameBytes / 2 / sChannels, frameSamples);
				int size = sEncoder.encode(frame, 0, frameSamples, packet, 0, packet.length);
				out.write(size >> 8);
				out.write(size);
				out.write(packet, 0, size);
			}
			sPending.reset();
			sPending.write(input, offset, input.length - offset);
			return out.toByteArray();
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized int opus_exit(int arg) {
		sEncoder = null;
		sPending.reset();
		return 0;
	}

	/**
	 * One frame's interleaved samples, stretched linearly from inSamples to outSamples per channel
	 * (unchanged when the two are equal).
	 */
	private static short[] toSamples(byte[] pcm, int offset, int inSamples, int outSamples) {
		short[] out = new short[outSamples * sChannels];
		for (int i = 0; i < outSamples; i++) {
			double position = (double) i * inSamples / outSamples;
			int index = (int) position;
			int next = Math.min(index + 1, inSamples - 1);
			for (int c = 0; c < sChannels; c++) {
				int a = sample(pcm, offset, index * sChannels + c);
				int b = sample(pcm, offset, next * sChannels + c);
				out[i * sChannels + c] = (short) Math.round(a + (b - a) * (position - index));
			}
		}
		return out;
	}

	private static int sample(byte[] pcm, int offset, int index) {
		int at = offset + index * 2;
		return (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
	}
}
