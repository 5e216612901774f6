/*
 * Exercises LoadBalancer against the LoadBalancingStandIn that StandInCase starts before each
 * test. It covers discovery by host list, by broadcast and through the WSP gateway, published
 * application lookup, creation from session settings, server selection, stopping, and the
 * filtering of UDP replies. Events turns every callback into a line of text on a blocking queue. A
 * test starts a discovery, which reports from other threads, then drains the lines up to the
 * finish event and compares them. The finish states seen here are 0 after discovery, 1 after a WSP
 * connect, 2 after a rejection and 3 after stop.
 */
package hob.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hob.cuc.PacketWriter;
import hob.cuc.Utilities;
import hob.stub.LoadBalancingStandIn;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class LoadBalancerTest extends StandInCase {

    /** Records the callback events as text, in the order they arrive. */
    static final class Events implements Callback {
        /**
         * The queue is unbounded and thread safe, so callbacks can add from any thread while the
         * test thread polls with a timeout.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        /**
         * Only the text is queued; the title is dropped, so a test can match messages by text
         * alone.
         */
        public void onMessage(String title, String text) { queue.add("message " + text); }
        public void onError(String text, Throwable e) { queue.add("error " + text); }
        public void onServer(Server server) { queue.add("server " + server.getName()); }
        public void onApplication(ScoredServer application) {
            // Queued as name@server, for example "application Calc@alpha".
            queue.add("application " + application.name + "@" + application.server.getName());
        }
        public void onFinished(LoadBalancer loadBalancer, int state) { queue.add("finished " + state); }

        /** The events up to and including the finish event. */
        List<String> untilFinished() throws InterruptedException {
            List<String> events = new ArrayList<String>();
            String event;
            do {
                // Waits up to 20 seconds per event. A null from poll means nothing arrived, and
                // the assert then fails with the events seen so far instead of hanging.
                event = queue.poll(20, TimeUnit.SECONDS);
                assertNotNull("no finish event in " + events, event);
                events.add(event);
            } while (!event.startsWith("finished"));
            // Events after the finish stay in the queue, which lets a test check afterwards that
            // nothing more arrives.
            return events;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * queue.
     */
    final Events events = new Events();

    Session wspSession() {
        return session(wsp());
    }

    @Test
    public void hostListReportsBothServersAndSelectsTheLessLoaded() throws Exception {
        LoadBalancer lb = session("CONNTYPE", "loadbalancing").getLoadBalancer();
        lb.startHostList(events, new String[] { "127.0.0.1", "127.0.0.1" }, new int[] { alphaPort, betaPort });
        List<String> got = events.untilFinished();
        assertTrue(got.toString(), got.contains("server alpha") && got.contains("server beta"));
        // "finished 0" at index 2 means exactly two events came before the finish, the two server
        // reports.
        assertEquals("finished 0", got.get(2));
        Server selected = LoadBalancer.selectServer(lb.getServers());
        assertEquals("127.0.0.3", selected.hostAddress);
        assertEquals(betaPort, selected.port);
    }

    @Test
    public void broadcastGoesToTheConfiguredAddress() throws Exception {
        LoadBalancer lb = session("CONNTYPE", "loadbalancing", "BROADCASTADDRESS", "127.0.0.1",
            "LBACTIVITYTIMEOUT", "500").getLoadBalancer();
        lb.startBroadcast(events, udpPort);
        List<String> got = events.untilFinished();
        assertTrue(got.toString(), got.contains("server alpha") && got.contains("server beta"));
        assertEquals(2, lb.getServers().length);
    }

    @Test
    public void wspListsServersThenConnects() throws Exception {
        Session session = wspSession();
        LoadBalancer lb = session.getLoadBalancer();
        lb.startWsp(events, session.getConnectionCheck().socket, 0);
        assertEquals("server alpha", events.queue.poll(10, TimeUnit.SECONDS));
        assertEquals("server beta", events.queue.poll(10, TimeUnit.SECONDS));
        // Alpha's address and port match an entry, so the gateway answers with a redirect.
        // Discovery then ends with state 1 and no further events.
        assertTrue(lb.sendConnectRequest("127.0.0.2", alphaPort));
        assertEquals("[finished 1]", events.untilFinished().toString());
    }

    @Test
    public void wspGatewayPicksTheServer() throws Exception {
        Session session = wspSession();
        // With a non-zero value the gateway picks the least loaded server at once (beta, load
        // 1000) and sends only that reply with a redirect. That is why only one server event
        // appears.
        session.getLoadBalancer().startWsp(events, session.getConnectionCheck().socket, 3);
        assertEquals("[server beta, finished 1]", events.untilFinished().toString());
        assertEquals(betaPort, session.getLoadBalancer().getServers()[0].port);
    }

    @Test
    public void wspRejectionEndsWithAnError() throws Exception {
        Session session = wspSession();
        LoadBalancer lb = session.getLoadBalancer();
        lb.startWsp(events, session.getConnectionCheck().socket, 0);
        // Discards the two server listings, so only the events after the connect request are
        // compared.
        events.queue.poll(10, TimeUnit.SECONDS);
        events.queue.poll(10, TimeUnit.SECONDS);
        assertTrue(lb.sendConnectRequest("127.0.0.9", 3389));
        assertEquals("[error " + Strings.lbRejectedText + ", finished 2]", events.untilFinished().toString());
    }

    @Test
    public void publishedApplicationAndItsInfoQuery() throws Exception {
        // The request names Calc. Only alpha publishes it, and beta does not answer at all, so a
        // single application event for alpha is expected.
        LoadBalancer lb = session("CONNTYPE", "loadbalancing", "STARTUPMODE", "pubapp",
            "PUBAPPNAME", "Calc").getLoadBalancer();
        lb.startHostList(events, new String[] { "127.0.0.1", "127.0.0.1" }, new int[] { alphaPort, betaPort });
        assertEquals("[application Calc@alpha, finished 0]", events.untilFinished().toString());
        Server alpha = lb.getServers()[0];
        // Before the info query, alpha still holds the Calc entry from its reply. Afterwards,
        // nextApplication(null) yields nothing.
        assertNotNull(alpha.nextApplication(null));
        lb.dispatchEvent(1, alpha);
        // every application was queried over the info port
        assertNull(alpha.nextApplication(null));
    }

    @Test
    public void createFollowsTheConnectionTypeAndTimeouts() throws Exception {
        // A plain rdp or wspsocks connection gets no balancer; wspsocks gets one only when _wsp_lb
        // is true.
        assertNull(LoadBalancer.create(session("CONNTYPE", "rdp")));
        assertNull(LoadBalancer.create(session("CONNTYPE", "wspsocks")));
        assertNotNull(LoadBalancer.create(session("CONNTYPE", "wspsocks", "_wsp_lb", "true")));
        // The mixed-case "LoadBalancing" still yields a balancer; otherwise field() would fail on
        // null.
        LoadBalancer lb = LoadBalancer.create(session("CONNTYPE", "LoadBalancing", "LBOVERALLTIMEOUT", "-5",
            "LBACTIVITYTIMEOUT", "-1", "LBRESENDTIMEOUT", "0"));
        // Values out of range fall back to defaults: overall -5 gives 20000, activity -1 gives
        // 4000, and resend 0 gives -1.
        assertEquals(20000, field(lb, "overallTimeout"));
        assertEquals(4000, field(lb, "activityTimeout"));
        assertEquals(-1, field(lb, "resendTimeout"));
        // With LBSELECTION set to show, the activity timeout reads -1 even though 100 was given.
        lb = LoadBalancer.create(session("CONNTYPE", "wsplb", "LBSELECTION", "show", "LBACTIVITYTIMEOUT", "100"));
        assertEquals(-1, field(lb, "activityTimeout"));
        assertFalse(lb.hasPubAppName());
    }

    /**
     * Reads a private int field by reflection. Renaming a field makes this throw
     * NoSuchFieldException, so these checks follow the field names.
     */
    static int field(LoadBalancer lb, String name) throws Exception {
        Field field = LoadBalancer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(lb);
    }

    /**
     * Only load and capacity are set; selectServer needs no more than these in the cases below.
     */
    static Server server(int load, int capacity) {
        Server server = new Server(null);
        server.load = load;
        server.capacity = capacity;
        return server;
    }

    @Test
    public void selectionPrefersCapacityThenLoadAndKeepsTheEarlierOnTies() {
        Server idleFull = server(100, 0);
        Server busy = server(5000, 3);
        Server sameLoad = server(5000, 8);
        // Busy wins over idleFull despite load 5000 against 100, since idleFull has capacity 0. It
        // also wins over sameLoad, which has equal load and more capacity, because busy comes
        // first.
        assertSame(busy, LoadBalancer.selectServer(new Server[] { idleFull, busy, sameLoad }));
        Server other = server(200, 0);
        // With capacity 0 for both, the lower load wins: 100 against 200.
        assertSame(idleFull, LoadBalancer.selectServer(new Server[] { idleFull, other }));
        assertNull(LoadBalancer.selectServer(new Server[0]));
    }

    @Test
    public void stopDeliversOnlyTheFinishEvent() throws Exception {
        LoadBalancer lb = session("CONNTYPE", "loadbalancing", "BROADCASTADDRESS", "127.0.0.1").getLoadBalancer();
        lb.startBroadcast(events, udpPort);
        // Stopping right after the start: only "finished 3" arrives, and the 300 ms poll confirms
        // no server event follows it.
        lb.stop();
        assertEquals("[finished 3]", events.untilFinished().toString());
        assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void broadcastLeavesOutThePasswordAndReportsAUdpRejection() throws Exception {
        try (DatagramSocket host = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            LoadBalancer lb = session("CONNTYPE", "loadbalancing", "BROADCASTADDRESS", "127.0.0.1").getLoadBalancer();
            lb.setUserCredentials("jdoe", "s3cret");
            lb.startBroadcast(events, host.getLocalPort());
            DatagramPacket request = new DatagramPacket(new byte[1536], 1536);
            host.receive(request);
            // ISO-8859-1 maps each byte to one char, so the contains checks compare byte for byte.
            String sent = new String(request.getData(), 0, request.getLength(), "ISO-8859-1");
            // The user name goes out followed by a NUL byte, while the password does not appear at
            // all.
            assertTrue(sent.contains("jdoe\0"));
            assertFalse(sent.contains("s3cret"));
            PacketWriter packet = LoadBalancingStandIn.header();
            LoadBalancingStandIn.tag(packet, 73, LoadBalancingStandIn.shorts(1));
            packet.finish();
            // Sent back to the source address and port of the request, where the balancer listens.
            host.send(new DatagramPacket(packet.data, packet.start, packet.length(), request.getAddress(), request.getPort()));
            assertEquals("[error " + Strings.lbRejectedText + ", finished 2]", events.untilFinished().toString());
        }
    }

    /**
     * Builds a reply with an optional load tag (0, value 2000), the name in tag 14, and tag 18
     * with the address and port 3389. The bytes are then copied out from packet.start.
     */
    static byte[] response(String address, String netbiosName, boolean withLoad) {
        PacketWriter packet = LoadBalancingStandIn.header();
        if (withLoad)
            LoadBalancingStandIn.tag(packet, 0, LoadBalancingStandIn.shorts(2000));
        LoadBalancingStandIn.tag(packet, 14, Utilities.toBytes(netbiosName));
        LoadBalancingStandIn.tag(packet, 18, Utilities.parseAddress(address), LoadBalancingStandIn.shorts(3389));
        packet.finish();
        byte[] bytes = new byte[packet.length()];
        System.arraycopy(packet.data, packet.start, bytes, 0, bytes.length);
        return bytes;
    }

    @Test
    public void responsesWithoutLoadOrWithAKnownAddressAreDroppedAndSharedNamesFlagged() throws Exception {
        try (DatagramSocket host = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            LoadBalancer lb = session("CONNTYPE", "loadbalancing", "BROADCASTADDRESS", "127.0.0.1",
                "LBACTIVITYTIMEOUT", "500").getLoadBalancer();
            lb.startBroadcast(events, host.getLocalPort());
            DatagramPacket request = new DatagramPacket(new byte[1536], 1536);
            host.receive(request);
            for (byte[] reply : new byte[][] { response("127.0.0.4", "NOLOAD", false),
                    response("127.0.0.5", "TS", true), response("127.0.0.5", "TS2", true),
                    response("127.0.0.6", "TS", true) })
                host.send(new DatagramPacket(reply, reply.length, request.getAddress(), request.getPort()));
            assertEquals("[server TS, server TS, finished 0]", events.untilFinished().toString());
            Server[] servers = lb.getServers();
            assertEquals(2, servers.length);
            // Both servers are flagged ambiguous, since each shares its name with the other.
            assertTrue(servers[0].ambiguous && servers[1].ambiguous);
        }
    }
}
