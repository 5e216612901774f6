package hob.loadbalancer;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
** A terminal server found by load balancing, with what its response reported.
**/

final class Server
{
	final InetAddress address;
	/**
	 * Starts at -1, for which getLoad gives 0, since -1 / 100 truncates to 0.
	 */
	int load = -1;
	int capacity;
	String serverName;
	String domainName;
	String netbiosName;
	int port;
	int alternatePort;
	String hostAddress;
	String groupName;
	int infoPort = -1;
	boolean ambiguous;
	int disconnectedSessions;
	String profileKey;
	Vector applications;

	private int queried;
	private Socket infoSocket;

	Server(InetAddress address)
	{
		this.address = address;
	}

	/* Returns false when this server already has an application of that name. */
	boolean addApplication(ScoredServer application)
	{
		// The list is made on the first add, so that add needs no duplicate check.
		if(applications == null)
			applications = new Vector();
		else if(getApplication(application.name) != null)
			return false;
		application.server = this;
		applications.addElement(application);
		return true;
	}

	/* An empty name takes the first application. */
	ScoredServer getApplication(String name)
	{
		if(applications == null || applications.isEmpty())
			return null;
		// name must not be null.
		if(name.equals(""))
			return (ScoredServer)applications.elementAt(0);
		for(int i = 0; i < applications.size(); i++)
		{
			ScoredServer application = (ScoredServer)applications.elementAt(i);
			if(name.equals(application.name))
				return application;
		}
		return null;
	}

	ScoredServer[] getApplications()
	{
		if(applications == null)
			return new ScoredServer[0];
		ScoredServer[] list = new ScoredServer[applications.size()];
		applications.copyInto(list);
		return list;
	}

	/* The next application whose info is not yet queried, or null; one socket queries at a time. */
	synchronized ScoredServer nextApplication(Socket socket)
	{
		// While another socket holds this server, callers get null until releaseSocket frees it.
		if(infoSocket != null && infoSocket != socket)
			return null;
		infoSocket = socket;
		// The entry at index queried; only queryCompleted advances it, so without that call the
		// same entry comes back.
		return (applications == null || queried >= applications.size())
			? null : (ScoredServer)applications.elementAt(queried);
	}

	synchronized void queryCompleted()
	{
		queried++;
	}

	synchronized void releaseSocket(Socket socket)
	{
		if(infoSocket == socket)
			infoSocket = null;
	}

	/**
	 * Tries serverName, then netbiosName, then hostAddress; the result may be null.
	 */
	String getName()
	{
		if(serverName != null)
			return serverName;
		if(netbiosName != null)
			return netbiosName;
		return hostAddress;
	}

	/* The load in percent. */
	int getLoad()
	{
		// load is in hundredths of a percent: 4567 gives 45, the fraction dropped.
		return load / 100;
	}
}
