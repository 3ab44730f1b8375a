package com.sybelio.library.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YQRecordEngineTest {

    private IAudioRecordEngine engine;
    private final TestHost.Listener listener = new TestHost.Listener();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        YQRecordEngineFactory.init(context);
        engine = YQRecordEngineFactory.createEngine(context);
        TestHost.microphoneTone(20);
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    @Test
    public void emptyTextAnswers33002() {
        engine.setParameter("voiceAppKey", "app");
        engine.setParameter("voiceSecretKey", "secret");
        engine.startListening("", listener);
        assertEquals(33002, listener.error);
        assertFalse(engine.isEvisEvaluating());
    }

    @Test
    public void missingKeysThrowNullPointerException() {
        try {
            engine.startListening("hello", listener);
            fail("no app key");
        } catch (NullPointerException expected) {
        }
        engine.setParameter("voiceAppKey", "app");
        try {
            engine.startListening("hello", listener);
            fail("no secret key");
        } catch (NullPointerException expected) {
        }
        assertFalse(engine.isEvisEvaluating());
    }

    @Test
    public void secondListenerWhileRecordingAnswers33010() {
        engine.setParameter("voiceAppKey", "app");
        engine.setParameter("voiceSecretKey", "secret");
        engine.startListening("hello", listener);
        TestHost.waitFor(() -> listener.calls.contains("volume"), 10000);
        assertTrue(engine.isEvisEvaluating());

        TestHost.Listener second = new TestHost.Listener();
        engine.startListening("hello", second);
        assertEquals(33010, second.error);
        assertEquals("begin", listener.calls.get(0));
        assertEquals(0, listener.error);
    }
}
