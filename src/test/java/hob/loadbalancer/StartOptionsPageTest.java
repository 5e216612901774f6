package hob.loadbalancer;

import static hob.loadbalancer.StandInCase.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.awt.AppFrame;
import hob.awt.CheckBox;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ItemEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Test;

public class StartOptionsPageTest {

    interface Step { void run() throws Exception; }

    static void onEdt(Step step) throws Exception {
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Selects the box as a click does: its listeners get the item event. */
    static void click(CheckBox box, boolean state) {
        box.setState(state);
        box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
            state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    final StartOptionsPage page = new StartOptionsPage();
    final AtomicBoolean ended = new AtomicBoolean();
    final Session session = session("CONNTYPE", "rdp", "IPADDRESS", "127.0.0.1", "USERID", "jdoe",
        "SESSIONWIDTH", "1024", "SESSIONHEIGHT", "768", "COLORDEPTH", "24 bit", "SCANNER", "true");
    AppFrame frame;
    WizardControl wizard;

    void open() throws Exception {
        onEdt(() -> {
            frame = new AppFrame("test");
            wizard = new WizardControl(frame, session, new PageHandler[] { page }, () -> ended.set(true));
            frame.setSize(640, 560);
            frame.setVisible(true);
            wizard.start();
        });
    }

    @After
    public void close() throws Exception {
        onEdt(() -> {
            for (Frame window : Frame.getFrames())
                window.dispose();
        });
    }

    @Test
    public void loadsTheSettingsAndStoresTheEditsOnNext() throws Exception {
        open();
        onEdt(() -> {
            assertEquals("jdoe", page.userNameField.getText());
            assertEquals("24 bit", page.clipboardAction.getSelectedItem());
            assertTrue(page.monitorSelectCheck.getState() && page.sessionWidthField.isEnabled());
            assertTrue(page.scannerCheck.getState() && page.printerCheck.getState());
            page.userNameField.setText("alice");
            page.userDomainField.setText("secret");
            page.printerAction.select("None");
            click(page.screenRatioCheck, true);
            page.screenRatioXField.setText("80");
            wizard.setButton(2);
        });
        assertTrue(ended.get());
        assertEquals("alice", session.getText("USERID"));
        assertEquals("secret", session.getText("PASSWORD"));
        assertEquals("None", session.getText("PRINTER"));
        assertEquals("80", session.getText("SCREENRATIOX"));
        assertNull(session.getString("SESSIONWIDTH", null));
    }

    @Test
    public void thePromptBoxSwitchesTheLogonFields() throws Exception {
        open();
        onEdt(() -> {
            click(page.userLockAction, true);
            assertFalse(page.userNameField.isEnabled() || page.userDomainField.isEnabled()
                || page.userDomainAction.isEnabled());
            click(page.userLockAction, false);
            assertTrue(page.userNameField.isEnabled() && page.userDomainField.isEnabled());
        });
    }

    @Test
    public void eachDisplayModeEnablesItsOwnFields() throws Exception {
        open();
        onEdt(() -> {
            click(page.monitorCheck, true);
            assertTrue(page.monitorAction.isEnabled());
            assertFalse(page.sessionWidthField.isEnabled() || page.screenRatioXField.isEnabled());
            click(page.screenRatioCheck, true);
            assertTrue(page.screenRatioXField.isEnabled() && page.screenRatioYField.isEnabled());
            assertFalse(page.monitorAction.isEnabled() || page.sessionHeightField.isEnabled());
        });
    }

    @Test
    public void helpOpensThePageOfTheSelectedTab() throws Exception {
        open();
        onEdt(() -> {
            page.rootPanel.select(2);
            page.showHelp();
        });
        onEdt(() -> {
            Frame help = null;
            for (Frame window : Frame.getFrames())
                if (window.isVisible() && window.getTitle().equals("Content/PgStartOptSysRes.html"))
                    help = window;
            assertTrue(((TextArea) help.getComponent(0)).getText().contains("clipboard"));
        });
    }

    @Test
    public void validityCheckFollowsTheSession() {
        assertFalse(page.canLeave(session("CONNTYPE", "rdp"), true, 0, 0, 0));
        assertTrue(page.canLeave(session("CONNTYPE", "rdp", "IPADDRESS", "127.0.0.1"), true, 0, 0, 0));
        assertTrue(page.canLeave(session("CONNTYPE", "loadbalancing"), true, 0, 0, 0));
    }
}
