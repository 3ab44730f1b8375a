/*
 * Drives each scoring path end to end under Robolectric against an in-process ScoringService. Each
 * test gets an engine keyed app/secret and a microphone that pauses 20 ms before each tone read.
 * Tests assert on the listener's calls and result, and on the engine's TCP and HTTP logs. tearDown
 * destroys the engine, waits until the service has no open connections, and resets isSelfPart and
 * the host.* properties. The heartbeat period set in the idle test is not reset there.
 */
package com.sybelio.library.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sybelio.library.engine.netty.NettyClientConfig;
import com.sybelio.library.engine.record.IYQRecordCallBack;
import com.sybelio.library.engine.socket.VoiceInfoManager;
import com.sybelio.library.engine.voicescore.VoiceScoreManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import meltetor.YQThrePartEngineFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scoringservice.ScoringService;

/**
 * Every scoring path, with the stand-in scoring service in-process at the addresses the build
 * sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringPathsTest {

    /**
     * The service is started once per class; uploadFailuresReachTheApp replaces it by calling
     * startStandIn again, and stopStandIn stops whichever instance is current.
     */
    private static ScoringService standIn;
    private Context context;
    private IAudioRecordEngine engine;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // The first argument matches the voiceSecretKey set in setUp. 36666 is the HTTP port in
        // voiceURI and the DNS URL, 8115 the TCP port in the log, and 3003 the port getPort
        // reports under host.testEnv.
        standIn = new ScoringService("secret", 36666, 8115, 3003);
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        YQRecordEngineFactory.init(context);
        engine = YQRecordEngineFactory.createEngine(context);
        engine.setParameter("voiceAppKey", "app");
        engine.setParameter("voiceSecretKey", "secret");
        TestHost.microphoneTone(20);
        // frames records what the service got over TCP. Clearing it keeps one test's frames from
        // satisfying another test's wait.
        standIn.frames.clear();
    }

    @After
    public void tearDown() {
        engine.destroy();
        // The next test's connect is skipped while this channel is still open.
        TestHost.waitFor(() -> standIn.openConnections() == 0, 10000);
        // VoiceScoreManager reads this static flag for its host and path, so leaving it set would
        // change later tests.
        VoiceInfoManager.isSelfPart = false;
        System.clearProperty("host.appKey");
        System.clearProperty("host.serverType");
        System.clearProperty("host.testEnv");
    }

    /** Records until two chunks were heard and stops; returns the listener once it has an answer. */
    private TestHost.Listener score(IAudioRecordEngine engine, String text) {
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening(text, listener);
        // Each chunk handed to the listener adds one buffer entry.
        TestHost.waitFor(() -> listener.calls.stream().filter("buffer"::equals).count() >= 2, 10000);
        engine.stopListening();
        TestHost.waitFor(listener::done, 10000);
        return listener;
    }

    @Test
    public void microphoneScoresOverTcp() throws Exception {
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("hello world", listener);
        // Stopping only after the service has recorded frame 2 makes sure the TCP session is under
        // way.
        TestHost.waitFor(() -> standIn.frames.contains(2), 10000);
        engine.stopListening();
        TestHost.waitFor(listener::done, 10000);

        assertEquals("begin", listener.calls.get(0));
        assertTrue(listener.calls.contains("volume"));
        // end must come before result: the recording closes before the score arrives.
        assertTrue(listener.calls.indexOf("end") < listener.calls.indexOf("result"));
        JSONObject result = new JSONObject(listener.result);
        // The TCP answer reports code 200, the same text, and more than zero Opus packets.
        // voiceURI appears only in the HTTP results below.
        assertEquals(200, result.getInt("code"));
        assertEquals("hello world", result.getString("text"));
        assertTrue(result.getInt("opusPackets") > 0);
        assertFalse(result.has("voiceURI"));
        JSONObject log = engine.getTcpLogInfo().buildJSON();
        assertEquals("127.0.0.1:8115", log.getString("TcpAddress"));
        assertTrue(log.getBoolean("TcpIsSuccess"));
        // Once the result is in, the engine is no longer evaluating.
        assertFalse(engine.isEvisEvaluating());
    }

    @Test
    public void onlyHttpUploadsTheOpus() throws Exception {
        engine.setParameter("voiceOnlyHttp", "true");
        JSONObject result = new JSONObject(score(engine, "hello").result);
        // The HTTP answer uses Error_Code 0 where the TCP answer uses code 200.
        assertEquals(0, result.getInt("Error_Code"));
        assertEquals("hello", result.getString("text"));
        // The audio is stored at the service's HTTP port, and frames stays empty because nothing
        // went over TCP.
        assertTrue(result.getString("voiceURI").startsWith("http://127.0.0.1:36666/files/"));
        assertTrue(standIn.frames.isEmpty());
        JSONObject log = engine.getHttpLogInfo().buildJSON();
        // The logged address is VoiceScoreManager.requestHttpUrl, the value resolved once when
        // that class loaded.
        assertEquals(VoiceScoreManager.requestHttpUrl, log.getString("HttpAddress"));
        assertTrue(log.getBoolean("HttpIsSuccess"));
        // The logged request size equals the audioBytes the service measured, and expand.source
        // carries the app key.
        assertEquals(result.getInt("audioBytes"), log.getJSONObject("HttpRequestParam").getInt("size"));
        assertEquals("app", log.getJSONObject("HttpRequestParam").getJSONObject("expand").getString("source"));
    }

    @Test
    public void refusedTcpSendsTheRecordingOverHttp() throws Exception {
        // With a wrong secret the service refuses TCP with 401, which the TCP log records.
        engine.setParameter("voiceSecretKey", "wrong");
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("hello", listener);
        TestHost.waitFor(() -> engine.getTcpLogInfo().tcpErrorResult != null, 10000);
        assertEquals(401, engine.getTcpLogInfo().tcpErrorResult.code);
        // Recording goes on after the refusal, and the audio is then scored over HTTP.
        TestHost.waitFor(() -> listener.calls.stream().filter("buffer"::equals).count() >= 2, 10000);
        engine.stopListening();
        TestHost.waitFor(listener::done, 10000);

        JSONObject result = new JSONObject(listener.result);
        assertTrue(result.has("voiceURI"));
        // 25 is the packet count that half a second of PCM gives in outsidePcmIsEncodedAndScored.
        assertTrue(result.getInt("opusPackets") >= 25);
        assertTrue(engine.getHttpLogInfo().httpIsSuccess);
    }

    @Test
    public void outsidePcmIsEncodedAndScored() throws Exception {
        // voiceOutPcm makes the host feed PCM through onPcmData, so no begin call is expected.
        engine.setParameter("voiceOutPcm", "true");
        engine.setParameter("voiceOnlyHttp", "true");
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("outside", listener);
        ((IYQRecordCallBack) engine).onPcmData(TestHost.tone(16000), 0, 16000);
        // mOpusBuffer is read directly to make sure encoding produced output before stopping.
        TestHost.waitFor(() -> ((YQRecordEngine) engine).mOpusBuffer.size() > 0, 10000);
        engine.stopListening();
        TestHost.waitFor(listener::done, 10000);

        JSONObject result = new JSONObject(listener.result);
        assertEquals("outside", result.getString("text"));
        // 25 packets from 16,000 bytes is an average of 640 bytes per packet.
        assertEquals(25, result.getInt("opusPackets"));
        assertFalse(listener.calls.contains("begin"));
    }

    @Test
    public void cancelTellsTheAppAndTheServer() {
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("hello", listener);
        TestHost.waitFor(() -> standIn.frames.contains(2), 10000);
        engine.cancel();
        // Cancel must reach both sides: the listener's onCancel and frame 3 at the service.
        TestHost.waitFor(() -> listener.calls.contains("cancel") && standIn.frames.contains(3), 10000);
        // No error code comes with a cancel.
        assertEquals(0, listener.error);
        assertFalse(engine.isEvisEvaluating());
    }

    @Test
    public void uploadFailuresReachTheApp() throws Exception {
        engine.setParameter("voiceOnlyHttp", "true");
        // voiceType french makes the service fail the upload with 32002, which also lands in the
        // HTTP log. english is restored for the later steps.
        engine.setParameter("voiceType", "french");
        assertEquals(32002, score(engine, "bonjour").error);
        assertEquals(32002, engine.getHttpLogInfo().httpErrorResult.code);
        engine.setParameter("voiceType", "english");

        // Stopping the service frees port 36666 for a plain server that answers 200 with an HTML
        // page; the app receives 33012 for it.
        standIn.stop();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 36666), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>sign in to the network</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            assertEquals(33012, score(engine, "hello").error);
        } finally {
            // The port must be free before startStandIn binds 36666 again below.
            portal.stop(0);
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils.isNetworkAvailable returns false and the app
        // receives 33008.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            assertEquals(33008, score(engine, "hello").error);
        } finally {
            // The service is restarted for the remaining tests even if the assertion fails.
            startStandIn();
        }
    }

    @Test
    public void selfAppUploadIsSignedAndFollowsTheHostConfig() throws Exception {
        // isSelfPart moves VoiceScoreManager to the self-hosted path and host; tearDown resets it.
        VoiceInfoManager.isSelfPart = true;
        System.setProperty("host.appKey", "host-app");
        engine.setParameter("voiceOnlyHttp", "true");

        TestHost.Listener listener = score(engine, "hello");
        // Without a stored session, the service answers "not logged in" with 401, which reaches
        // the app as 33007.
        assertEquals(33007, listener.error);
        assertEquals("not logged in_401", engine.getHttpLogInfo().httpErrorResult.message);

        // A session key under login_session_key lets the same request succeed.
        context.getSharedPreferences("shared_preferences_set", Context.MODE_PRIVATE).edit()
                .putString("login_session_key", "session-1").commit();
        assertEquals("hello", new JSONObject(score(engine, "hello").result).getString("text"));

        assertEquals("http://127.0.0.1:36666", new VoiceScoreManager().getBaseHost());
        System.setProperty("host.serverType", "prod");
        assertEquals("https://api.scoring.example", new VoiceScoreManager().getBaseHost());
        System.setProperty("host.serverType", "staging");
        assertEquals("https://api.staging.scoring.example", new VoiceScoreManager().getBaseHost());

        // The port is 8115 normally and 3003 once host.testEnv is true.
        assertEquals(8115, VoiceInfoManager.getPort());
        System.setProperty("host.testEnv", "true");
        assertEquals(3003, VoiceInfoManager.getPort());
    }

    @Test
    public void chineseThirdPartyEngineScoresOverHttpOnly() throws Exception {
        // This engine is destroyed in finally because tearDown destroys only the field engine.
        IAudioRecordEngine thirdParty = YQThrePartEngineFactory.createEngine(context);
        thirdParty.setParameter("voiceAppKey", "app");
        thirdParty.setParameter("voiceSecretKey", "secret");
        thirdParty.setParameter("voiceType", "chinese");
        try {
            JSONObject result = new JSONObject(score(thirdParty, "ni hao").result);
            assertEquals("chinese", result.getString("voice_type"));
            assertTrue(result.has("voiceURI"));
            // No TCP frames and an empty TCP log show that this engine scored the Chinese text
            // over HTTP alone.
            assertTrue(standIn.frames.isEmpty());
            assertEquals("{}", thirdParty.getTcpLogInfo().buildJSON().toString());
        } finally {
            thirdParty.destroy();
        }
    }

    @Test
    public void writerIdleHeartbeatDropsTheConnection() {
        // A one-second writer-idle period, with no PCM fed in, lets the idle event end the
        // connection with 31002.
        NettyClientConfig.setHeadBeatSeconds(1);
        engine.setParameter("voiceOutPcm", "true");
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("hello", listener);
        TestHost.waitFor(() -> engine.getTcpLogInfo().tcpErrorResult != null, 10000);
        assertEquals(31002, engine.getTcpLogInfo().tcpErrorResult.code);
        TestHost.waitFor(() -> standIn.openConnections() == 0, 10000);
    }

    @Test
    public void destroyStopsTheRecordingAndClosesTheSocket() {
        TestHost.Listener listener = new TestHost.Listener();
        engine.startListening("hello", listener);
        TestHost.waitFor(() -> standIn.frames.contains(2), 10000);
        engine.destroy();
        // destroy ends the recording, which brings the end call, and closes the socket.
        TestHost.waitFor(() -> listener.calls.contains("end") && standIn.openConnections() == 0, 10000);
        TestHost.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After a pause and a final looper run, no result, error or cancel has arrived, so destroy
        // reports no outcome.
        assertFalse(listener.done());
    }

    @Test
    public void httpDnsFillsTheAddressListAndRetriesAtMostTenTimes() throws Exception {
        // ipSet and sCount are private statics reached by reflection. Clearing the set forces the
        // first lookup to fill it.
        Field ipSet = VoiceInfoManager.class.getDeclaredField("ipSet");
        Field count = VoiceInfoManager.class.getDeclaredField("sCount");
        ipSet.setAccessible(true);
        count.setAccessible(true);
        ((Set<?>) ipSet.get(null)).clear();
        AtomicInteger callBacks = new AtomicInteger();

        VoiceInfoManager.getDns("http://127.0.0.1:36666/dns", callBacks::incrementAndGet);
        TestHost.waitFor(() -> callBacks.get() == 1, 10000);
        assertTrue(VoiceInfoManager.isHttpDnsSuccess());
        assertEquals("127.0.0.1", VoiceInfoManager.getHost());

        // With sCount reset and port 1 expected to fail, the count must settle at 11 and the
        // callback fire only once more.
        count.set(null, 0);
        VoiceInfoManager.getDns("http://127.0.0.1:1/dns", callBacks::incrementAndGet);
        TestHost.waitFor(() -> callBacks.get() == 2 && (Integer) readCount(count) == 11, 20000);
        // The half-second pause checks that no further retry raises the count or calls back again.
        TestHost.sleep(500);
        assertEquals(11, readCount(count));
        assertEquals(2, callBacks.get());
    }

    /**
     * Wraps the checked exception so the field can be read inside a BooleanSupplier lambda.
     */
    private static Object readCount(Field count) {
        try {
            return count.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
