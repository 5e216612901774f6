/*
 * Drives StartOptionsPage inside a real WizardControl window. Every read or change of AWT
 * components runs on the event dispatch thread through onEdt. Clicks are imitated by dispatching
 * item and action events, and buttons are found by walking the component tree. The tests check
 * that the page loads the session settings, switches fields as boxes change, opens help for the
 * selected tab, stores edits on Next, and decides whether it may be left. All frames are disposed
 * after each test.
 */
package hob.loadbalancer;

import static hob.loadbalancer.StandInCase.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.awt.AppFrame;
import hob.awt.CheckBox;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Test;

public class StartOptionsPageTest {

    interface Step { void run() throws Exception; }

    /**
     * invokeAndWait blocks until the step has run. Exceptions caught inside are rethrown on the
     * test thread. An AssertionError is not caught; invokeAndWait wraps it in
     * InvocationTargetException, so the test still fails.
     */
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

    /** Opens the wizard window with the pages, as the program does. */
    static AppFrame open(Session session, Runnable end, PageHandler... pages) throws Exception {
        // A one-element array lets the lambda hand the frame back to this thread.
        AppFrame[] frame = new AppFrame[1];
        onEdt(() -> {
            frame[0] = new AppFrame("test");
            WizardControl wizard = new WizardControl(frame[0], session, pages, end);
            frame[0].setSize(640, 560);
            frame[0].setVisible(true);
            wizard.start();
        });
        return frame[0];
    }

    /**
     * Searches depth first: each component is matched and then, if it is a container, searched in
     * turn.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(find((Container) component, type));
        }
        return found;
    }

    /** Clicks the wizard's button with that label. */
    static void press(Frame frame, String label) throws Exception {
        // Every button with the label gets the action event; a label that matches none does
        // nothing and raises no error.
        onEdt(() -> {
            for (Button button : find(frame, Button.class))
                if (button.getLabel().equals(label))
                    button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
        });
    }

    @After
    public void close() throws Exception {
        disposeWindows();
    }

    /**
     * Disposes every frame, including help windows a test opened.
     */
    static void disposeWindows() throws Exception {
        onEdt(() -> {
            for (Frame window : Frame.getFrames())
                window.dispose();
        });
    }

    final StartOptionsPage page = new StartOptionsPage();
    final AtomicBoolean ended = new AtomicBoolean();
    /**
     * Gives width and height, so the page should open with the custom size box checked.
     */
    final Session session = session("CONNTYPE", "rdp", "IPADDRESS", "127.0.0.1", "USERID", "jdoe",
        "SESSIONWIDTH", "1024", "SESSIONHEIGHT", "768", "COLORDEPTH", "24 bit", "SCANNER", "true");

    void open() throws Exception {
        open(session, () -> ended.set(true), page);
    }

    @Test
    public void loadsTheSettingsAndStoresTheEditsOnNext() throws Exception {
        open();
        onEdt(() -> {
            assertEquals("jdoe", page.userNameField.getText());
            assertEquals("24 bit", page.colorDepthChoice.getSelectedItem());
            assertTrue(page.customSizeCheck.getState() && page.sessionWidthField.isEnabled());
            assertTrue(page.scannerCheck.getState() && page.printerCheck.getState());
            page.userNameField.setText("alice");
            page.passwordField.setText("secret");
            page.printerChoice.select("None");
            click(page.screenRatioCheck, true);
            page.screenRatioXField.setText("80");
        });
        // Next on the only page ends the wizard, which runs the end runnable and sets ended.
        press(Frame.getFrames()[0], "Next >");
        assertTrue(ended.get());
        assertEquals("alice", session.getText("USERID"));
        assertEquals("secret", session.getText("PASSWORD"));
        assertEquals("None", session.getText("PRINTER"));
        assertEquals("80", session.getText("SCREENRATIOX"));
        // Choosing screen ratio mode removed the stored session width.
        assertNull(session.getString("SESSIONWIDTH", null));
    }

    @Test
    public void thePromptBoxSwitchesTheLogonFields() throws Exception {
        open();
        onEdt(() -> {
            // Checking the prompt box disables user name, password and domain; unchecking it
            // enables user name and password again.
            click(page.promptUserCheck, true);
            assertFalse(page.userNameField.isEnabled() || page.passwordField.isEnabled()
                || page.domainField.isEnabled());
            click(page.promptUserCheck, false);
            assertTrue(page.userNameField.isEnabled() && page.passwordField.isEnabled());
        });
    }

    @Test
    public void eachDisplayModeEnablesItsOwnFields() throws Exception {
        open();
        onEdt(() -> {
            // The display modes are exclusive. Monitor enables its choice and disables the size
            // and ratio fields; ratio then enables its fields and disables monitor and size.
            click(page.monitorCheck, true);
            assertTrue(page.monitorChoice.isEnabled());
            assertFalse(page.sessionWidthField.isEnabled() || page.screenRatioXField.isEnabled());
            click(page.screenRatioCheck, true);
            assertTrue(page.screenRatioXField.isEnabled() && page.screenRatioYField.isEnabled());
            assertFalse(page.monitorChoice.isEnabled() || page.sessionHeightField.isEnabled());
        });
    }

    @Test
    public void helpOpensThePageOfTheSelectedTab() throws Exception {
        open();
        onEdt(() -> {
            // Tab 2 is expected to open "Content/PgStartOptSysRes.html".
            page.rootPanel.select(2);
            page.showHelp();
        });
        // A separate onEdt call is queued behind any events that showHelp posted, so those run
        // before the search.
        onEdt(() -> {
            Frame help = null;
            for (Frame window : Frame.getFrames())
                if (window.isVisible() && window.getTitle().equals("Content/PgStartOptSysRes.html"))
                    help = window;
            // If no visible frame had that title, help stays null and this line fails with a
            // NullPointerException.
            assertTrue(((TextArea) help.getComponent(0)).getText().contains("clipboard"));
        });
    }

    @Test
    public void validityCheckFollowsTheSession() {
        // An rdp session without IPADDRESS may not be left, one with it may, and a loadbalancing
        // session may be left without any address.
        assertFalse(page.canLeave(session("CONNTYPE", "rdp"), true, 0, 0, 0));
        assertTrue(page.canLeave(session("CONNTYPE", "rdp", "IPADDRESS", "127.0.0.1"), true, 0, 0, 0));
        assertTrue(page.canLeave(session("CONNTYPE", "loadbalancing"), true, 0, 0, 0));
    }
}
