/*
 * Runs one real scoring session from a PCM file. The shadow microphone feeds the file, and system
 * properties configure the engine. The test waits until the file runs out or the listener
 * finishes, then stops, waits for the answer and destroys the engine. Finally it prints the
 * listener's calls and both transport logs.
 */
package com.sybelio.library.engine;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The README's example, outside the default test run: an app scores a 16 kHz mono 16-bit PCM
 * file, which the microphone (Robolectric's) plays at a real microphone's pace.
 * <pre>
 * mvn -B test -Dtest=ScoringExample -Dexample.pcm=FILE -Dexample.text=TEXT -DvoiceAppKey=KEY -DvoiceSecretKey=SECRET
 * </pre>
 * Any other -DvoiceXxx=value is passed to setParameter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringExample {

    /**
     * The microphone thread writes this and the test thread reads it, so it is volatile.
     */
    private volatile boolean usedUp;

    @Test
    public void scorePcmFile() throws IOException {
        final InputStream pcm = new FileInputStream(System.getProperty("example.pcm"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // At 16 kHz mono 16-bit, 32,000 bytes are one second, so a 3,200-byte read sleeps
                // 100 ms.
                TestHost.sleep(size * 1000L / 32000);
                int read = 0;
                try {
                    // The loop fills the whole request unless the file ends; a read of 0 or -1
                    // stops it.
                    for (int n; read < size && (n = pcm.read(buffer, offset + read, size - read)) > 0;) {
                        read += n;
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // A short read means the file is exhausted, which ends the first wait below.
                usedUp = read < size;
                // The rest of the chunk is padded with silence, so a partial read still reports
                // the full size and only an empty read returns 0.
                Arrays.fill(buffer, offset + read, offset + size, (byte) 0);
                return read == 0 ? 0 : size;
            }
        });

        Context context = RuntimeEnvironment.getApplication();
        YQRecordEngineFactory.init(context);
        IAudioRecordEngine engine = YQRecordEngineFactory.createEngine(context);
        for (String key : System.getProperties().stringPropertyNames()) {
            // The dot check keeps keys such as voice.httpTestHost, which VoiceScoreManager reads,
            // away from setParameter.
            if (key.startsWith("voice") && !key.contains(".")) {
                engine.setParameter(key, System.getProperty(key));
            }
        }
        TestHost.Listener listener = new TestHost.Listener() {
            @Override
            public void onResults(String result) {
                super.onResults(result);
                System.out.println("onResults " + result);
            }
        };
        engine.startListening(System.getProperty("example.text"), listener);
        // The whole file gets up to ten minutes, and the answer after stopping gets up to one
        // minute.
        TestHost.waitFor(() -> usedUp || listener.done(), 600000);
        engine.stopListening();
        TestHost.waitFor(listener::done, 60000);
        engine.destroy();

        System.out.println("listener calls: " + String.join(", ", listener.calls));
        System.out.println("TCP log: " + engine.getTcpLogInfo().buildJSON());
        System.out.println("HTTP log: " + engine.getHttpLogInfo().buildJSON());
    }
}
