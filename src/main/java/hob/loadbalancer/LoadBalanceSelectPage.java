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
     * Selects the first line as soon as the list stops being empty, so a selection exists without
     * a click.
     */
    private void addStatus(String s)
    {
        messageList.addItem(s);
        if(messageList.getItemCount() == 1)
            messageList.selectFirst();
    }

    /**
     * Kind 1 is an error: it shows the error icon and refreshes the buttons. Kind 2 shows the
     * information icon. Any other kind shows no icon.
     */
    protected final void showResult(int i, String s)
    {
        String s1;
        switch(i)
        {
        case 1: // '\001'
            s1 = "/hob/hltc/error.png";
            wizard.updateButtons();
            break;

        case 2: // '\002'
            s1 = "/hob/hltc/information2.png";
            break;

        default:
            s1 = null;
            break;
        }
        dialog.setMessage(s, s1);
        dialog.panel.refresh();
    }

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
     * Index 0 depends only on session validity. Indexes 2 and 3 are blocked while a connection is
     * required. For 1 and 4 with "_skiplb" set the page is skipped. Otherwise the page applies
     * only to manual selection with a load balancer and mode not 1.
     */
    public final boolean canLeave(Session session, boolean flag, int i, int j, int k)
    {
        if(i == 0)
            return session.isValid();
        if((i == 2 || i == 3) && ConnectionCheck.isConnectionRequired(session))
            return false;
        if(i != 1 && i != 4 || !session.isSet("_skiplb"))
        {
            if(session.getMode() == 1)
                return false;
            if(session.getLoadBalancer() == null)
                return false;
            if(!LoadBalancer.isManualSelection(session))
                return false;
            // The session is stored only when flag is false.
            if(!flag)
                this.session = session;
            return true;
        }
        return false;
    }

    public final void start(WizardControl wizardcontrol, ScreenContext screencontext)
    {
        wizard = wizardcontrol;
        context = screencontext;
        messageList.clear();
        entries = new Vector();
        // -1 means no connect request is outstanding; onNext and onSelect test for values of 0 or
        // more.
        pendingAction = -1;
        wizardcontrol.setButton(6);
        wizardcontrol.setButton(10);
        wizardcontrol.setButton(0);
        wizardcontrol.updateButtons();
        // Clears the list and entries together, so list index i matches entries element i; status
        // lines follow the entries.
        enter(0, wizardcontrol);
    }

    private String describeEntry(ScoredServer scoredserver)
    {
        Server server = scoredserver.server;
        String s = server.getName();
        String s1 = (new StringBuffer()).append(scoredserver.name).append(" | ").append(s).append(" | ").append(serverAddress(server)).append(" | ").append("Load: ").append(server.getLoad()).append("%").toString();
        if(scoredserver.disconnectedSessions > 0)
            s1 = (new StringBuffer()).append(s1).append("| ").append("disc.").toString();
        return s1;
    }

    private String describeServer(Server server)
    {
        String s = server.getName();
        String s1 = (new StringBuffer()).append(s).append(" | ").append(serverAddress(server)).append(" | ").append("Load: ").append(server.getLoad()).append("%").toString();
        if(server.disconnectedSessions > 0)
            s1 = (new StringBuffer()).append(s1).append("| ").append("disc.").toString();
        return s1;
    }

    /**
     * For a grouped server, the lines of earlier members of the same group are rewritten before
     * the new one is appended. The loop casts every entry to Server, so servers and scored entries
     * must not be mixed in one list.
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
     * Same as addServer, for scored entries; every existing entry must be a ScoredServer.
     */
    public final void addEntry(ScoredServer scoredserver)
    {
        Server server = scoredserver.server;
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
        entries.addElement(scoredserver);
        addStatus(describeEntry(scoredserver));
    }

    public final void showMessage(String s, String s1)
    {
        AppFrame frame = context.window;
        frame.getComponentFactory().createMessageBox(frame, s, s1, new String[] {
            Strings.ok
        }).showModal();
    }

    /**
     * Result 0 ends the search: with no results it reports the matching message and resets. Result
     * 1 re-enables the buttons for a pending action; pending action 4 sets button 3, any other
     * sets button 2.
     */
    public final void onSelect(LoadBalancer loadbalancer, int i)
    {
        WizardControl wizardcontrol = wizard;
        switch(i)
        {
        case 0: // '\0'
            wizardcontrol.setButton(9);
            if(!loadbalancer.hasServers())
            {
                if(loadbalancer.hasPubAppName())
                    addStatus(Strings.noApplicationServer);
                else
                    addStatus(Strings.noServer);
                reset();
                return;
            }
            showResult(2, loadbalancer.hasPubAppName() ? Strings.applicationServersFound : Strings.serversFound);
            return;

        case 1: // '\001'
            {
                int j = pendingAction;
                if(j >= 0)
                {
                    wizardcontrol.setButton(1);
                    wizardcontrol.setButton(j == 4 ? 3 : 2);
                }
                break;
            }

        default:
            break;
        }
    }

    /**
     * Returns 1 to stay on the page and 0 to go on. With nothing selected, a status line selected
     * (it has no entry), or an entry of unknown type, it stays.
     */
    public final int onNext(Session session, int i)
    {
        int index = messageList.getSelectedIndex();
        if(index < 0 || index >= entries.size())
            return 1;
        Object obj = entries.elementAt(index);
        Server server;
        ScoredServer scoredserver;
        if(obj instanceof Server)
        {
            server = (Server)obj;
            scoredserver = null;
        } else
        {
            if(!(obj instanceof ScoredServer))
                return 1;
            scoredserver = (ScoredServer)obj;
            server = scoredserver.server;
        }
        connect(server, scoredserver, session);
        if(ConnectionCheck.isConnectionRequired(session))
        {
            // A request is already outstanding, so no second one is sent.
            if(pendingAction >= 0)
                return 0;
            pendingAction = i;
            setRefreshing(false);
            LoadBalancer loadbalancer = session.getLoadBalancer();
            if(loadbalancer.getWspOption() == 0)
            {
                wizard.setButton(0);
                // Port 3389 is used when IPPORT is unset. When the request is sent the page still
                // returns 1 and waits for onSelect.
                if(!loadbalancer.sendConnectRequest(session.getString("IPADDRESS", ""), session.getInt("IPPORT", 3389)))
                {
                    addStatus(Strings.connectFailed);
                    reset();
                    return 1;
                }
                return 1;
            }
            return 0;
        }
        reset();
        return 0;
    }

    public final int onBack(Session session, int i)
    {
        // Clears the skip marker so the page is offered again on the next pass.
        session.setValue("_skiplb", null);
        reset();
        session.restore();
        return 0;
    }

    public final void showHelp()
    {
        Strings.openHelp("Content/PgStartLBSelect.html");
    }

    protected final void reset()
    {
        super.reset();
        pendingAction = -1;
    }

    protected final void setRefreshing(boolean flag)
    {
        messageList.setBusy(flag);
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        // Events are ignored while the list is inactive, for example during refresh.
        if(!messageList.isActive())
            return;
        if(messageList.getSelectedIndex() != -1)
            wizard.setButton(2);
    }

    public final void itemStateChanged(ItemEvent itemevent)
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
    private Vector entries;
    private int pendingAction;
}
