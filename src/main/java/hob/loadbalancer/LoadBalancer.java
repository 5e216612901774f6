/*
 * Finds servers for a session by sending load balancing queries and collecting the replies.
 * Queries go over UDP, either broadcast on every local IPv4 subnet or sent to each host of a
 * shuffled host list, or over an already open WSP socket. create reads the session settings, and
 * one of startBroadcast, startHostList or startWsp starts a single background thread running run;
 * UDP sends are handed to Dispatcher and end up in sendRequests. parseResponse turns each reply
 * into a Server kept in the shared servers vector, and new servers, applications, errors and the
 * final result are posted through EventPump to reach the Callback in deliverEvent. The state field
 * links these steps: -2 before start, -1 while running, a result from 0 to 2 when done, and 3
 * after stop.
 */
package hob.loadbalancer;

import hob.awt.ConsumerEvent;
import hob.awt.EventPump;
import hob.cuc.EventConsumer;
import hob.cuc.InputBuffer;
import hob.cuc.Logger;
import hob.cuc.LoggingInputStream;
import hob.cuc.LoggingOutputStream;
import hob.cuc.NetworkInfo;
import hob.cuc.PacketReader;
import hob.cuc.PacketWriter;
import hob.cuc.Utilities;
import hob.dispatch.Dispatchable;
import hob.dispatch.Dispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public final class LoadBalancer implements EventConsumer, Dispatchable, Runnable
{
	/**
	** Load balancing strategy that queries servers with UDP broadcast
	** requests, with unicast requests to a list of hosts or through a
	** WSP connection.
	**/

	private final int overallTimeout;
	/**
	 * Milliseconds of silence after a reply before run gives up, or -1 to wait for the overall
	 * deadline; create forces -1 in manual selection mode.
	 */
	private final int activityTimeout;
	/**
	 * Delay before the one scheduled repeat of the query, or -1 when repeating is off.
	 */
	private final int resendTimeout;

	/**
	 * Counts query sends in a run; only the first send schedules a resend.
	 */
	private int broadcastSends;
	
	private Logger logger;	
	/**
	 * Non-null only in pubapp or seamless startup mode, where parseResponse reports that
	 * application's entries instead of bare servers.
	 */
	private String pubAppName;			
	/**
	 * Sent in tag 1 of each query; buildRequest leaves the password out of broadcasts.
	 */
	private String userName;
	private String password;
	
	private int state;
	private Callback callback;

	/**
	 * UDP destination port for broadcasts; -1 in host-list and WSP mode.
	 */
	private int port;
	private String broadcastAddress;
	private String[] hosts;
	private int[] ports;
	/**
	 * Parallel to hosts: the address each host resolved to when it was last sent to, which
	 * retireAddress compares with a reply's sender.
	 */
	private Object[] resolvedAddresses;
	/**
	 * Guards hostOrder, nextIndex, firstIndex and resolvedAddresses between sendRequests and
	 * retireAddress on the receive thread.
	 */
	private final Object lock;

	/**
	 * Shuffled permutation of host indices: positions below firstIndex hold hosts that have
	 * answered or failed to resolve, and positions from firstIndex up to hostCount hold hosts
	 * still queried.
	 */
	private int[] hostOrder;
	/**
	 * Next position in hostOrder that sendRequests sends to; positions below it were sent to this
	 * round, which bounds retireAddress's search.
	 */
	private int nextIndex;
	private int firstIndex;
	private int hostCount;

	private long deadline; //LoadBalancing-Timeout
	private DatagramSocket datagramSocket;
	/**
	 * Counts failed reopens of the receive port; maxSocketFailures is the host count, or 0 without
	 * a host list, so broadcast mode never retries with a new port.
	 */
	private int socketFailures;
	private int maxSocketFailures;
		
	/**
	 * Servers accepted by parseResponse in discovery order; the receive thread appends and
	 * getServers copies under the vector's own lock.
	 */
	private Vector servers;
	private Socket wspSocket;
	/**
	 * Sent as the byte of tag 64 in the WSP query.
	 */
	private int wspOption;
	/**
	 * Set once sendConnectRequest writes a connect request; after that a redirect reply ends the
	 * run without being recorded.
	 */
	private boolean connected;
	/**
	 * Entries are removed in queryServerApplications under this object's lock.
	 */
	private Hashtable pendingConnections;
	/**
	 * True from thread start until deliverEvent handles the finish message; startFrom starts a
	 * receive thread only while it is false.
	 */
	private volatile boolean running;
	/**
	 * Set by closeDatagramSocket so that the UDP loop stops instead of opening a new socket.
	 */
	private volatile boolean stopped;

	/**
	 * Message kinds carried in the second slot of each posted argument array and switched on in
	 * deliverEvent.
	 */
	private final static Integer MSG_ERROR = new Integer(1);
	private final static Integer MSG_SERVER = new Integer(2);
	private final static Integer MSG_NEW_APPLICATION = new Integer(3);
	private final static Integer MSG_FINISHED = new Integer(4);
	private final static Integer MSG_APPLICATION_ENTRY = new Integer(5);

	/*
	** Returns a <code>LoadBalancer</code> if the specified configuration
	** requires a load balancing strategy or <code>null</code> otherwise.
	**
	** @param session The application session context.
	*/
	
	static LoadBalancer create(Session session)
	{
		String connType = session.getString("CONNTYPE", "").toLowerCase();
				
		// Load balancing applies for CONNTYPE wsplb or loadbalancing, and for wspsocks only when
		// _wsp_lb is set; any other type yields null.
		if(!connType.equals("wsplb")) 
		{
			if (connType.equals("wspsocks")) 
			 {
				if (!session.getBoolean("_wsp_lb")) 
				     return null;
			 }	 
			 else 
			  {
				if (!connType.equals("loadbalancing")) 
				     return null;
			  }
		}	
			     	
		int selectionMode = getSelectionMode(session);

		// Negative values fall back to 20000 ms; 0 is kept, so the deadline equals the start time
		// and run ends at its first wait check after sending.
		int overallTimeout = session.getInt("LBOVERALLTIMEOUT", 20000);
		if(overallTimeout < 0)
			overallTimeout = 20000;

		// In manual selection (mode 2) the activity timeout stays -1, so collection runs until the
		// overall deadline; otherwise a negative setting means 4000 ms and 0 turns it off.
		int activityTimeout = -1;
		if(selectionMode != 2)
		{
			activityTimeout = session.getInt("LBACTIVITYTIMEOUT", 4000);
			if(activityTimeout < 0)
				activityTimeout = 4000;
			else if(activityTimeout == 0)
				activityTimeout = -1;
		}

		// Same pattern: negative means 2000 ms, and 0 turns resending off by storing -1.
		int resendTimeout = session.getInt("LBRESENDTIMEOUT", 2000);
		if(resendTimeout < 0)
			resendTimeout = 2000;
		else if(resendTimeout == 0)
			resendTimeout = -1;

		LoadBalancer loadBalancer = new LoadBalancer(
			overallTimeout,
			activityTimeout,
			resendTimeout,
			session.getLogger());
		loadBalancer.broadcastAddress = session.getString("BROADCASTADDRESS", "255.255.255.255");

		// Only the pubapp and seamless startup modes restrict the query to a published
		// application; otherwise pubAppName stays null.
		String startupMode = session.getString("STARTUPMODE", "").toLowerCase();
		if(startupMode.equals("pubapp") || startupMode.equals("seamless"))
		{
			String pubAppName = session.getString("PUBAPPNAME", "");
			loadBalancer.pubAppName = pubAppName;
		}

		return loadBalancer;
	}

	static boolean isDirectMode(Session session)
	{
		// Direct mode is denied for wspsocks without _wsp_lb, when LBQUERYUSER is enabled and when
		// USERID is set; every other session is direct.
		if(session.hasValue("CONNTYPE", "wspsocks") && !session.getBoolean("_wsp_lb"))
			return false;

		if(session.isEnabled("LBQUERYUSER"))
			// lbqueryuser
			return false;

		if(session.isSet("USERID"))
			// autologon
			return false;
		else
			return true;
	}

	/**
	 * Maps LBSELECTION=show to 2 and any other value to 3; mode 2 turns off the activity timeout
	 * in create.
	 */
	private static int getSelectionMode(Session session)
	{
		if(session.hasValue("LBSELECTION", "show"))
			return 2;
		else
			// hide
			return 3;
	}

	static boolean isManualSelection(Session session)
	{
		return getSelectionMode(session) == 2;
	}

	/**
	 * True whenever the BROADCAST setting is not enabled.
	 */
	static boolean isBroadcastDisabled(Session session) {
		
		if (!session.isEnabled("BROADCAST"))
		return true;
		
		return false;
	}

	/**
	 * ADJUSTMENT=minimal always disables adjustment; otherwise adjustment follows manual
	 * selection.
	 */
	static boolean isAdjustmentNeeded(Session session)
	{
		if(session.hasValue("ADJUSTMENT", "minimal"))
			// off
			return false;

		if(getSelectionMode(session) == 2)
			// show
			return true;
		else
			// hide
			return false;
	}

	/**
	 * Leaves state at -2, the only value start accepts; nothing else sets -2, so start can succeed
	 * once per instance.
	 */
	private LoadBalancer(
		int overallTimeout,
		int activityTimeout,
		int resendTimeout,
		Logger logger)
	{
		this.overallTimeout = overallTimeout;
		this.activityTimeout = activityTimeout;
		this.resendTimeout = resendTimeout;

		this.logger = logger;

		state = -2;

		lock = new Object();

		pendingConnections = new Hashtable();
	}

	/* Returns the name of the published application or <code>null</code>.
	*/

	
	public final String getPubAppName()
	{
		return pubAppName;
	}

	/* Assigns the specified user credentials to this load balancing strategy.
	** The values are sent with the load balancing requests.
	**
	** @param userName The username to be used in inquiries.
	** @param password The password related to <code>userName</code>.
	*/
	
	public final void setUserCredentials(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	private boolean hasHosts()
	{
		// Host-list mode is marked solely by a non-null hosts array.
		return (hosts != null);
	}

	/* Returns <code>true</code> if a publish application was promised or
	** <code>false</code> if not.
	** If so, only data related to that application will be relayed.
	*/

	public final boolean hasPubAppName()
	{
		return (pubAppName != null);
	}

	public final int getWspOption()
	{
		return wspOption;
	}

	private boolean isTraceEnabled()
	{
		return (logger != null);
	}

	/**
	 * Appends the throwable's text to the message and logs it under info.lb; does nothing without
	 * a logger.
	 */
	private void logInfo(String key, Throwable e)
	{
		if(logger != null)
		{
			if(e != null)
				key = key + " (" + e + ")";
			logger.log("info.lb", key);
		}
	}

	/**
	 * Unlike logInfo, also posts MSG_ERROR with the message and throwable, so the callback's
	 * onError runs through the event pump even when no logger is set, unless load balancing was
	 * stopped.
	 */
	private void logError(String key, Throwable e)
	{
		if(logger != null)
		{
			if(e != null)
				key = key + " (" + e + ")";
			logger.log("error.lb", key);
		}

		EventPump.getInstance().post(new ConsumerEvent(
			this,
			this,
			new Object[] { callback, MSG_ERROR, key, e }));
	}

	/**
	 * Sets stopped before closing, so run, whose blocked receive fails on the closed socket,
	 * leaves its loop instead of reopening; clearing the field makes queued sendRequests calls see
	 * a different socket and return.
	 */
	private void closeDatagramSocket()
	{
		final DatagramSocket socket;
		stopped = true;
		socket = this.datagramSocket;
		if(socket != null)
		{
			socket.close();
			this.datagramSocket = null;
		}
	}

	/**
	 * Builds one query: the two header strings, then tags, each written as a length followed by a
	 * tag byte and its data. timeout is the WSP option for WSP queries and negative for UDP.
	 */
	private PacketWriter buildRequest(
		int timeout,
		int receivePort,
		byte[] extra)
	{
		PacketWriter request = new PacketWriter(512);
		request.reserveHeader(5);

		request.writeString("HOB LB");
		request.writeString("Q");

		// UDP queries send tag 0 with the extra byte 32; WSP queries send tag 0 with no data.
		if(timeout < 0)
		{
			request.writeTagLength(2);
			request.writeByte(0);
			request.writeByte(32);
		}
		else
		{
			request.writeTagLength(1);
			request.writeByte(0);
		}

		String user = userName;
		// A broadcast (UDP without a host list) reaches every host of the subnet, so it carries no
		// password.
		String pw = (timeout < 0 && !hasHosts()) ? null : password;
		// Tag 1 holds the user name and optional password, each followed by a 0 byte; a 5-byte
		// user with a 3-byte password gives length 1 + 5 + 1 + 3 + 1 = 11.
		if(user != null && user.length() > 0)
		{
			final byte[] userBytes = Utilities.toBytes(user);
			byte[] pwBytes = null;

			int length = 1 + userBytes.length + 1;
			if(pw != null && pw.length() > 0)
			{
				pwBytes = Utilities.toBytes(pw);
				length += pwBytes.length + 1;
			}

			request.writeTagLength(length);
			request.writeByte(1);

			request.writeBytes(userBytes);
			request.writeByte(0);
			if(pwBytes != null)
			{
				request.writeBytes(pwBytes);
				request.writeByte(0);
			}
		}

		String pubAppName = this.pubAppName;
		if(pubAppName != null)
		{
			final byte[] pubAppNameBytes = Utilities.toBytes(pubAppName);
			request.writeTagLength(1 + pubAppNameBytes.length);
			request.writeByte(2);
			request.writeBytes(pubAppNameBytes);
		}

		// WSP queries carry the option byte in tag 64; UDP queries instead name the receive port
		// in tag 7 when it is not 0, and run passes 0 for the broadcast query of the primary
		// socket.
		if(timeout >= 0)
		{
			request.writeTagLength(2);
			request.writeByte(64);
			request.writeByte(timeout);
		}
		else
		{
			if(receivePort != 0)
			{
				request.writeTagLength(3);
				request.writeByte(7);
				request.writeShort(receivePort);
			}
		}

		// Tag 8 carries the caller's extra bytes; run passes 8 random bytes per send round.
		if(extra != null)
		{
			request.writeTagLength(1 + extra.length);
			request.writeByte(8);
			request.writeBytes(extra);
		}

		request.finish();
		return request;
	}

	/**
	 * Addresses the bytes of the writer's buffer from request.start for request.length() bytes.
	 */
	private static DatagramPacket toPacket(
		PacketWriter request,
		InetAddress targetHost,
		int targetPort)
	{
		return new DatagramPacket(
			request.data,
			request.start,
			request.length(),
			targetHost,
			targetPort);
	}

	/**
	 * Called through dispatchEvent case 0 and synchronized with run's socket creation. In
	 * broadcast mode every live socket sends its query to broadcastAddress at port; in host-list
	 * mode the primary socket sends one query to each host from firstIndex up to hostCount.
	 */
	private synchronized void sendRequests(
		DatagramSocket[] sockets,
		PacketWriter[] requests)
	{
		if(sockets[0] != datagramSocket)
			// we were swapped out
			return;

		final String[] hosts = this.hosts;

		final Logger logger = this.logger;
		DatagramSocket socket;
		InetAddress targetAddress;
		int targetPort;
		String host;
		PacketWriter request;

		if(hosts == null)
		{
			int sends = 0;

			for(int i = 0; i < sockets.length; i++)
			{
				socket = sockets[i];
				if(socket != null)
				{
					if(isTraceEnabled())
					{
						logInfo(
							"sending request started with socket "
								+ socket.getLocalAddress(),
							null);
					}

					try
					{
						// The broadcast address is resolved for each socket, and a failure aborts
						// the whole round.
						targetAddress = InetAddress.getByName(broadcastAddress);
					}
					catch(UnknownHostException e)
					{
						logError("failed to get broadcast address", e);
						return;
					}

					targetPort = this.port;

					request = requests[i];
					if(isTraceEnabled())
					{
						logInfo(
							"sending broadcast to "
								+ targetAddress
								+ ":"
								+ targetPort,
							null);

						if(logger != null)
							logger.logData(
								8,
								request.data,
								request.start,
								request.length());
					}

					try {
						socket.send(toPacket(request, targetAddress, targetPort));
						sends++;
					}
					catch(IOException e)
					{
						// A socket that fails to send is cleared in this array, which run also
						// holds, so later rounds skip it; run refills slot 0 before each send.
						sockets[i] = null;
						logError("failed to send load balancing request on socket "
							+ socket.getLocalAddress(), e);
						// Slot 0 is the primary socket, which run still receives on and closes.
						if(i > 0)
							socket.close();
					}
				}
			}

			// When no socket could send, closeDatagramSocket ends the run and run then reports its
			// state.
			if(sends == 0)
				// all sockets failed
				closeDatagramSocket();

				
		}
		else // unicast to the hosts of the list
		{
			socket = sockets[0];
			request = requests[0];

			final int[] ports = this.ports;
			final Object[] addresses = this.resolvedAddresses;

			InetAddress address;
			int position = -1;
			int hostIndex;
			int port;

			if(isTraceEnabled())
			{
				logInfo(
					"sending request started with socket " + socket,
					null);
			}

			for(;;)
			{
				// The first pass restarts the round at firstIndex so that retired hosts are
				// skipped; the round ends when nextIndex reaches hostCount.
				synchronized(lock)
				{
					if(position < 0)
						nextIndex = firstIndex;

					position = nextIndex;
					if(position >= hostCount)
						return;

					hostIndex = hostOrder[position];
				}

				host = hosts[hostIndex];

				try
				{
					address = InetAddress.getByName(host);
				}
				catch(UnknownHostException e)
				{
					if(isTraceEnabled())
						logInfo(
							"failed to resolve hostname " + host,
							e);

					// nextIndex is advanced past this position and the unresolvable host is
					// swapped into the retired prefix, so the loop continues with the next host.
					synchronized(lock)
					{
						nextIndex++;
						// unresolvable hosts are not contacted again
						retireHost(position);
					}
					continue;
				}

				synchronized(lock)
				{
					// The resolved address is recorded so retireAddress can match this host's
					// reply to its position.
					addresses[hostIndex] = address;
					nextIndex++;
				}

				port = ports[hostIndex];

				try
				{
					if(isTraceEnabled())
					{
						logInfo(
							"sending request to "
								+ address
								+ ":"
								+ port,
							null);

						if(logger != null)
							logger.logData(
								8,
								request.data,
								request.start,
								request.length());
					}

						
					socket.send(toPacket(request, address, port));
				}
				catch(IOException e)
				{
				   	if(isTraceEnabled())
						logInfo(
							"failed to send request to "
								+ address
								+ ":"
								+ port,
							e);
					// A send failure ends the round; hosts not yet reached are tried again only
					// when a resend restarts at firstIndex.
					return;
				}
			}
		}
	}

	/**
	 * Shared by the three public start methods: stores the target, computes the absolute deadline,
	 * shuffles the host list, writes the WSP query when a socket is given and then starts the
	 * thread that runs run.
	 */
	private void start(
		Callback callback,
		int port,
		String[] hosts,
		int[] ports,
		Socket wspSocket,
		int wspOption)
	{
		Thread thread;

		// let's sanity check
		if(state != -2)
			throw new IllegalStateException(
				"load balancing is already running");

		this.callback = callback;

		this.port = port;
		this.hosts = hosts;
		this.ports = ports;

		long deadline;
		if(overallTimeout >= 0)
			deadline = System.currentTimeMillis() + overallTimeout;
		else
			deadline = Long.MAX_VALUE;
		this.deadline = deadline;

		broadcastSends = 0;
		socketFailures = 0;

		// With a host list, opening a fresh receive port may be retried once per host.
		if(hosts != null)
		{
			final int count = hosts.length;
			maxSocketFailures = count;
			resolvedAddresses = new InetAddress[count];
			final int[] hostOrder = new int[count];
			
			this.hostOrder = hostOrder;

			// initialize array to identity permutation
			for(int i = 0; i < count; i++)
				hostOrder[i] = i;

			// shuffle the host order
			for(int index = count; index > 0;)
			{
				// Each step swaps the last unfixed position with the one Utilities.randomInt picks
				// for the current count, then shrinks the count; 3 hosts take three swaps, over
				// counts 3, 2 and 1.
				final int rand = Utilities.randomInt(index--);
				final int h = hostOrder[index];
				hostOrder[index] = hostOrder[rand];
				hostOrder[rand] = h;
			}

			nextIndex = 0;
			firstIndex = 0;
			hostCount = count;
		}
		else
		{
			maxSocketFailures = 0;
		}

		servers = new Vector();

		// -1 marks a run in progress; a parsed result, stop or run's end overwrites it.
		state = -1;
		this.wspSocket = wspSocket;
		this.wspOption = wspOption;
		connected = false;

		if(wspSocket != null)
		{
			try
			{
				OutputStream wspOutput = wspSocket.getOutputStream();
				Logger logger = this.logger;
				if(logger != null)
				{
					logInfo(
						"WSP connected and authenticated, start loadbalancing now.",
						null);

					wspOutput = new LoggingOutputStream(wspOutput, logger, 8);
				}

				PacketWriter request =
					buildRequest(wspOption, 0, null);
				// The writer is rewound to its start so writeLength can fill the reserved header
				// with the total length before the packet is written.
				request.position = request.start;
				request.writeLength(request.length());
				request.prepare();
				request.writeTo(wspOutput);
				wspOutput.flush();
			}
			catch (IOException e)
			{
				// On failure no thread starts, and finish(2) reports the error result at once.
				logError("failed to send LB request to WSP", e);
				finish(2);
				return;
			}
		}

		String transport = (wspSocket != null) ? "WSP" : "UDP";
		thread = new Thread(this, "JWT - Load balancing" + " (" + transport + ")");
		// Both flags are set before the thread starts, so the loop runs and startFrom sees a
		// receiver already running.
		stopped = false;
		running = true;
		thread.start();
	}

	/* Executes a UDP broadcast load balancing for the specified port.
	**
	** @param callback The object that implements the events that occur
	** during load balancing.
	** @param port The port for load balancing broadcasts.
	*/

	
	public final synchronized void startBroadcast(
		Callback callback,
		int port)
	{
           // Broadcast mode: without a host list, run also opens one socket per IPv4 subnet and
           // sends to broadcastAddress at this port.
           start(callback, port, null, null, null, -1);
	}

	/* Executes an emesh load balancing for the specified hosts and ports.
	**
	** @param callback The object that implements the events that occur
	** during load balancing.
	** @param hosts The destinations (emesh hosts).
	** @param ports The destination ports.
	*/

	
	public final synchronized void startHostList(
		Callback callback,
		String[] hosts,
		int[] ports)
	{
	   // Host-list mode: port -1 is never sent to, since each host is addressed with its own entry
	   // in ports.
	   start(callback, -1, hosts, ports, null, -1);
	}

	/* Executes an emesh load balancing using a WSP connection.
	**
	** @param callback The object that implements the events that occur
	** during load balancing.
	** @param wspSocket The WSPSocket based emesh socket.
	** @param wspOption The value sent in the option tag of the request.
	*/

	public final synchronized void startWsp(
		Callback callback,
		Socket wspSocket,
		int wspOption)
	{
		// WSP mode: start writes the query on the socket, and run hands over to receiveWsp.
		start(callback, -1, null, null, wspSocket, wspOption);
	}

	/* Lists the servers found during load balancing in the order they were
	** discovered.
	*/

	
	public final synchronized Server[] getServers()
	{
		Vector servers = this.servers;
		// The receive thread adds servers under the vector's lock.
		synchronized(servers)
		{
			Server[] serverList = new Server[servers.size()];
			servers.copyInto(serverList);
			return serverList;
		}
	}

	/* Checks whether at least one server has been detected.
	**
	** @return <code>true</code> if one or more servers were found or
	** <code>false</code> otherwise.
	*/

	
	public final synchronized boolean hasServers()
	{
		return (!servers.isEmpty());
	}


	/**
	 * Returns the first of the first count servers with the strictly lowest load, so ties go to
	 * the earlier entry; null when count is 0.
	 */
	private static Server pickLeastLoaded(Server[] servers, int count)
	{
		int minLoad = Integer.MAX_VALUE;
		Server selected = null;

		for(int i = 0; i < count; i++)
		{
			Server server;
			if((server = servers[i]).load < minLoad)
			{
				selected = server;
				minLoad = selected.load;
			}
		}

		return selected;
	}

	/**
	 * Same rule as pickLeastLoaded, comparing the load of the server behind each entry.
	 */
	private static ScoredServer pickLeastLoadedApp(
		ScoredServer[] applications,
		int count)
	{
		int minLoad = Integer.MAX_VALUE;
		ScoredServer selected = null;

		for(int i = 0; i < count; i++)
		{
			Server server;
			if((server = applications[i].server).load < minLoad)
			{
				selected = applications[i];
				minLoad = selected.server.load;
			}
		}

		return selected;
	}

	
	/**
	 * Prefers servers reporting capacity above 0 and takes the least loaded among them; only when
	 * none has capacity is the least loaded of all chosen. For a server with load 100 and capacity
	 * 0 and one with load 300 and capacity 2, the 300 server wins.
	 */
	public static Server selectServer(Server[] servers)
	{
		Server[] candidates = new Server[servers.length];
		int candidateCount = 0;

		for(int i = 0; i < servers.length; i++)
		{
			Server server;
			if((server = servers[i]).capacity > 0)
				candidates[candidateCount++] = server;
		}

		if(candidateCount == 0)
			return pickLeastLoaded(servers, servers.length);

		return pickLeastLoaded(candidates, candidateCount);
	}

	
	/**
	 * Fills applications with each server's entry for pubAppName, in server order, and returns how
	 * many were found; the array needs room for servers.length entries.
	 */
	public static int collectApplications(
		Server[] servers,
		String pubAppName,
		ScoredServer[] applications)
	{
		int count = 0;

		for(int i = 0; i < servers.length; i++)
		{
			ScoredServer applicationEntry;
			if((applicationEntry = servers[i].getApplication(pubAppName)) != null)
				applications[count++] = applicationEntry;
		}

		return count;
	}

	
	/**
	 * Applies selectServer's rule to the first count entries, judging capacity per application and
	 * load per hosting server.
	 */
	public static ScoredServer selectApplication(
		ScoredServer[] applications,
		int count)
	{
		ScoredServer[] candidates = new ScoredServer[count];
		int candidateCount = 0;

		for(int i = 0; i < count; i++)
		{
			ScoredServer application;
			if((application = applications[i]).capacity > 0)
				candidates[candidateCount++] = application;
		}

		if(candidateCount == 0)
			return pickLeastLoadedApp(applications, count);

		return pickLeastLoadedApp(candidates, candidateCount);
	}

	
	/**
	 * State 3 makes deliverEvent drop every later message except the finish, which then reports 3;
	 * closing the socket ends the UDP loop, while a WSP receiver keeps reading until its reads end
	 * or fail.
	 */
	public final synchronized void stop()
	{
		state = 3;
		closeDatagramSocket();
	}

	/**
	 * Asks the WSP peer to connect to a literal address and port through tag 65, which holds the
	 * raw address bytes and the port; targets for which parseAddress returns null are rejected
	 * before anything is sent.
	 */
	final boolean sendConnectRequest(
		String targetHost,
		int targetPort)
	{
		byte[] address = Utilities.parseAddress(targetHost);
		if(address == null)
		{
			System.err.println("ulb_connect error: IPv4 or IPv6 address expected"
						+ " '"
						+ targetHost
						+ "'");
			return false;
		}

		PacketWriter request;
		request = new PacketWriter(37);
		request.reserveHeader(5);
		request.writeString("HOB LB");
		request.writeString("Q");

		// For an IPv4 target the tag length is 1 + 4 + 2 = 7.
		request.writeTagLength(1 + address.length + 2);
		request.writeByte(65);
		request.writeBytes(address);
		request.writeShort(targetPort);

		request.finish();
		request.position = request.start;
		request.writeLength(request.length());
		request.prepare();

		try
		{
			OutputStream wspOutput = wspSocket.getOutputStream();
			Logger logger = this.logger;

			if(logger != null)
			{
				logInfo(
					"sending connect request to WSP (destination "
						+ targetHost
						+ ":"
						+ targetPort
						+ ")",
					null);

				wspOutput = new LoggingOutputStream(wspOutput, logger, 8);
			}

			// connected is set before writing, so that a redirect reply read by the receive thread
			// ends the run instead of being added as a server.
			connected = true;
			request.writeTo(wspOutput);
			return true;
		}
		catch(IOException e)
		{
			logError("failed to send connect request to WSP", e);
		}

		return false;
	}

	/*
	** Starts the thread which is tracking the server from a WSP connection
	** and sends a connect request.
	**
	** @param host The host to connect.
	** @param port The port to connect.
	** @param session the session
	** @param callback the callback
	*/
	
    final synchronized boolean startFrom(String host, int port, Session session, Callback callback) {
		    
	this.callback = callback;
		
	logger = session.getLogger();

	ConnectionCheck connectionCheck = session.getConnectionCheck();
		
	// The socket comes from the session's connection check, so replies are read on the same
	// connection the connect request is written to.
	wspSocket = connectionCheck.socket;
	
		// A receive thread is started only when none is running; run takes the WSP path whenever
		// wspSocket is set.
		if (!running) {
		    Thread thread = new Thread(this, "JWT - Load balancing" + " (" + ((wspSocket != null) ? "WSP" : "UDP") + ")");
		    stopped = false;
			running = true;
			thread.start();
		}
		
	 return sendConnectRequest(host, port);	
    }
   
	
	/**
	 * Id 0 carries the sockets and packets that run hands to Dispatcher. Id 1 carries a Server
	 * whose applications are queried over TCP, falling back to the server's stored list on any
	 * error; each returned entry is posted as MSG_APPLICATION_ENTRY.
	 */
	public final void dispatchEvent(int id, Object argument)
	{
		switch(id)
		{
		case 0 :
			{
				Object[] argumentArray = (Object[])argument;
				sendRequests(
					(DatagramSocket[])argumentArray[0],
					(PacketWriter[])argumentArray[1]);
				break;
			}
		case 1 :
			{
				ScoredServer[] applications;

				Server server = (Server)argument;

				try
				{
					applications = queryServerApplications(server);
				}
				catch(Throwable t)
				{
					applications = server.getApplications();
				}

				if(applications != null)
				{
					for(int i = 0; i < applications.length; i++)
						notifyAppEntry(
							applications[i]);
				}

				break;
			}
		}
	}

	/**
	 * Queries the server's info port over TCP with one request per application that
	 * server.nextApplication yields for this socket, and posts each application after its reply is
	 * read; a server without an info port or address returns its stored list instead.
	 */
	private ScoredServer[] queryServerApplications(Server server)
		throws IOException
	{
		Socket socket;

		OutputStream output;
		InputStream input;
		PacketWriter request;
		InputBuffer inputBuffer;
		PacketReader reply, entry;

		if((server.infoPort == -1) || (server.address == null))
			return server.getApplications();

		ScoredServer application ;
		PacketReader entries;
		int length;

		socket = new Socket(server.address, server.infoPort);

		try
		{
			while((application = server.nextApplication(socket)) != null)
			{
				// Each wait for a reply is limited to 3000 ms.
				socket.setSoTimeout(3000);
			
				// The request is a 2-byte total length, type byte 3 and the application name; the
				// length is written at position 0 once the body is complete.
				request = new PacketWriter(512);
				request.reserveHeader(0);
				request.skip(2);
				request.writeByte(3);
				request.writeText(application.name);
				request.finish();
				request.position = 0;
				request.writeShort(request.end);

				output = socket.getOutputStream();
				request.writeTo(output);
				output.flush();
				
				input = socket.getInputStream();
				inputBuffer = new InputBuffer(input, 8192);

				reply = new PacketReader(inputBuffer);

				// read the total length as a big-endian 32 bit value
				int position = reply.position;
				if(position + 4 > reply.limit)
				{
					reply.fill(4);
					position = reply.position;
				}
				// Worked value: bytes 00 00 01 0A give 266, so 262 bytes of entries follow the 4
				// length bytes.
				byte[] bytes = reply.buffer;
				reply.position += 4;
				length = (bytes[position] & 0xff) << 24
					| (bytes[position + 1] & 0xff) << 16
					| (bytes[position + 2] & 0xff) << 8
					| bytes[position + 3] & 0xff;

				// lengths of the form 0x0004FFxx are treated as an empty reply
				if((length & 0xFFFFFF00) == 0x0004FF00)
				{
					length = 4;
				}

				if((length -= 4) > 0)
				{
					entries = new PacketReader(reply, length);

					while(entries.hasRemaining())
					{
						// Each entry length counts its own 2 length bytes, hence the subtraction.
						length = entries.readShort() - 2;
						entry = new PacketReader(entries, length);

						switch(entry.readByte())
						{
						case 3 :
							{
								byte[] skipped =
									new byte[entry.remaining()];
								entry.readFully(skipped, 0, skipped.length);
								break;
							}
						case 4 :
							{
								byte[] skipped =
									new byte[entry.remaining()];
								entry.readFully(skipped, 0, skipped.length);
								break;
							}
						case 5 :
							{
								String name;
								Vector names =	new Vector();

								// Names are read until the entry ends or an empty name is read.
								while((entry.hasRemaining())
									&& ((name = entry.readCString(entry.remaining())).length() != 0))
								{
									names.addElement(name);
								}

								Utilities.sort(names);
								break;
							}
						case 255 :
							{
								if (isTraceEnabled()) 
								{
								logInfo(
									"failed to load icon from "
										+ socket.getInetAddress()
										+ ":"
										+ socket.getPort() 
								  		+ " (errcode=" 
								  		+ entry.readByte() 
								  		+ ")",
										  null);
								}
								break;
							}
						default :
							break;
						}
					}
				}

				server.queryCompleted();
				notifyAppEntry(application);
			}
		}
		finally
		{
			// Runs on every exit, including a read timeout: the socket goes back to the server and
			// the server's pending entry is removed under this object's lock, then the socket is
			// closed.
			synchronized(this)
			{
				server.releaseSocket(socket);
				pendingConnections.remove(server);
			}
			socket.close();
		}

		return null;
	}

	/**
	 * Moves the host at position index into the retired prefix by swapping it with the entry at
	 * firstIndex and growing the prefix by one. For order [2, 0, 1] with firstIndex 0, retiring
	 * position 1 gives [0, 2, 1] with firstIndex 1. Positions already below firstIndex are left as
	 * they are; callers hold lock.
	 */
	private void retireHost(int index)
	{
		final int[] hostOrder;
		final int firstIndex;
		final int hostAtIndex;
		final int hostAtFirstIndex;

		if(index < (firstIndex = this.firstIndex))
			return;

		this.firstIndex = firstIndex + 1;

		hostOrder = this.hostOrder;
		hostAtIndex = hostOrder[index];
		hostAtFirstIndex = hostOrder[firstIndex];
		hostOrder[firstIndex] = hostAtIndex;
		hostOrder[index] = hostAtFirstIndex;
	}

	/**
	 * Searches down from nextIndex - 1 for a host sent to this round whose resolved address and
	 * port match the reply's sender, and retires it. No match returns false and run drops the
	 * reply. A second reply from a retired host still returns true, as retireHost leaves it alone,
	 * and parseResponse then finds a duplicate address.
	 */
	private boolean retireAddress(InetAddress address, int port)
	{
		final int[] hostOrder = this.hostOrder;
		final Object lock;

		final Object[] addresses = resolvedAddresses;
		final int[] ports = this.ports;

		synchronized(lock = this.lock)
		{
			int i = this.nextIndex;
			int index;

			do
			{
				if(--i < 0)
					return false;
				index = hostOrder[i];
				if(
					addresses[index].equals(address)
						&& ports[index] == port)
					break;
			} while(true);

			retireHost(i);

			return true;
		}
	}

	public final void run() 
	{
		Socket wspSocket = this.wspSocket;
		// without a WSP socket the servers are queried via UDP
		// (broadcast or host list)
		if(wspSocket == null) 
		{
			final DatagramPacket datagramPacket =
				new DatagramPacket(new byte[1536], 1536);

			DatagramSocket[] datagramSockets = null;
			DatagramSocket datagramSocket = null;
			final long deadline = this.deadline;
			final int activityTimeout = this.activityTimeout;
			final int resendTimeout = this.resendTimeout;
			// wait time once all hosts of the list have answered
			final int quietWaitTime =
				hasHosts() ? (hasPubAppName() ? 500 : 0) : -1;
			// sendTime is the scheduled resend time and receiveTimeout the end of the activity or
			// quiet wait; Long.MAX_VALUE means not set.
			long sendTime = Long.MAX_VALUE;
			long receiveTimeout = Long.MAX_VALUE;
			long now;
			int receivePort = 0;
			boolean sendBroadcast = true;
			long timeLeft;

	loop:
			while(!stopped)
			{
	retry:
				{
					try
					{
						// The primary socket is opened on the port it last used, or any free port
						// the first time, and published to this.datagramSocket under this object's
						// lock so that stop and sendRequests see it.
						if(datagramSocket == null)
						{
							try
							{
								synchronized(this)
								{
									if(stopped)
										break loop;
									datagramSocket = new DatagramSocket(receivePort);
									receivePort = datagramSocket.getLocalPort();
									this.datagramSocket = datagramSocket;
									if(isTraceEnabled())
									{
										logInfo(
											"UDP socket created "
												+ datagramSocket.getLocalAddress()
												+ ":"
												+ receivePort,
											null);
									}
								}
							}
							catch(SocketException se)
							{
								logError("unable to open datagram socket", se);

								// retry with any free port only if a previously
								// used port could not be opened again
								if(receivePort != 0 && ++socketFailures <= maxSocketFailures)
									break retry;

								break loop;
							}
						}

						// The extra sockets are opened once per run: in broadcast mode, one socket
						// bound to the first IPv4 address of each subnet that opens, placed after
						// the primary socket in slot 0.
						if(datagramSockets == null)
						{
							if(!hasHosts())
							{
								int subnetCount;
								final Object[] subnets = NetworkInfo.getInstance().getSubnets();
								InetAddress[] subnetAddresses;
								InetAddress subnetAddress;
								final Vector sockets =
									new Vector(subnetCount = ((subnets == null) ? 0 : subnets.length));

								for(int i = 0; i < subnetCount; i++)
								{
									subnetAddresses = NetworkInfo.getInstance().getAddresses(subnets[i]);
									for(int j = 0; j < subnetAddresses.length; j++)
									{
										subnetAddress = subnetAddresses[j];

										if(NetworkInfo.getInstance().isIPv6(subnetAddress))
										{
											if(isTraceEnabled())
												logInfo(
													"skipping IPv6 address for"
														+ " subnet ["
														+ subnetAddress
														+ "]/"
														+ subnets[i],
													null);
											continue;
										}

										if(isTraceEnabled())
										{
											logInfo(
												"try to open datagram socket for"
													+ " subnet ["
													+ subnetAddress
													+ "]/"
													+ subnets[i],
												null);
										}

										try
										{
											sockets.addElement(
												new DatagramSocket(0, subnetAddress));
											break;
										}
										catch(SocketException e)
										{
											if(isTraceEnabled())
											{
												logInfo(
													"unable to open datagram socket for"
														+ " subnet ["
														+ subnetAddress
														+ "]/"
														+ subnets[i],
													e);
											}
										}
									}
								}

								datagramSockets =
									new DatagramSocket[1 + sockets.size()];
								Utilities.copyInto(sockets, 0, datagramSockets, 1, sockets.size());
							}
							else
								datagramSockets = new DatagramSocket[1];
						}

						// Slot 0 is refreshed each pass because the primary socket can be reopened
						// and a failed send clears the slot.
						datagramSockets[0] = datagramSocket;

						now = System.currentTimeMillis();

						// Once the scheduled resend time has passed, another query is sent unless
						// every listed host has already answered.
						if(sendTime != Long.MAX_VALUE && now >= sendTime)
						{
							synchronized(this.lock)
							{
								// with a host list, resend only while not all
								// hosts were retired
								if(!hasHosts()
									|| firstIndex < hostCount)
								{
									sendBroadcast = true;
								}
							}

							sendTime = Long.MAX_VALUE;
						}

						if(sendBroadcast)
						{
							// Fresh random bytes go into tag 8 of each round's queries.
							byte[] oemTime = new byte[8];
							NetworkInfo.nextBytes(oemTime, 0, oemTime.length);

							PacketWriter broadcastRequest;
							PacketWriter directedRequest;

							if(!hasHosts()) // only allow broadcast if we have no host list
							{
								broadcastRequest = buildRequest(-1, 0, oemTime);
								directedRequest =
									buildRequest(
										-1,
										receivePort,
										oemTime);
							}
							else
								broadcastRequest =
									directedRequest =
										buildRequest(
											-1,
											receivePort,
											oemTime);

							// Slot 0, the primary socket, gets the broadcast query, and each
							// subnet socket gets the directed one naming receivePort, the port run
							// receives on.
							final int count = datagramSockets.length;
							PacketWriter[] packets = new PacketWriter[count];
							packets[0] = broadcastRequest;
							for(int i = 1; i < count; i++)
								packets[i] = directedRequest;

							Dispatcher.dispatch(
								this,
								0,
								new Object[] { datagramSockets, packets });

							sendTime = Long.MAX_VALUE;

							// Only the first send schedules a resend: with resendTimeout 2000, a
							// query sent at t is repeated at t + 2000, after which sendTime stays
							// unset.
							if(resendTimeout >= 0)
							{
								broadcastSends++;
								if(broadcastSends <= 1)
									sendTime =
										System.currentTimeMillis() + resendTimeout;
							}

							sendBroadcast = false;
						}

						// The socket timeout is the time left until the earlier of the activity or
						// quiet limit and the overall deadline, cut short to wake for a pending
						// resend. Example: now 1000, deadline 21000 and sendTime 3000 give a 2000
						// ms wait.
						final long limit = Math.min(receiveTimeout, deadline);
						if(limit != 0)
						{
							timeLeft = limit - now;

							if(timeLeft <= 0)
							{
								if(isTraceEnabled())
									logInfo("UDP timeout occurred.", null);
								break loop;
							}

							if(sendTime < limit)
							{
								// At least 1 ms, because a timeout of 0 would make receive block
								// without limit.
								timeLeft = Math.max(sendTime - now, 1);
							}

							datagramSocket.setSoTimeout((int)(timeLeft)); 
						}

						// The length is reset because each receive shrinks it to the size of the
						// datagram just read.
						datagramPacket.setLength(1536);
						datagramSocket.receive(datagramPacket);

						InetAddress from = datagramPacket.getAddress();
						byte[] receivedBytes = datagramPacket.getData();
						int receivedOffset = datagramPacket.getOffset();
						int receivedLength = datagramPacket.getLength();

						if(isTraceEnabled())
						{
							logInfo(
								"received response from "
									+ from
									+ ":"
									+ datagramPacket.getPort(),
								null);

							if(this.logger != null)
								this.logger.logData(
									7,
									receivedBytes,
									receivedOffset,
									receivedLength);
						}

						try
						{
							// With a host list, replies from senders that match no host queried
							// this round are dropped before parsing.
							if(hasHosts()
								&& !retireAddress(
									from,
									datagramPacket.getPort()))
								continue;

							final int parseResult =
								parseResponse(
									new PacketReader(
										receivedBytes,
										receivedOffset,
										receivedOffset + receivedLength),
									from);

							// A non-negative result (1 for a redirect, 2 for an error) ends the
							// run with that state.
							if(parseResult >= 0)
							{
								this.state = parseResult;
								break loop;
							}

							// Once every listed host has answered, the wait shrinks to
							// quietWaitTime, 500 ms with a published application and otherwise 0,
							// which ends the run at the next check; otherwise each reply restarts
							// the activity timeout.
							if(quietWaitTime >= 0
								&& firstIndex == hostCount)
								receiveTimeout =
									System.currentTimeMillis() + quietWaitTime;
							else if(activityTimeout >= 0)
								receiveTimeout =
									System.currentTimeMillis() + activityTimeout;

							continue;
						}
						catch(Throwable e)
						{
							// A malformed reply is reported and skipped, and collection goes on.
							Utilities.report(e);

							if(isTraceEnabled())
								logInfo(
									"failed to parse response packet from "
										+ from.getHostAddress(),
									e);
							continue;
						}
					}
					catch(InterruptedIOException e)
					{
						if(isTraceEnabled())
							logInfo("timeout occurred", e);

						// timeout occurred: can we resend a request?

						now = System.currentTimeMillis();
						// A timeout ends the run unless it was the wait for a due resend: being
						// past the deadline, past the activity limit, or having no resend due all
						// stop it; otherwise the loop goes round and sends again.
						if(now >= deadline
							|| now >= receiveTimeout
							|| now < sendTime)
							// no: give up and exit thread
							break loop;

						continue;
					}
					catch(IOException e)
					{
						// Other socket errors, including the one a socket closed by stop raises,
						// drop the primary socket; the next pass reopens it on the same port
						// unless stopped is set.
						if(datagramSocket != null)
						{
							datagramSocket.close();
							datagramSocket = null;
						}

						continue;
					}
				}

				// Reached only by break retry after the old port could not be reopened: the next
				// socket takes any free port, and a new query goes out naming it.
				receivePort = 0;
				sendBroadcast = true;
			}

			if(datagramSocket != null)
				datagramSocket.close();

			// Slot 0 is the primary socket closed above; only the subnet sockets are closed here.
			if(datagramSockets != null)
			{
				for(int i = 1; i < datagramSockets.length; i++)
				{
					if((datagramSocket = datagramSockets[i]) != null)
					{
						datagramSocket.close();
						datagramSocket = null;
					}
				}
			}

			// A run that ends without a parsed result reports 0, while 3 from stop is kept.
			if(this.state < 0)
				this.state = 0;

			finish(this.state);
		}
		else  receiveWsp(wspSocket);
	}

	/**
	 * Reads length-prefixed replies from the WSP socket until parseResponse returns a result; any
	 * exception gives result 2.
	 */
	private void receiveWsp(Socket socket)
	{
		int result, length;
		InputStream wspInput;
		Logger logger;
		PacketReader input, response;
		logger = this.logger;

		try
		{
			wspInput = socket.getInputStream();
			if(logger != null)
			{
				logInfo("LB receiver for WSP started", null);
				wspInput = new LoggingInputStream(wspInput, logger, 7);
			}

			input =
				new PacketReader(
					new InputBuffer(wspInput, 2048));

			do
			{
				length = input.readLength();
				response = new PacketReader(input, length);
			}
			while((result = parseResponse(response, null)) < 0);
		}
		catch(Throwable t)
		{
			Utilities.report(t);
			logError("WSP connection failed", t);
			result = 2;
		}
	// A state already set, such as 3 from stop, takes precedence over the read result.
	if(state < 0)
			state = result;

		finish(state);
	}

	/**
	 * Decodes one reply into a Server and returns -1 to keep collecting, 1 when a redirect ends
	 * the run, or 2 on a reported error. from is the UDP sender, null for WSP, and supplies the
	 * server address when no address tag is present.
	 */
	private int parseResponse(PacketReader response, InetAddress from)
	{
		int length;
		PacketReader tag;

		int type;
		boolean redirected = false;

		Server server;

		if(!(response.readFixedString(7).equals("HOB LB")))
		{
			if(isTraceEnabled())
				logInfo("invalid header in response", null);
			return -1;
		}

		if(!(response.readFixedString(2).equals("R")))
		{
			if(isTraceEnabled())
				logInfo("invalid type in response", null);
			return -1;
		}

		server = new Server(from);

		// Each tag is read through a reader limited to the tag's length.
		while(response.hasRemaining())
		{
			length = response.readLength();
			tag = new PacketReader(response, length);

			switch((type = tag.readByte()))
			{
			case 0 :
				{
					// The reported load is capped at 10000.
					server.load =
						Math.min(tag.readShort(), 10000);
					break;
				}
			case 1 :
				tag.readShort();
				tag.readShort();
				tag.readShort();
				break;
			case 8 :
				{
					// Tag 8 starts with the capacity; the two shorts after it are read and not
					// kept.
					server.capacity =
						tag.readShort();
					tag.readShort();
					tag.readShort();
					break;
				}
			case 10 :
				tag.readByte();
				break;
			case 11 :
				tag.readShort();
				break;
			case 12 :
				server.serverName =
					tag.readString(tag.remaining(), false);
				break;
			case 13 :
				server.domainName =
					tag.readString(tag.remaining(), false);
				break;
			case 14 :
				server.netbiosName =
					tag.readString(tag.remaining(), false);
				break;
			case 15 :
			case 32 :
			case 33 :
				break;
			case 16 :
				server.port = tag.readShort();
				break;
			case 17 :
				server.alternatePort = tag.readShort();
				break;
			case 18 :
				{
					// The tag holds raw address bytes followed by a 2-byte port, so the address is
					// everything but the last 2 bytes; when formatAddress returns null, the port
					// is left unread.
					byte[] ipAddressRaw =
						new byte[tag.remaining() - 2];
					tag.readFully(
						ipAddressRaw,
						0,
						ipAddressRaw.length);

					String ipAddress =
						Utilities.formatAddress(ipAddressRaw, ipAddressRaw.length);
					if(ipAddress == null)
					{
						if(isTraceEnabled())
							logInfo("invalid IP address", null);
					}
					else
					{
						server.hostAddress = ipAddress;
						server.port = tag.readShort();
					}
					break;
				}
			case 26 :
				server.groupName =
					tag.readString(tag.remaining(), false);
				break;
			case 48 :
				{
					// Application tags are only used when a published application was requested;
					// otherwise they are logged and skipped.
					if(!hasPubAppName())
					{
						if(isTraceEnabled())
							logInfo("invalid application tag", null);
						break;
					}

					ScoredServer application = new ScoredServer();
					PacketReader element;

					// The entry starts with the requested name, which element 0 may replace; it is
					// kept only when the names match, and an empty requested name accepts any
					// application.
					application.name = this.pubAppName;

					while(tag.hasRemaining())
					{
						length = tag.readLength();
						element = new PacketReader(tag, length);

						switch(element.readByte())
						{
						case 0 :
							application.name =
								element.readString(element.remaining(), false);
							break;
						case 1 :
							application.description =
								element.readString(element.remaining(), false);
							break;
						case 2 :
							application.path =
								element.readString(element.remaining(), false);
							break;
						case 8 :
							application.capacity = element.readShort();
							element.readShort();
							element.readShort();
							break;
						default :
							break;
						}
					}

					if ((this.pubAppName == null || this.pubAppName.equals("")) || this.pubAppName.equals(application.name))
					{
						server.addApplication(application);
					}
					else 
				 {
						if(isTraceEnabled())
							logInfo(
								"invalid application name",
								null);
					}
					break;
				}	
			
			case 56 :
				{
					tag.readString(tag.remaining(), false);
					break;
				}
			case 57 :
				{
					server.infoPort = tag.readShort();
					break;
				}
			case 72 :
				{
					redirected = true;

					// Same layout as tag 18, address bytes then a 2-byte port, but an address
					// formatAddress rejects ends the run with error 2.
					byte[] hostRaw = new byte[tag.remaining() - 2];
					tag.readFully(hostRaw, 0, hostRaw.length);
					String hostName = Utilities.formatAddress(hostRaw, hostRaw.length);

					if(hostName == null)
					{
						logError("invalid IP address", null);
						return 2;
					}

					int portNumber = tag.readShort();
					server.hostAddress = hostName;
					server.port = portNumber;
					break;
				}
			case 73 :
			case 74 :
				{
					// Error code 1 uses the rejection text; any other code is appended to the
					// generic error text.
					int errorCode = tag.readShort();
					final String msg;

					if(errorCode == 1)
					{
						msg = Strings.get(Strings.lbRejectedText);
					}
					else
					{
						msg = Strings.lbErrorText + errorCode;
					}

					logError(msg, null);
					return 2;
				}
			default :
				if(isTraceEnabled())
					logInfo(
						"unknown tag 0x" + Integer.toHexString(type),
						null);
				break;
			}
		}
		// A redirect ends the run with 1; the server is recorded and posted first unless a connect
		// request was already sent.
		if(redirected)
		{
			if(connected)
				return 1;

			servers.addElement(server);
			if(!hasPubAppName())
				notifyServer(server);
			else
			{
				ScoredServer application =
					server.getApplication(this.pubAppName);
				if(application != null)
					notifyApplication(application);
			}

			return 1;
		}

		// Without an address tag the UDP sender's address is used, and a WSP reply without one is
		// dropped.
		if(server.hostAddress == null)
		{
			if(from == null)
			{
				if(isTraceEnabled())
					logInfo("no address in response", null);
				return -1;
			}

			server.hostAddress = from.getHostAddress();
		}

		if(server.load == -1)
		{
			if(isTraceEnabled())
				logInfo("no load tag in response", null);
			return -1;
		}
		else
		{
			Vector serverList;
			Server candidateServer = null;
			int serverCount;
			boolean duplicateAddress;

			serverCount = (serverList = servers).size();
			duplicateAddress = false;

			String netbiosName = server.netbiosName;

			newServer:
			{
				for(int i = 0; i < serverCount; i++)
				{
					// A second reply from an address already listed is not added again; in
					// published application mode its new applications are merged into the stored
					// server and each one added is posted.
					if((candidateServer = (Server)serverList.elementAt(i)).hostAddress.equals(server.hostAddress))
					{
						duplicateAddress = true;
						break;
					}
				}

				if(duplicateAddress)
				{
					if (
						((server.applications != null)) && hasPubAppName()
						)
					{
						Vector applications =
							server.applications;
						int applicationCount =
							applications.size();

						for(int i = 0; i < applicationCount; i++)
						{
							ScoredServer application =
								(ScoredServer)applications.elementAt(
									i);

							if(!candidateServer.addApplication(application))
							{
								if(isTraceEnabled())
									logInfo(
										"duplicate application response '"
											+ application.name
											+ "' from "
											+ server.hostAddress,
										null);
								continue;
							}

							if(isTraceEnabled())
								logInfo(
									"new application entry '"
										+ application.name
										+ "' from "
										+ server.hostAddress
										+ "/"
										+ server.netbiosName,
									null);
							notifyApplication(application);
						}

						return -1;
					}
					else
					{
						if(isTraceEnabled())
							logInfo(
								"duplicate server response from "
									+ server.hostAddress,
								null);
						return -1;
					}
				}

				// Servers at different addresses that share a NetBIOS name are both flagged
				// ambiguous and still listed.
				if(netbiosName != null)
				{
					for(int i = 0; i < serverCount; i++)
					{
						candidateServer = (Server)serverList.elementAt(i);

						if(netbiosName.equals(candidateServer.netbiosName))
						{
							candidateServer.ambiguous = true;
							server.ambiguous = true;

							if(isTraceEnabled())
								logInfo(
									"ambiguous NETBIOS name '"
										+ netbiosName
										+ "' found between "
										+ candidateServer.netbiosName
										+ " and "
										+ server.netbiosName,
									null);
						}
					}
				}

				serverList.addElement(server);

				// Without a published application the new server itself is posted after the block;
				// with one, only its applications are posted, and a server carrying none is listed
				// without any notice.
				if(!hasPubAppName())
					break newServer;

				Vector applications =
					server.applications;
				if(applications == null)
					return -1;
				int applicationCount = applications.size();

				for(int i = 0; i < applicationCount; i++)
				{
					ScoredServer application =
						(ScoredServer)applications.elementAt(i);
					if(isTraceEnabled())
						logInfo(
							"new application entry '"
								+ application.name
								+ "' from "
								+ server.hostAddress
								+ "/"
								+ server.netbiosName,
							null);
					notifyApplication(application);
				}

				return -1;
			}

			if(isTraceEnabled())
				logInfo(
					"new server entry "
						+ server.hostAddress
						+ "/"
						+ server.netbiosName,
					null);
			notifyServer(server);
			return -1;
		}
	}

	/**
	 * Notifications are posted to EventPump instead of calling the callback directly, so every
	 * callback call goes through deliverEvent.
	 */
	private void notifyServer(Server arg)
	{
		EventPump.getInstance().post(new ConsumerEvent(
			this,
			this,
			new Object[] { callback, MSG_SERVER, arg }));
	}

	private void notifyApplication(ScoredServer arg)
	{
		EventPump.getInstance().post(new ConsumerEvent(
			this,
			this,
			new Object[] { callback, MSG_NEW_APPLICATION, arg }));
	}

	/**
	 * Posts MSG_FINISHED with the result; deliverEvent resets state and running when it arrives.
	 */
	private void finish(int arg)
	{
		if(isTraceEnabled())
			logInfo(
				"load balancing finished with action " + arg,
				null);

		EventPump.getInstance().post(new ConsumerEvent(
			this,
			this,
			new Object[] { callback, MSG_FINISHED, new Integer(arg)}));
	}

	private void notifyAppEntry(ScoredServer arg)
	{
		EventPump.getInstance().post(new ConsumerEvent(
			this,
			this,
			new Object[] { callback, MSG_APPLICATION_ENTRY, arg }));
	}

	/* Complies with the <code>deliverEvent()</code> method of the
	** <code>EventConsumer</code> interface.
	*/
	
	public final void deliverEvent(Object source, Object argument)
	{
		// Unpacks the callback, the message kind and its payload as posted by the notify methods;
		// after stop (state 3), every kind except 4 is dropped.
		Object[] argumentArray = ((Object[])argument);
		Callback callback = ((Callback)argumentArray[0]);
		int commandIdentifier = (Integer)argumentArray[1];
		int stateInfo = this.state;

		if(commandIdentifier != 4 && stateInfo == 3)
			return;

		switch (commandIdentifier)
		{
		case 0 : 
			callback.onMessage((String)argumentArray[2], (String)argumentArray[3]);
		 	return;
		case 1 : 
			callback.onError((String)argumentArray[2], (Throwable)argumentArray[3]);
		 	return;
		case 2 : 
			callback.onServer((Server)argumentArray[2]);
		 	return;
		case 3 : 
			callback.onApplication((ScoredServer)argumentArray[2]);
		 	return;
		case 4 : 

			// a stopped load balancing reports its stop state
			if(stateInfo != 3)
				stateInfo = ((Integer)argumentArray[2]);

			callback.onFinished(this, stateInfo);

			// Resetting running lets startFrom start a new receive thread; start still refuses,
			// since it requires state -2.
			this.state = -1;
			running = false;

			return;
		case 5 : 

			return;
		default :
			return;
		}

	}
}
