/*
 * Chooses a server automatically from what the load balancer reports and connects to it without
 * showing a list. canLeave admits the page only for automatic selection and shows the wait
 * message. start calls enter with 3, and onSelect then sets selectedServer and, for a published
 * application, selectedEntry. onNext passes that choice to connect, or keeps the page while
 * nothing has been chosen.
 */
package hob.loadbalancer;

import hob.awt.AppFrame;
import hob.awt.Pane;

final class LoadBalanceWaitPage extends BaseLoadBalancePage
    implements PageHandler
{

    /**
     * Uses the same icon mapping as the select page: 1 takes the error icon and calls
     * wizard.updateButtons, 2 takes the information icon, and any other kind takes none.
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

    public final void buildLayout(Pane pane, Object owner, Session session)
    {
        dialog = MessageDialog.create(pane, owner, Strings.waitTitle, null);
    }

    /**
     * Same rules as the select page, but only for automatic selection. Action 2 is always refused.
     * A check refuses action 4 and does not touch the session or the message.
     */
    public final boolean canLeave(Session session, boolean check, int action, int from, int to)
    {
        if(action == 0)
            return session.isValid();
        if(action == 2)
            return false;
        if(action == 3 && ConnectionCheck.isConnectionRequired(session))
            return false;
        // As on the select page, the block runs unless action is 1 or 4 with _skiplb set.
        if(action != 1 && action != 4 || !session.isSet("_skiplb"))
        {
            if(session.getMode() == 1)
                return false;
            if(session.getLoadBalancer() == null)
                return false;
            if(LoadBalancer.isManualSelection(session))
                return false;
            if(check)
            {
                if(action == 4)
                    return false;
                return true;
            }
            // Only a real leave stores the session, which onSelect later reads for
            // NOSHAREDEVIATION and STARTUPMODE.
            this.session = session;
            dialog.setMessage(Strings.waitMessage, null);
            return true;
        }
        return false;
    }

    public final void start(WizardControl wizard, ScreenContext context)
    {
        this.wizard = wizard;
        this.context = context;
        wizard.setButton(6);
        wizard.setButton(0);
        enter(3, wizard);
    }

    public final void showMessage(String title, String text)
    {
        AppFrame frame = context.window;
        frame.getComponentFactory().createMessageBox(frame, title, text, new String[] {
            Strings.ok
        }).showModal();
    }

    public final void onSelect(LoadBalancer loadBalancer, int state)
    {
        if(state == 0 || state == 1)
        {
            Server servers[] = loadBalancer.getServers();
            // Scales NOSHAREDEVIATION by 100 and clamps it: 12 gives 1200, while 0, a negative
            // value or 150 (15000) all fall back to 10000.
            int deviation = session.getInt("NOSHAREDEVIATION", 0) * 100;
            if(deviation <= 0 || deviation > 10000)
                deviation = 10000;
            if(loadBalancer.hasPubAppName())
            {
                ScoredServer candidates[] = new ScoredServer[servers.length];
                // collectApplications fills the front of candidates and returns the count used,
                // and selectApplication picks among only that many. The array is sized to the
                // server count.
                int count = LoadBalancer.collectApplications(servers, loadBalancer.getPubAppName(), candidates);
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
                    ProfileStore profileStore = session.getProfileStore();
                    int matches = 0;
                    // Matching candidates are compacted to the front of the same array. The write
                    // index never passes k, so unread candidates are not overwritten.
                    for(int k = 0; k < count; k++)
                    {
                        ScoredServer candidate = candidates[k];
                        Server server = candidate.server;
                        if(profileStore.hasProfile(server.profileKey, serverAddress(server)))
                            candidates[matches++] = candidate;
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
                // Without a published application, the choice comes from selectServer over all
                // servers; null means none qualified, and the page resets.
                selectedServer = LoadBalancer.selectServer(servers);
                if(selectedServer == null)
                {
                    reportStatus(Strings.noServer);
                    reset();
                    return;
                }
                selectedEntry = null;
            }
            // Both buttons are set only after a choice exists, since the failure paths return
            // before this point.
            wizard.setButton(1);
            wizard.setButton(2);
        }
    }

    public final int onNext(Session session, int action)
    {
        // Stays (1) until onSelect has chosen a server.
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

    public final int onBack(Session session, int action)
    {
        // Back only resets; unlike the select page, it leaves _skiplb and the session untouched.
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
    /**
     * Chosen by onSelect; null until then, or when no server qualified.
     */
    private Server selectedServer;
    /**
     * Set only for a published-application choice, otherwise null, and passed to connect along
     * with the server.
     */
    private ScoredServer selectedEntry;
}
