package com.sybelio.library.engine.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sybelio.library.engine.TestHost;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YQRecordResourceTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final ByteArrayOutputStream opus = new ByteArrayOutputStream();

    private final IYQRecordCallBack callBack = new IYQRecordCallBack() {
        public void onRecordBegin() {
            events.add("begin");
        }

        public void onRecordEnd() {
            events.add("end");
        }

        public synchronized void onPcmData(byte[] data, int offset, int length) {
            pcm.write(data, offset, length);
        }

        public synchronized void onOpusData(byte[] data, int offset, int length) {
            opus.write(data, offset, length);
        }
    };

    private IYQRecordObserver observer(final String name) {
        return new IYQRecordObserver() {
            public void onRecordCompleted() {
                events.add(name + " completed");
            }

            public void onRecordError(RecordStatusCode error) {
                events.add(name + " error " + error.getStatusCode());
            }

            public void onRecordVolume(int volume) {
                events.add(name + " volume " + volume);
            }
        };
    }

    @After
    public void tearDown() {
        YQRecordResource.getInstance().reset();
    }

    @Test
    public void recordsPcmAndOpusWithVolumeAndOneCompletion() throws Exception {
        TestHost.microphoneTone(20);
        YQRecordResource resource = YQRecordResource.getInstance();
        resource.setIRecordCallBack(callBack);
        resource.startRecord(observer("first"));
        TestHost.waitFor(() -> events.stream().filter(e -> e.startsWith("first volume")).count() >= 3, 10000);
        resource.stopRecord();
        TestHost.waitFor(() -> events.contains("first completed"), 10000);
        // The encoder thread may still be working on the last chunk.
        TestHost.waitFor(() -> decodedFrames() * 640 == pcm.size(), 10000);

        assertEquals("begin", events.get(0));
        assertTrue(events.indexOf("end") < events.indexOf("first completed"));
        assertEquals(1, events.stream().filter(e -> e.endsWith("completed") || e.contains("error")).count());
        int volume = Integer.parseInt(events.get(1).substring("first volume ".length()));
        assertTrue("a 440 Hz tone is loud: " + volume, volume > 60);
        assertTrue(pcm.size() >= 16000);
    }

    /** Opus packets, each a 2-byte length and 20 ms of audio, decoded. */
    private synchronized int decodedFrames() {
        byte[] packets = opus.toByteArray();
        short[] out = new short[320];
        int frames = 0;
        try {
            OpusDecoder decoder = new OpusDecoder(16000, 1);
            for (int at = 0; at < packets.length; frames++) {
                int size = ((packets[at] & 0xff) << 8) | (packets[at + 1] & 0xff);
                assertEquals(320, decoder.decode(packets, at + 2, size, out, 0, 320, false));
                at += 2 + size;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return frames;
    }

    @Test
    public void secondObserverWhileRecordingGetsBusyErrorAndTheFirstItsCompletion() {
        TestHost.microphoneTone(20);
        YQRecordResource resource = YQRecordResource.getInstance();
        resource.startRecord(observer("first"));
        TestHost.waitFor(() -> !events.isEmpty(), 10000);
        assertSame(resource, YQRecordResource.getInstance(YQRecordResource.OPUS));
        resource.startRecord(observer("second"));
        assertTrue(events.contains("second error 33010"));
        resource.stopRecord();
        TestHost.waitFor(() -> events.contains("first completed"), 10000);
        assertEquals(YQRecordResource.PCM, YQRecordResource.getInstance(YQRecordResource.PCM).getType());
    }
}
