package hob.loadbalancer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
** The connection to the WSP gateway (WSPADDRESS:WSPPORT) that load balancing runs through.
**/

final class ConnectionCheck
{
	final Socket socket;

	ConnectionCheck(Session session)
	{
		try
		{
			// The socket opens here, at construction; a missing or non-numeric WSPPORT gives port
			// 0.
			socket = new Socket(session.getString("WSPADDRESS", ""), session.getInt("WSPPORT", 0));
		}
		catch(IOException e)
		{
			// Rethrown unchecked, so callers of getConnectionCheck need no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/* A WSP gateway is needed for wsplb, and for wspsocks with _wsp_lb set. */
	static boolean isConnectionRequired(Session session)
	{
		return session.hasValue("CONNTYPE", "wsplb")
			|| (session.hasValue("CONNTYPE", "wspsocks") && session.getBoolean("_wsp_lb"));
	}
}
