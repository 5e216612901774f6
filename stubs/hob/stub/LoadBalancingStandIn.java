/*
 * STAND-IN, not the real servers: plays the load balancing servers, the WSP gateway and the
 * servers' info port on this machine, answering from the list of servers it is given. For tests
 * and tries only.
 */
package hob.stub;

import hob.cuc.InputBuffer;
import hob.cuc.PacketReader;
import hob.cuc.PacketWriter;
import hob.cuc.Utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LoadBalancingStandIn implements Closeable
{
	/* One server of the list: name,address,port,load,capacity[,application...] */
	static final class Entry
	{
		final String name;
		final byte[] address;
		final int port;
		final int load;
		final int capacity;
		final List<String> applications;

		Entry(String text)
		{
			String[] fields = text.split(",");
			name = fields[0];
			address = Utilities.parseAddress(fields[1]);
			port = Integer.parseInt(fields[2]);
			load = Integer.parseInt(fields[3]);
			capacity = Integer.parseInt(fields[4]);
			applications = Arrays.asList(fields).subList(5, fields.length);
		}

		/* The applications named by a request: all for an empty name, none without a name. */
		List<String> published(String requested)
		{
			List<String> list = new ArrayList<String>();
			for(String application : applications)
			{
				if(requested != null && (requested.isEmpty() || requested.equals(application)))
					list.add(application);
			}
			return list;
		}
	}

	/* The tags of a request that the stand-in looks at. */
	static final class Request
	{
		String application;
		int replyPort;
		int option = -1;
		byte[] connectAddress;
		int connectPort;

		Request(PacketReader packet)
		{
			if(!packet.readFixedString(7).equals("HOB LB") || !packet.readFixedString(2).equals("Q"))
				throw new IllegalArgumentException("not a load balancing request");
			while(packet.hasRemaining())
			{
				PacketReader tag = new PacketReader(packet, packet.readLength());
				switch(tag.readByte())
				{
				case 2:
					application = tag.readString(tag.remaining(), false);
					break;
				case 7:
					replyPort = tag.readShort();
					break;
				case 64:
					option = tag.readByte();
					break;
				case 65:
					connectAddress = new byte[tag.remaining() - 2];
					tag.readFully(connectAddress, 0, connectAddress.length);
					connectPort = tag.readShort();
					break;
				default:
					break;
				}
			}
		}
	}

	private final List<Entry> servers = new ArrayList<Entry>();
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	private final int infoPort;

	/* Answers UDP requests on udpPort for all servers and on each server's own port for that
	** server, the WSP gateway on wspPort and the info queries on infoPort. */
	public LoadBalancingStandIn(int udpPort, int wspPort, int infoPort, String... serverList) throws IOException
	{
		this.infoPort = infoPort;
		for(String text : serverList)
			servers.add(new Entry(text));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serveUdp(new DatagramSocket(udpPort, loopback), servers);
		for(Entry server : servers)
			serveUdp(new DatagramSocket(server.port, loopback), Arrays.asList(server));
		ServerSocket wsp = new ServerSocket(wspPort, 50, loopback);
		ServerSocket info = new ServerSocket(infoPort, 50, loopback);
		sockets.add(wsp);
		sockets.add(info);
		start(() -> accept(wsp, true));
		start(() -> accept(info, false));
	}

	public static void main(String[] args) throws Exception
	{
		new LoadBalancingStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
			Arrays.copyOfRange(args, 3, args.length));
		System.out.println("load balancing stand-in: UDP " + args[0] + ", WSP " + args[1] + ", info " + args[2]
			+ ", " + (args.length - 3) + " servers");
		Thread.currentThread().join();
	}

	public void close() throws IOException
	{
		for(Closeable socket : sockets)
			socket.close();
	}

	private static void start(Runnable task)
	{
		Thread thread = new Thread(task, "stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void serveUdp(DatagramSocket socket, List<Entry> answering)
	{
		sockets.add(socket);
		start(() ->
		{
			DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
			while(!socket.isClosed())
			{
				try
				{
					socket.receive(packet);
					Request request = new Request(new PacketReader(packet.getData(), 0, packet.getLength()));
					int port = (request.replyPort != 0) ? request.replyPort : packet.getPort();
					for(Entry server : answering)
					{
						PacketWriter response = response(server, request);
						if(response != null)
							socket.send(new DatagramPacket(response.data, response.start, response.length(), packet.getAddress(), port));
					}
				}
				catch(IOException | RuntimeException e)
				{
					if(!socket.isClosed())
						e.printStackTrace();
				}
			}
		});
	}

	private void accept(ServerSocket listener, boolean wsp)
	{
		while(!listener.isClosed())
		{
			try
			{
				Socket connection = listener.accept();
				start(() ->
				{
					try(Socket s = connection)
					{
						if(wsp)
							serveWsp(s);
						else
							serveInfo(s);
					}
					catch(IOException | RuntimeException e)
					{
						// the client closed the connection
					}
				});
			}
			catch(IOException e)
			{
				// closed
			}
		}
	}

	/* Option 0 lists the servers and waits for a connect request; any other option gets the
	** least loaded server's redirect at once. */
	private void serveWsp(Socket connection) throws IOException
	{
		PacketReader stream = new PacketReader(new InputBuffer(connection.getInputStream(), 2048));
		OutputStream output = connection.getOutputStream();
		for(;;)
		{
			Request request = new Request(new PacketReader(stream, stream.readLength()));
			Entry target = null;
			if(request.connectAddress != null)
			{
				for(Entry server : servers)
				{
					if(Arrays.equals(server.address, request.connectAddress) && server.port == request.connectPort)
						target = server;
				}
			}
			else if(request.option == 0)
			{
				for(Entry server : servers)
				{
					PacketWriter response = response(server, request);
					if(response != null)
						send(response, output);
				}
				continue;
			}
			else
			{
				for(Entry server : servers)
				{
					if(response(server, request) != null && (target == null || server.load < target.load))
						target = server;
				}
			}
			PacketWriter answer;
			if(target != null)
			{
				answer = response(target, request);
				answer.position = answer.end;
				tag(answer, 72, target.address, shorts(target.port));
			}
			else
			{
				answer = header();
				tag(answer, 73, shorts(1));
			}
			answer.finish();
			send(answer, output);
			return;
		}
	}

	private static void send(PacketWriter packet, OutputStream output) throws IOException
	{
		packet.position = packet.start;
		packet.writeLength(packet.length());
		packet.prepare();
		packet.writeTo(output);
		output.flush();
	}

	/* Answers each application request with the servers that publish the application. */
	private void serveInfo(Socket connection) throws IOException
	{
		PacketReader stream = new PacketReader(new InputBuffer(connection.getInputStream(), 512));
		for(;;)
		{
			PacketReader request = new PacketReader(stream, stream.readShort() - 2);
			request.readByte();
			String application = request.readString(request.remaining(), false);
			PacketWriter reply = new PacketWriter(1024);
			reply.skip(6);
			reply.writeByte(5);
			for(Entry server : servers)
			{
				if(server.applications.contains(application))
					reply.writeString(server.name);
			}
			reply.finish();
			reply.position = 0;
			reply.writeShort(0);
			reply.writeShort(reply.end);
			reply.writeShort(reply.end - 4);
			reply.writeTo(connection.getOutputStream());
		}
	}

	public static PacketWriter header()
	{
		PacketWriter packet = new PacketWriter(1024);
		packet.reserveHeader(5);
		packet.writeString("HOB LB");
		packet.writeString("R");
		return packet;
	}

	/* The server's response, or null when the request names an application it does not publish. */
	private PacketWriter response(Entry server, Request request)
	{
		List<String> published = server.published(request.application);
		if(request.application != null && published.isEmpty())
			return null;
		PacketWriter packet = header();
		tag(packet, 0, shorts(server.load));
		tag(packet, 8, shorts(server.capacity, 0, 0));
		tag(packet, 12, Utilities.toBytes(server.name));
		tag(packet, 18, server.address, shorts(server.port));
		tag(packet, 57, shorts(infoPort));
		for(String application : published)
		{
			PacketWriter entry = new PacketWriter(512);
			tag(entry, 0, Utilities.toBytes(application));
			tag(entry, 8, shorts(server.capacity, 0, 0));
			tag(packet, 48, Arrays.copyOf(entry.data, entry.position));
		}
		packet.finish();
		return packet;
	}

	public static void tag(PacketWriter packet, int type, byte[]... body)
	{
		int length = 1;
		for(byte[] part : body)
			length += part.length;
		packet.writeTagLength(length);
		packet.writeByte(type);
		for(byte[] part : body)
			packet.writeBytes(part);
	}

	public static byte[] shorts(int... values)
	{
		byte[] bytes = new byte[2 * values.length];
		for(int i = 0; i < values.length; i++)
		{
			bytes[2 * i] = (byte)(values[i] >> 8);
			bytes[2 * i + 1] = (byte)values[i];
		}
		return bytes;
	}
}
