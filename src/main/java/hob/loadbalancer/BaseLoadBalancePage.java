package hob.loadbalancer;

/**
** What the two load balancing pages share: they run the session's load balancer with the page as
** its Callback and put the chosen server into the session.
**/

abstract class BaseLoadBalancePage implements PageHandler, Callback
{
	protected Session session;

	/*
	** Starts the session's load balancer: through the WSP gateway when the connection needs it,
	** with option as the WSP option, else to the LBHOSTS list or as a broadcast to LBPORT.
	*/
	protected final void enter(int option, WizardControl wizard)
	{
		LoadBalancer loadBalancer = session.getLoadBalancer();
		if(!LoadBalancer.isDirectMode(session))
			loadBalancer.setUserCredentials(session.getText("USERID"), session.getText("PASSWORD"));
		// A server, application or finish callback clears this.
		setRefreshing(true);
		// 0 when unset; also the port of LBHOSTS entries that give none.
		int port = session.getInt("LBPORT", 0);
		if(ConnectionCheck.isConnectionRequired(session))
			loadBalancer.startWsp(this, session.getConnectionCheck().socket, option);
		else if(LoadBalancer.isBroadcastDisabled(session))
		{
			// An empty LBHOSTS still gives one entry, with an empty host.
			String[] entries = session.getText("LBHOSTS").split(",");
			String[] hosts = new String[entries.length];
			int[] ports = new int[entries.length];
			for(int i = 0; i < entries.length; i++)
			{
				// host[:port]; an entry with more colons is an IPv6 address without a port
				String[] parts = entries[i].trim().split(":");
				hosts[i] = (parts.length == 2) ? parts[0] : entries[i].trim();
				// E.g. "host:8080" gives host and 8080, "::1" keeps LBPORT; a port that is not a
				// number throws NumberFormatException out of enter.
				ports[i] = (parts.length == 2) ? Integer.parseInt(parts[1]) : port;
			}
			loadBalancer.startHostList(this, hosts, ports);
		}
		else
			loadBalancer.startBroadcast(this, port);
	}

	/* Puts the server's address, its port where it reported one, and the application into the session. */
	protected final void connect(Server server, ScoredServer entry, Session session)
	{
		session.setValue("IPADDRESS", serverAddress(server));
		// A port of 0 or less leaves IPPORT in the session as it was.
		if(server.port > 0)
			session.setValue("IPPORT", String.valueOf(server.port));
		// Without an entry the application name in the session is left as it was.
		if(entry != null)
			session.setValue("PUBAPPNAME", entry.name);
	}

	/* Stops a running load balancer; the next enter starts a fresh one. */
	protected void reset()
	{
		if(session != null && session.loadBalancer != null)
		{
			session.loadBalancer.stop();
			session.loadBalancer = null;
		}
	}

	protected final String serverAddress(Server server)
	{
		return server.hostAddress;
	}

	protected final void reportStatus(String text)
	{
		showResult(1, text);
	}

	/* While refreshing, the page's list does not act on events; pages without a list ignore it. */
	protected void setRefreshing(boolean refreshing)
	{
	}

	/* Kind 1 an error, 2 information. */
	protected abstract void showResult(int kind, String text);

	/**
	 * Called from onFinished after refreshing has ended.
	 */
	public abstract void onSelect(LoadBalancer loadBalancer, int state);

	public abstract void showMessage(String title, String text);

	public void addServer(Server server)
	{
	}

	public void addEntry(ScoredServer entry)
	{
	}

	public final void onMessage(String title, String text)
	{
		showMessage(title, text);
	}

	public final void onError(String text, Throwable e)
	{
		// Shown as kind 1; only the text is shown.
		showResult(1, text);
	}

	public final void onServer(Server server)
	{
		// Each result ends the refreshing state before the page sees it.
		setRefreshing(false);
		addServer(server);
	}

	public final void onApplication(ScoredServer application)
	{
		setRefreshing(false);
		addEntry(application);
	}

	public final void onFinished(LoadBalancer loadBalancer, int state)
	{
		setRefreshing(false);
		onSelect(loadBalancer, state);
	}
}
