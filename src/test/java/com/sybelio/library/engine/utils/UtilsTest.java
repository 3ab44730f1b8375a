package com.sybelio.library.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybelio.library.engine.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void volumeIsLowestForSilenceAndRisesWithLoudness() {
        byte[] loud = TestHost.tone(640);
        byte[] quiet = new byte[640];
        for (int i = 0; i < quiet.length; i += 2) {
            quiet[i] = 100;
        }
        int silence = Utils.getVolume(new byte[640], 640);
        assertEquals(0, silence);
        assertTrue(silence < Utils.getVolume(quiet, 640));
        assertTrue(Utils.getVolume(quiet, 640) < Utils.getVolume(loud, 640));
    }

    @Test
    public void stringEqualityIsNullSafe() {
        assertTrue(Utils.isStringEquals(null, null));
        assertFalse(Utils.isStringEquals(null, "a"));
        assertFalse(Utils.isStringEquals("a", null));
        assertTrue(Utils.isStringEquals("a", "a"));
        assertTrue(Utils.isStringEmpty(null));
        assertTrue(Utils.isStringEmpty(""));
    }
}
