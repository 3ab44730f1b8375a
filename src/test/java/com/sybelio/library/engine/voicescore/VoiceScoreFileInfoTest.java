package com.sybelio.library.engine.voicescore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceScoreFileInfoTest {

    @Test
    public void coefficientOutside06To19FallsBackTo10() {
        VoiceScoreFileInfo info = new VoiceScoreFileInfo();
        String[][] cases = {{"0.6", "0.6"}, {"1.9", "1.9"}, {"0.59", "1.0"}, {"2.0", "1.0"}, {"", "1.0"}};
        for (String[] c : cases) {
            info.setVoiceCoefficient(c[0]);
            assertEquals(c[0], c[1], info.getVoiceCoefficient());
        }
    }

    @Test
    public void uploadAndTcpFormsNameTheSameValuesDifferently() throws Exception {
        VoiceScoreFileInfo info = new VoiceScoreFileInfo();
        info.setSize(12);
        info.setText("hello");
        info.setModel("");
        info.setExpand("{\"a\":1}");
        JSONObject upload = info.build();
        assertEquals("AUDIO", upload.getString("type"));
        assertEquals(12, upload.getLong("size"));
        assertEquals("1.0f", upload.getString("back_voice_coefficent"));
        assertEquals("E", upload.getString("back_voice_model"));
        assertEquals("english", upload.getString("back_voice_type"));
        assertEquals("yiqi", upload.getString("back_voice_engine"));
        assertEquals(1, upload.getJSONObject("expand").getInt("a"));
        assertFalse(upload.has("back_category_type"));

        info.setCategory_type("word");
        info.setExpand("not json");
        upload = info.build();
        assertEquals("word", upload.getString("back_category_type"));
        assertFalse(upload.has("expand"));

        JSONObject tcp = new JSONObject(info.buildTcpParams());
        assertEquals("1.0f", tcp.getString("score-coefficient"));
        assertEquals("E", tcp.getString("mode"));
        assertEquals("hello", tcp.getString("text"));
        assertEquals("english", tcp.getString("voice_type"));
        assertEquals("yiqi", tcp.getString("voice_engine"));
        assertEquals("word", tcp.getString("category_type"));
    }
}
