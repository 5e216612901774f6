package hob.loadbalancer;

/**
** The servers that already hold the user's profile: the addresses or profile keys listed in the
** PROFILESERVERS setting, separated by commas.
**/

final class ProfileStore
{
	private final String[] servers;

	ProfileStore(Session session)
	{
		// With PROFILESERVERS unset the list holds a single empty entry.
		servers = session.getText("PROFILESERVERS").split(",");
	}

	boolean hasProfile(String key, String address)
	{
		for(String server : servers)
		{
			// Spaces around the commas are allowed; matching is exact, case included.
			server = server.trim();
			if(server.equals(address) || server.equals(key))
				return true;
		}
		return false;
	}
}
