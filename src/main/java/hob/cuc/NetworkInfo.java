/*
 * Lists the network interfaces that are up as opaque subnet objects and gives each one's
 * addresses, and fills byte ranges from a shared SecureRandom. Callers pass the objects from
 * getSubnets back into getAddresses.
 */
package hob.cuc;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Vector;

/**
** The machine's own network interfaces: each one that is up is a subnet, with its addresses.
**/

public final class NetworkInfo
{
	private static final NetworkInfo instance = new NetworkInfo();
	private static final SecureRandom random = new SecureRandom();

	public static NetworkInfo getInstance()
	{
		return instance;
	}

	public Object[] getSubnets()
	{
		Vector subnets = new Vector();
		try
		{
			for(NetworkInterface subnet : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(subnet.isUp())
					subnets.addElement(subnet);
			}
		}
		catch(SocketException e)
		{
			// The error is reported and the interfaces found so far, possibly none, are returned.
			Utilities.report(e);
		}
		return subnets.toArray();
	}

	public InetAddress[] getAddresses(Object subnet)
	{
		// subnet must be one of the objects that getSubnets returned.
		return Collections.list(((NetworkInterface)subnet).getInetAddresses()).toArray(new InetAddress[0]);
	}

	public boolean isIPv6(InetAddress address)
	{
		return address instanceof Inet6Address;
	}

	public static void nextBytes(byte[] bytes, int offset, int length)
	{
		// Drawing into a separate array writes exactly offset to offset + length - 1 and leaves
		// the rest of bytes untouched.
		byte[] next = new byte[length];
		random.nextBytes(next);
		System.arraycopy(next, 0, bytes, offset, length);
	}
}
