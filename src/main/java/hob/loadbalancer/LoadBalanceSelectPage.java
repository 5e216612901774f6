/*
 * Lists the servers or published-application entries a load balancer reports and lets the user
 * pick one to connect to. The wizard asks canLeave whether the page applies, then calls start,
 * which clears the list and calls enter. addServer or addEntry append results, and onSelect
 * reports load balancer state. The entries vector runs parallel to the list, so onNext maps the
 * selected list index back to its entry before calling connect. pendingAction carries the wizard
 * action across a connect request, from onNext to onSelect state 1 and back into onNext.
 */
package hob.loadbalancer;

import hob.awt.AppFrame;
import hob.awt.ComponentFactory;
import hob.awt.ListBox;
import hob.awt.Pane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

final class LoadBalanceSelectPage extends BaseLoadBalancePage
    implements PageHandler, ActionListener, ItemListener
{

    /**
     * Appends a line to the list without touching entries. The first line added to an empty list
     * is selected, so something is selected as soon as anything is shown.
     */
    private void addStatus(String text)
    {
        messageList.addItem(text);
        if(messageList.getItemCount() == 1)
            messageList.selectFirst();
    }

    /**
     * Picks the icon by kind: 1 takes the error icon and also calls wizard.updateButtons, 2 takes
     * the information icon, and any other kind takes no icon. The panel is then refreshed so the
     * new text appears.
     */
    protected final void showResult(int kind, String text)
    {
        String icon;
        switch(kind)
        {
        case 1:
            icon = "/hob/hltc/error.png";
            wizard.updateButtons();
            break;

        case 2:
            icon = "/hob/hltc/information2.png";
            break;

        default:
            icon = null;
            break;
        }
        dialog.setMessage(text, icon);
        dialog.panel.refresh();
    }

    /**
     * Builds a dialog whose center holds a label above the list. This page listens to both item
     * and action events of the list, which itemStateChanged and actionPerformed handle.
     */
    public final void buildLayout(Pane pane, Object owner, Session session)
    {
        ComponentFactory factory = pane.getFactory();
        dialog = MessageDialog.create(pane, owner, Strings.selectServerTitle, null);
        Pane content = factory.addPanel(dialog.content, "Center", factory.createBorderLayout(5, 5));
        factory.addLabel(content, "North", Strings.selectServerLabel);
        messageList = factory.addList(content, "Center");
        messageList.addItemListener(this);
        messageList.addActionListener(this);
    }

    /**
     * Action 0 depends only on session validity. Actions 2 and 3 are blocked while a connection is
     * required. For 1 and 4 with "_skiplb" set the page is skipped. Otherwise the page applies
     * only to manual selection with a load balancer and mode not 1.
     */
    public final boolean canLeave(Session session, boolean check, int action, int from, int to)
    {
        if(action == 0)
            return session.isValid();
        if((action == 2 || action == 3) && ConnectionCheck.isConnectionRequired(session))
            return false;
        // && binds tighter than ||, so the checks below run unless action is 1 or 4 and _skiplb is
        // set; that case falls through to false.
        if(action != 1 && action != 4 || !session.isSet("_skiplb"))
        {
            if(session.getMode() == 1)
                return false;
            if(session.getLoadBalancer() == null)
                return false;
            if(!LoadBalancer.isManualSelection(session))
                return false;
            // The session is stored only when check is false.
            if(!check)
                this.session = session;
            return true;
        }
        return false;
    }

    /**
     * Stores wizard and context for later use: showMessage reads context, and the button calls in
     * onSelect, onNext and the listeners read wizard. Those callbacks therefore need start to have
     * run first.
     */
    public final void start(WizardControl wizard, ScreenContext context)
    {
        this.wizard = wizard;
        this.context = context;
        messageList.clear();
        entries = new Vector();
        // -1 means no connect request is pending; onNext and onSelect test for this with >= 0.
        pendingAction = -1;
        wizard.setButton(6);
        wizard.setButton(10);
        wizard.setButton(0);
        wizard.updateButtons();
        // Clears the list and entries together, so list index i matches entries element i; status
        // lines follow the entries.
        enter(0, wizard);
    }

    /**
     * Builds a list line from the entry name followed by the server's name, address and load. For
     * example, entry Office on server S1 with load 40 and two disconnected sessions gives "Office
     * | S1 | <address> | Load: 40%| disc.".
     */
    private String describeEntry(ScoredServer entry)
    {
        Server server = entry.server;
        String name = server.getName();
        String line = entry.name + " | " + name + " | " + serverAddress(server) + " | Load: " + server.getLoad() + "%";
        if(entry.disconnectedSessions > 0)
            line = line + "| disc.";
        return line;
    }

    /**
     * Builds the same line as describeEntry without the entry name; the disconnected suffix here
     * reads the server's own counter.
     */
    private String describeServer(Server server)
    {
        String name = server.getName();
        String line = name + " | " + serverAddress(server) + " | Load: " + server.getLoad() + "%";
        if(server.disconnectedSessions > 0)
            line = line + "| disc.";
        return line;
    }

    /**
     * Each element already in entries is cast to Server, so this method expects entries to hold
     * only Server objects. Matching lines are rewritten at their own index, so their text is
     * rebuilt from the current server data before the new line is appended.
     */
    public final void addServer(Server server)
    {
        if(server.groupName != null)
        {
            int size = entries.size();
            String groupId = server.groupName;
            // Refresh the lines of all servers of the same group
            for(int i = 0; i < size; i++)
            {
                Server other = (Server)entries.elementAt(i);
                if(other.groupName != null && groupId.equals(other.groupName))
                    messageList.replaceItem(describeServer(other), i);
            }
        }
        entries.addElement(server);
        addStatus(describeServer(server));
    }

    /**
     * Counterpart of addServer for ScoredServer entries. Group matching uses the group of each
     * entry's server, and existing elements are cast to ScoredServer.
     */
    public final void addEntry(ScoredServer entry)
    {
        Server server = entry.server;
        if(server.groupName != null)
        {
            int size = entries.size();
            String groupId = server.groupName;
            // Refresh the lines of all entries of the same group
            for(int i = 0; i < size; i++)
            {
                ScoredServer otherEntry = (ScoredServer)entries.elementAt(i);
                Server other = otherEntry.server;
                if(other.groupName != null && groupId.equals(other.groupName))
                    messageList.replaceItem(describeEntry(otherEntry), i);
            }
        }
        entries.addElement(entry);
        addStatus(describeEntry(entry));
    }

    /**
     * Shows a modal box with a single OK button on the window of the context stored by start.
     */
    public final void showMessage(String title, String text)
    {
        AppFrame frame = context.window;
        frame.getComponentFactory().createMessageBox(frame, title, text, new String[] {
            Strings.ok
        }).showModal();
    }

    /**
     * State 0 with no servers appends a status line and resets the page; otherwise it shows an
     * information message naming application servers or plain servers. State 1 sets two buttons,
     * but only while onNext has a request pending; the second button depends on whether that
     * action was 4. Other states are ignored.
     */
    public final void onSelect(LoadBalancer loadBalancer, int state)
    {
        switch(state)
        {
        case 0:
            wizard.setButton(9);
            if(!loadBalancer.hasServers())
            {
                if(loadBalancer.hasPubAppName())
                    addStatus(Strings.noApplicationServer);
                else
                    addStatus(Strings.noServer);
                reset();
                return;
            }
            showResult(2, loadBalancer.hasPubAppName() ? Strings.applicationServersFound : Strings.serversFound);
            return;

        case 1:
            if(pendingAction >= 0)
            {
                wizard.setButton(1);
                wizard.setButton(pendingAction == 4 ? 3 : 2);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns 1 to stay on the page and 0 to go on. With nothing selected, a status line selected
     * (it has no entry), or an entry of unknown type, it stays.
     */
    public final int onNext(Session session, int action)
    {
        // Status lines sit after the entries, so an index at or beyond entries.size() has no
        // entry.
        int index = messageList.getSelectedIndex();
        if(index < 0 || index >= entries.size())
            return 1;
        Object selected = entries.elementAt(index);
        Server server;
        ScoredServer entry;
        if(selected instanceof Server)
        {
            server = (Server)selected;
            entry = null;
        } else
        {
            if(!(selected instanceof ScoredServer))
                return 1;
            entry = (ScoredServer)selected;
            server = entry.server;
        }
        connect(server, entry, session);
        if(ConnectionCheck.isConnectionRequired(session))
        {
            // A request from an earlier onNext is already pending, so this call leaves the page.
            if(pendingAction >= 0)
                return 0;
            // Remembers the action so that onSelect state 1 can choose the button to set from it.
            pendingAction = action;
            setRefreshing(false);
            LoadBalancer loadBalancer = session.getLoadBalancer();
            if(loadBalancer.getWspOption() == 0)
            {
                wizard.setButton(0);
                // Sends IPADDRESS and IPPORT from the session, defaulting to an empty address and
                // port 3389. On failure a status line is added and the page is reset; either way
                // the page stays (1).
                if(!loadBalancer.sendConnectRequest(session.getString("IPADDRESS", ""), session.getInt("IPPORT", 3389)))
                {
                    addStatus(Strings.connectFailed);
                    reset();
                    return 1;
                }
                return 1;
            }
            // With a non-zero wsp option no request is sent, and the page is left at once with
            // pendingAction still set.
            return 0;
        }
        // No connection is required, so the page resets and goes on.
        reset();
        return 0;
    }

    public final int onBack(Session session, int action)
    {
        // Clearing _skiplb means canLeave no longer skips this page for actions 1 and 4; the page
        // is then reset and session.restore is called.
        session.setValue("_skiplb", null);
        reset();
        session.restore();
        return 0;
    }

    public final void showHelp()
    {
        Strings.openHelp("Content/PgStartLBSelect.html");
    }

    /**
     * Besides the base reset, drops any pending action so the next onNext starts a new request.
     */
    protected final void reset()
    {
        super.reset();
        pendingAction = -1;
    }

    /**
     * onNext turns the busy state off before sending a connect request.
     */
    protected final void setRefreshing(boolean refreshing)
    {
        messageList.setBusy(refreshing);
    }

    /**
     * Events are ignored while the list is inactive. With a selection, an action event sets button
     * 2, while an item change sets button 1 in itemStateChanged.
     */
    public final void actionPerformed(ActionEvent event)
    {
        if(!messageList.isActive())
            return;
        if(messageList.getSelectedIndex() != -1)
            wizard.setButton(2);
    }

    public final void itemStateChanged(ItemEvent event)
    {
        if(!messageList.isActive())
            return;
        if(messageList.getSelectedIndex() != -1)
            wizard.setButton(1);
    }

    private MessageDialog dialog;
    private ListBox messageList;
    private WizardControl wizard;
    private ScreenContext context;
    /**
     * Element i belongs to list line i. It holds Server or ScoredServer objects, which onNext
     * tells apart with instanceof.
     */
    private Vector entries;
    /**
     * Wizard action saved by onNext while a connect request is pending, otherwise -1.
     */
    private int pendingAction;
}
