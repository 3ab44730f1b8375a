package com.sybelio.library.engine.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybelio.library.engine.TestHost;

import io.netty.channel.EventLoopGroup;
import io.netty.handler.timeout.IdleStateEvent;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoringservice.ScoringService;

@RunWith(RobolectricTestRunner.class)
public class NettyTcpClientTest {

    private final ScoringService standIn = new ScoringService("secret", 36666, 8115);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Field sharedListener;
    private Object engineListener;
    private INettyClientInterface client;

    private final OnNettyClientStateListener listener = new OnNettyClientStateListener() {
        public void onActive() {
            events.add("active");
        }

        public void onInActive() {
            events.add("inactive");
        }

        public void onException(Throwable throwable) {
            events.add(throwable.getClass().getSimpleName());
        }

        public void onHeadBeat(IdleStateEvent evt) {
            events.add("heartbeat");
        }

        public void onResponseByte(byte[] buffers) {
            events.add(new String(buffers));
        }
    };

    /** The new client takes over the shared listener, which the engine's client gets back after. */
    @Before
    public void setUp() throws Exception {
        sharedListener = NettyClientIntermediates.class.getDeclaredField("mListener");
        sharedListener.setAccessible(true);
        engineListener = sharedListener.get(NettyClientIntermediates.getInstance());
        standIn.start();
        client = NettyClientFactory.createTcpClient(listener);
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        standIn.stop();
        sharedListener.set(NettyClientIntermediates.getInstance(), engineListener);
    }

    private static byte[] frame(int type, String content) {
        byte[] body = content.getBytes();
        byte[] frame = new byte[body.length + 5];
        frame[3] = (byte) (body.length + 1);
        frame[4] = (byte) type;
        System.arraycopy(body, 0, frame, 5, body.length);
        return frame;
    }

    @Test
    public void repliesReachTheListenerAndADroppedConnectionTimesOut() {
        client.connect("127.0.0.1", 8115);
        TestHost.waitFor(() -> events.contains("active"), 10000);
        client.sendRequest(frame(0, "{\"appkey\":\"app\",\"sign\":\"wrong\"}"));
        TestHost.waitFor(() -> events.size() == 2, 10000);
        assertEquals("{\"code\":401,\"Msg\":\"sign error\"}", events.get(1));

        client.sendRequest(frame(9, ""));
        TestHost.waitFor(() -> events.size() == 3, 10000);
        assertEquals("NettyTimeOutException", events.get(2));
        assertFalse(events.contains("inactive"));
    }

    @Test
    public void withOneRetryADroppedConnectionConnectsAgain() throws Exception {
        NettyClientConfig.setTryConnectMaxCount(1);
        NettyClientConfig.setTimeOutTryConnectFirst(1);
        client.connect("127.0.0.1", 8115);
        TestHost.waitFor(() -> events.contains("active"), 10000);
        Field group = NettyTcpClient.class.getDeclaredField("mLoopGroup");
        group.setAccessible(true);
        EventLoopGroup dropped = (EventLoopGroup) group.get(client);
        client.sendRequest(frame(9, ""));
        TestHost.waitFor(() -> events.size() == 3, 10000);
        assertEquals("[active, inactive, active]", events.toString());
        assertEquals(0, client.getTryCount());
        assertTrue("the dropped connection's threads end", dropped.isShuttingDown());
    }

    @Test
    public void failedRetriesGoOnUpToTheMaximumThenTimeOut() throws Exception {
        NettyClientConfig.setTryConnectMaxCount(2);
        NettyClientConfig.setTimeOutTryConnectFirst(1);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client.connect("127.0.0.1", server.getLocalPort());
        server.accept().close();
        server.close();
        TestHost.waitFor(() -> events.size() == 4, 10000);
        assertEquals("[active, inactive, inactive, NettyTimeOutException]", events.toString());
    }
}
