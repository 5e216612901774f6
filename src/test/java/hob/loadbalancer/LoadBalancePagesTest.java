/*
 * Drives the start, wait and select pages through a real wizard window. Most tests open the wizard
 * on a session built from key-value settings, press buttons by their labels, and wait on a latch
 * that the wizard's end action counts down. They then check the IPADDRESS and IPPORT the session
 * holds. The helpers poll through the AWT event thread because load balancing results arrive
 * later. The last test calls canLeave directly to pin down which moves each load balancing page
 * takes part in.
 */
package hob.loadbalancer;

import static hob.loadbalancer.StartOptionsPageTest.find;
import static hob.loadbalancer.StartOptionsPageTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hob.awt.AppFrame;
import hob.awt.ListBox;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class LoadBalancePagesTest extends StandInCase {


    /**
     * One instance of each page is kept so that tests can reach page fields such as userNameField.
     */
    final StartOptionsPage startPage = new StartOptionsPage();
    final LoadBalanceWaitPage waitPage = new LoadBalanceWaitPage();
    final LoadBalanceSelectPage selectPage = new LoadBalanceSelectPage();
    CountDownLatch ended;
    Session session;
    AppFrame frame;

    void open(String... settings) throws Exception {
        session = session(settings);
        // Counted down by the wizard's end action, so a count still at 1 means the wizard has not
        // ended.
        ended = new CountDownLatch(1);
        frame = StartOptionsPageTest.open(session, ended::countDown, startPage, waitPage, selectPage);
    }

    @After
    public void close() throws Exception {
        StartOptionsPageTest.disposeWindows();
        // Stops a load balancer only when one was created, since calling getLoadBalancer here
        // would create one.
        if (session != null && session.loadBalancer != null)
            session.loadBalancer.stop();
    }

    void press(String label) throws Exception {
        StartOptionsPageTest.press(frame, label);
    }

    void awaitEnd() throws Exception {
        assertTrue("the wizard did not end", ended.await(15, TimeUnit.SECONDS));
    }

    /** Waits until the select page lists count lines, then clicks the one that names server. */
    void choose(String server, int count) throws Exception {
        ListBox[] list = new ListBox[1];
        // Polls up to 100 times at 100 ms, about 10 seconds. Only the lookup runs on the event
        // thread, so the list can fill in between polls. If the count is never reached, the click
        // still runs on whatever lines are listed.
        for (int i = 0; i < 100; i++) {
            onEdt(() -> list[0] = find(frame, ListBox.class).get(0));
            if (list[0].getItemCount() == count)
                break;
            Thread.sleep(100);
        }
        onEdt(() -> {
            for (int i = 0; i < list[0].getItemCount(); i++)
                if (list[0].getItem(i).startsWith(server)) {
                    list[0].select(i);
                    list[0].dispatchEvent(new ItemEvent(list[0], ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));
                }
        });
    }

    boolean shows(String text) throws Exception {
        boolean[] shown = new boolean[1];
        // A label counts only when its text matches exactly and it is showing, so a message on a
        // hidden card does not count.
        for (int i = 0; i < 100 && !shown[0]; i++) {
            Thread.sleep(100);
            onEdt(() -> {
                for (Label label : find(frame, Label.class))
                    shown[0] |= label.getText().equals(text) && label.isShowing();
            });
        }
        return shown[0];
    }

    @Test
    public void waitPagePicksTheLeastLoadedServer() throws Exception {
        // Without LBSELECTION, the wait page picks the server by itself, and one Next ends the
        // wizard.
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList());
        press("Next >");
        awaitEnd();
        assertEquals("127.0.0.3", session.getText("IPADDRESS"));
        assertEquals(betaPort, session.getInt("IPPORT", 0));
    }

    @Test
    public void selectPageLeavesWithTheChosenServer() throws Exception {
        // LBSELECTION show routes Next to the select page, which needs a chosen line and then a
        // second Next.
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList(), "LBSELECTION", "show");
        press("Next >");
        choose("alpha", 2);
        press("Next >");
        awaitEnd();
        assertEquals("127.0.0.2", session.getText("IPADDRESS"));
        assertEquals(alphaPort, session.getInt("IPPORT", 0));
    }

    @Test
    public void manualSelectionOverWspLeavesOnTheRedirect() throws Exception {
        open(wsp("LBSELECTION", "show"));
        press("Next >");
        choose("alpha", 2);
        press("Next >");
        awaitEnd();
        assertEquals("127.0.0.2", session.getText("IPADDRESS"));
    }

    @Test
    public void noServerShowsTheMatchingMessage() throws Exception {
        // LBOVERALLTIMEOUT 800 keeps the search short. When no server publishes Paint, the page
        // shows the message instead of ending.
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList(), "STARTUPMODE", "pubapp",
            "PUBAPPNAME", "Paint", "LBOVERALLTIMEOUT", "800");
        press("Next >");
        assertTrue(shows(Strings.noApplicationServer));
        // A latch count still at 1 proves the wizard did not end.
        assertEquals(1, ended.getCount());
    }

    @Test
    public void selectPageStaysOnAStatusLine() throws Exception {
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList(), "LBSELECTION", "show", "STARTUPMODE", "pubapp",
            "PUBAPPNAME", "Paint", "LBOVERALLTIMEOUT", "800");
        press("Next >");
        // The list holds only the status line, and choosing it and then double-clicking it must
        // leave the select page in place.
        choose(Strings.noApplicationServer, 1);
        // a double click on the line presses Next
        onEdt(() -> {
            ListBox list = find(frame, ListBox.class).get(0);
            list.dispatchEvent(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, list.getItem(0)));
        });
        assertEquals(1, ended.getCount());
        onEdt(() -> assertTrue(find(frame, ListBox.class).get(0).isShowing()));
    }

    String seamlessChoice(String deviation) throws Exception {
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList(), "STARTUPMODE", "seamless",
            "PUBAPPNAME", "Word", "PROFILESERVERS", "127.0.0.2", "NOSHAREDEVIATION", deviation);
        press("Next >");
        awaitEnd();
        return session.getText("IPADDRESS");
    }

    @Test
    public void seamlessModePrefersAProfiledServerWithinTheDeviation() throws Exception {
        assertEquals("127.0.0.2", seamlessChoice("25"));
        assertEquals("127.0.0.3", seamlessChoice("10"));
    }

    @Test
    public void backRestoresTheSession() throws Exception {
        open("CONNTYPE", "loadbalancing", "LBHOSTS", hostList(), "LBSELECTION", "show", "USERID", "jdoe");
        // The name goes into the field on the event thread, not into the session. Next copies it
        // into USERID, and Back brings jdoe back.
        onEdt(() -> startPage.userNameField.setText("alice"));
        press("Next >");
        assertEquals("alice", session.getText("USERID"));
        choose("alpha", 2);
        press("< Back");
        assertEquals("jdoe", session.getText("USERID"));
        onEdt(() -> assertTrue(startPage.userNameField.isShowing()));
    }

    @Test
    public void connectWithSkippedPagesAsksTheGateway() throws Exception {
        // When no later page takes Connect, move passes IPADDRESS and IPPORT to startFrom, and the
        // wizard ends only after onFinished reports state 1.
        open(wsp("_skiplb", "true", "IPADDRESS", "127.0.0.2", "IPPORT", "" + alphaPort));
        press("Connect");
        awaitEnd();
    }

    @Test
    public void pagesTakePartInTheirMovesOnly() {
        String[] auto = { "CONNTYPE", "loadbalancing" };
        String[] manual = { "CONNTYPE", "loadbalancing", "LBSELECTION", "show" };
        // Called with check set to true, these calls only ask and open no window. The arguments
        // are action (1 Next, 2 Back, 3 jump, 4 Connect), then the from and to pages.
        assertTrue(waitPage.canLeave(session(auto), true, 1, 0, 1));
        assertFalse(waitPage.canLeave(session(manual), true, 1, 0, 1));
        assertFalse(waitPage.canLeave(session("CONNTYPE", "loadbalancing", "_skiplb", "1"), true, 1, 0, 1));
        // The wait page also declines Back, Connect and a jump, as well as MODE 1, _skiplb, manual
        // selection and a connection type other than loadbalancing.
        assertFalse(waitPage.canLeave(session(auto), true, 2, 2, 1));
        assertFalse(waitPage.canLeave(session(auto), true, 4, 0, 1));
        assertFalse(waitPage.canLeave(session(wsp()), true, 3, 0, 1));
        assertFalse(waitPage.canLeave(session("CONNTYPE", "loadbalancing", "MODE", "1"), true, 1, 0, 1));
        assertFalse(waitPage.canLeave(session("CONNTYPE", "rdp"), true, 1, 0, 1));
        // The select page takes Next and Connect only with LBSELECTION show. It declines Connect
        // when _skiplb is set, and it declines Back and MODE 1.
        assertTrue(selectPage.canLeave(session(manual), true, 1, 0, 2));
        assertTrue(selectPage.canLeave(session(manual), true, 4, 0, 2));
        assertFalse(selectPage.canLeave(session(auto), true, 1, 0, 2));
        assertFalse(selectPage.canLeave(session("CONNTYPE", "loadbalancing", "LBSELECTION", "show",
            "_skiplb", "1"), true, 4, 0, 2));
        assertFalse(selectPage.canLeave(session(wsp("LBSELECTION", "show")), true, 2, 0, 2));
        assertFalse(selectPage.canLeave(session("CONNTYPE", "loadbalancing", "LBSELECTION", "show",
            "MODE", "1"), true, 1, 0, 2));
    }
}
