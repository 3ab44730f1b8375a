package com.sybelio.library.engine.log;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogInfoTest {

    @Test
    public void httpLogWritesAddressPartsOnlyWithAnAddress() throws Exception {
        HttpLogInfo log = new HttpLogInfo();
        log.httpIsSuccess = true;
        assertEquals("{}", log.buildJSON().toString());

        log.httpRequestParam = new JSONObject("{\"text\":\"hi\"}");
        log.httpAddress = "127.0.0.1:36666";
        log.httpSpendTime = 42;
        log.httpErrorResult = new LogErrorResult(33007, "bad_401");
        assertEquals("{\"HttpRequestParam\":{\"text\":\"hi\"},\"HttpAddress\":\"127.0.0.1:36666\",\"HttpIsSuccess\":true,"
                + "\"HttpSpendTime\":42,\"HttpErrorResult\":{\"errorCode\":33007,\"errorMsg\":\"bad_401\"}}",
                log.buildJSON().toString());

        log.reset();
        assertEquals("{}", log.buildJSON().toString());
    }

    @Test
    public void tcpLogWritesAddressPartsOnlyWithAnAddress() throws Exception {
        TcpLogInfo log = new TcpLogInfo();
        log.tcpErrorResult = new LogErrorResult(31001, "timeout");
        assertEquals("{\"TcpErrorResult\":{\"errorCode\":31001,\"errorMsg\":\"timeout\"}}", log.buildJSON().toString());

        log.tcpAddress = "127.0.0.1:8115";
        log.tcpSpendTime = 7;
        JSONObject json = log.buildJSON();
        assertEquals("127.0.0.1:8115", json.getString("TcpAddress"));
        assertEquals(false, json.getBoolean("TcpIsSuccess"));
        assertEquals(7, json.getLong("TcpSpendTime"));

        log.reset();
        assertEquals("{}", log.buildJSON().toString());
    }
}
