/*
 * Acts as the host app in tests. A microphone source plays a tone through Robolectric's
 * ShadowAudioRecord, and waitFor polls a condition. waitFor also idles the main looper on each
 * poll, so main-thread work such as AsyncTask's onPostExecute and the listener callbacks runs
 * while a test waits. Listener records each callback by name and keeps the latest result and error
 * code. Its fields are read by waitFor conditions on the test thread.
 */
package com.sybelio.library.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part in tests: a microphone that hears a 440 Hz tone, the main looper, and an app
 * listener that writes down each call.
 */
public final class TestHost {

    /** The microphone gives a tone, pausing pauseMillis before each read. */
    public static void microphoneTone(final long pauseMillis) {
        // Each read returns the full size requested, so this microphone never runs dry.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                sleep(pauseMillis);
                // tone restarts at phase 0 on each call, so consecutive chunks repeat the same
                // stretch of wave rather than continue it.
                System.arraycopy(tone(size), 0, buffer, offset, size);
                return size;
            }
        });
    }

    /** A 440 Hz tone, 16 kHz mono 16-bit little-endian. */
    public static byte[] tone(int size) {
        byte[] pcm = new byte[size];
        // The i + 1 < size check leaves a trailing odd byte at 0.
        for (int i = 0; i + 1 < size; i += 2) {
            // The sample index is i / 2 (computed in double), and the amplitude is 8000, which
            // Utils.getVolume reports as about 75.
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 2 / 16000));
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /** Runs the main looper until the condition holds, failing after timeoutMillis. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails the
            // test with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so this can be called from lambdas and anonymous
            // sources.
            throw new IllegalStateException(e);
        }
    }

    public static class Listener implements IRecordResultListener {
        /**
         * A copy-on-write list lets waitFor conditions stream over the calls while callbacks add
         * to them.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile String result;
        public volatile int error;

        public boolean done() {
            // Done means a result, a nonzero error code or a cancel; a destroy alone leaves this
            // false.
            return result != null || error != 0 || calls.contains("cancel");
        }

        @Override
        public void onRecordBegin() {
            calls.add("begin");
        }

        @Override
        public void onRecordEnd() {
            calls.add("end");
        }

        @Override
        public void onBufferData(byte[] buffer) {
            calls.add("buffer");
        }

        @Override
        public void onVolumeChanged(int volume) {
            calls.add("volume");
        }

        @Override
        public void onResults(String result) {
            calls.add("result");
            this.result = result;
        }

        @Override
        public void onError(int errorCode) {
            calls.add("error " + errorCode);
            error = errorCode;
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    }

    private TestHost() {
    }
}
