package hob.loadbalancer;

import hob.stub.LoadBalancingStandIn;
import java.net.DatagramSocket;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;

/** Starts the stand-in with two servers: alpha (load 3000, Word and Calc) and beta (load 1000, Word). */
public abstract class StandInCase {

    /**
     * Finds a free UDP port by binding port 0 and closing the socket again at once.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Takes arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Session session(String... keysAndValues) {
        Properties settings = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return new Session(settings);
    }

    LoadBalancingStandIn standIn;
    int udpPort, wspPort, alphaPort, betaPort;

    @Before
    public void startStandIn() throws Exception {
        udpPort = freePort();
        wspPort = freePort();
        alphaPort = freePort();
        betaPort = freePort();
        // Each server is given as name, address, UDP port, load, capacity, then its applications.
        // The info port gets a free port of its own that is not kept.
        standIn = new LoadBalancingStandIn(udpPort, wspPort, freePort(),
            "alpha,127.0.0.2," + alphaPort + ",3000,10,Word,Calc",
            "beta,127.0.0.3," + betaPort + ",1000,10,Word");
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.close();
    }

    String hostList() {
        return "127.0.0.1:" + alphaPort + ",127.0.0.1:" + betaPort;
    }

    /**
     * Returns the gateway settings with the extra pairs appended after them.
     */
    String[] wsp(String... more) {
        String[] settings = { "CONNTYPE", "wsplb", "WSPADDRESS", "127.0.0.1", "WSPPORT", "" + wspPort };
        String[] all = java.util.Arrays.copyOf(settings, settings.length + more.length);
        System.arraycopy(more, 0, all, settings.length, more.length);
        return all;
    }
}
