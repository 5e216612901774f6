package hob.loadbalancer;

import hob.awt.AppFrame;
import hob.awt.Pane;

final class LoadBalanceWaitPage extends BaseLoadBalancePage
    implements PageHandler
{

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

    public final void buildLayout(Pane pane, Object obj, Session session)
    {
        dialog = MessageDialog.create(pane, obj, Strings.waitTitle, null);
    }

    /**
     * Same rules as the select page, but only for automatic selection. Index 2 is always refused.
     * A check with flag set refuses index 4 and does not touch the session or the message.
     */
    public final boolean canLeave(Session session, boolean flag, int i, int j, int k)
    {
        if(i == 0)
            return session.isValid();
        if(i == 2)
            return false;
        if(i == 3 && ConnectionCheck.isConnectionRequired(session))
            return false;
        if(i != 1 && i != 4 || !session.isSet("_skiplb"))
        {
            if(session.getMode() == 1)
                return false;
            if(session.getLoadBalancer() == null)
                return false;
            if(LoadBalancer.isManualSelection(session))
                return false;
            if(flag)
            {
                if(i == 4)
                    return false;
                return true;
            }
            this.session = session;
            dialog.setMessage(Strings.waitMessage, null);
            return true;
        }
        return false;
    }

    public final void start(WizardControl wizardcontrol, ScreenContext screencontext)
    {
        wizard = wizardcontrol;
        context = screencontext;
        wizardcontrol.setButton(6);
        wizardcontrol.setButton(0);
        // Enters with 3, where the select page uses 0.
        enter(3, wizardcontrol);
    }

    public final void showMessage(String s, String s1)
    {
        AppFrame frame = context.window;
        frame.getComponentFactory().createMessageBox(frame, s, s1, new String[] {
            Strings.ok
        }).showModal();
    }

    public final void onSelect(LoadBalancer loadbalancer, int i)
    {
        if(i == 0 || i == 1)
        {
            Server servers[] = loadbalancer.getServers();
            // NOSHAREDEVIATION is scaled by 100; for example 5 gives 500. Zero, negative or above
            // 100 (over 10000 once scaled) becomes 10000.
            int deviation = session.getInt("NOSHAREDEVIATION", 0) * 100;
            if(deviation <= 0 || deviation > 10000)
                deviation = 10000;
            if(loadbalancer.hasPubAppName())
            {
                ScoredServer candidates[] = new ScoredServer[servers.length];
                int count = LoadBalancer.collectApplications(servers, loadbalancer.getPubAppName(), candidates);
                selectedEntry = LoadBalancer.selectApplication(candidates, count);
                if(selectedEntry == null)
                {
                    selectedServer = null;
                    reportStatus(Strings.noApplicationServer);
                    reset();
                    return;
                }
                // In seamless mode prefer a server known to the profile store if it lies within the allowed deviation
                if(session.hasValue("STARTUPMODE", "seamless") && selectedEntry.disconnectedSessions <= 0)
                {
                    ProfileStore profilestore = session.getProfileStore();
                    int matches = 0;
                    // Compacts in place the candidates that have a stored profile into the front
                    // of the array; count >= matches keeps it within bounds.
                    for(int k = 0; k < count; k++)
                    {
                        ScoredServer scoredserver = candidates[k];
                        Server server = scoredserver.server;
                        if(profilestore.hasProfile(server.profileKey, serverAddress(server)))
                            candidates[matches++] = scoredserver;
                    }
                    ScoredServer preferred = LoadBalancer.selectApplication(candidates, matches);
                    // The profiled server is taken only if its load exceeds the best one's by at
                    // most the deviation, for example 1700 - 500 <= 1200.
                    if(preferred != null && preferred.server.load - deviation <= selectedEntry.server.load)
                        selectedEntry = preferred;
                }
                selectedServer = selectedEntry.server;
            } else
            {
                selectedServer = LoadBalancer.selectServer(servers);
                if(selectedServer == null)
                {
                    reportStatus(Strings.noServer);
                    reset();
                    return;
                }
                selectedEntry = null;
            }
            wizard.setButton(1);
            wizard.setButton(2);
        }
    }

    /**
     * Returns 1 until onSelect has picked a server.
     */
    public final int onNext(Session session, int i)
    {
        if(selectedServer == null)
        {
            return 1;
        } else
        {
            connect(selectedServer, selectedEntry, session);
            reset();
            return 0;
        }
    }

    public final int onBack(Session session, int i)
    {
        reset();
        return 0;
    }

    public final void showHelp()
    {
        Strings.openHelp("Content/PgStartLBWait.html");
    }

    private MessageDialog dialog;
    private ScreenContext context;
    private WizardControl wizard;
    private Server selectedServer;
    private ScoredServer selectedEntry;
}
