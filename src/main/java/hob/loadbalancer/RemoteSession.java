/*
 * STAND-IN for the host program's remote session, which this project does not hold: where the
 * session would start, it prints the chosen connection and the session's settings, and the
 * program ends.
 */
package hob.loadbalancer;

import java.util.TreeMap;

final class RemoteSession
{
	static void start(Session session)
	{
		// 3389 is used when IPPORT is unset or not a number.
		System.out.println("connect " + session.getText("IPADDRESS") + ":" + session.getInt("IPPORT", 3389));
		// TreeMap sorts the settings by key, so the listing is in a stable order.
		new TreeMap(session.settings).forEach((key, value) -> System.out.println(key + "=" + value));
		System.exit(0);
	}
}
