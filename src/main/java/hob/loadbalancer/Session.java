package hob.loadbalancer;

import hob.cuc.Logger;

import java.util.HashMap;
import java.util.Properties;

/**
** The session's settings, loaded by the start class from a properties file.
**/

final class Session
{
	final Properties settings;
	/**
	 * Each key's value before setValue first changed it; null means the key was absent.
	 */
	private final HashMap<String, String> replaced = new HashMap<String, String>();
	LoadBalancer loadBalancer;

	Session(Properties settings)
	{
		this.settings = settings;
	}

	String getString(String key, String defaultValue)
	{
		return settings.getProperty(key, defaultValue);
	}

	String getText(String key)
	{
		return getString(key, "");
	}

	/* Sets the value, or removes it for null; the first value replaced is kept for restore. */
	void setValue(String key, String value)
	{
		// containsKey, not get, so a recorded null for an absent key survives later calls.
		if(!replaced.containsKey(key))
			replaced.put(key, settings.getProperty(key));
		put(key, value);
	}

	private void put(String key, String value)
	{
		if(value == null)
			settings.remove(key);
		else
			settings.setProperty(key, value);
	}

	/* Puts back the values that setValue replaced. */
	void restore()
	{
		// A null value removes a key that setValue added.
		replaced.forEach(this::put);
		// Cleared so a second restore does nothing and later changes are recorded afresh.
		replaced.clear();
	}

	/* A session can connect when it has a load balancer or a server address. */
	boolean isValid()
	{
		// Creates and caches the load balancer as a side effect.
		return getLoadBalancer() != null || isSet("IPADDRESS");
	}

	int getInt(String key, int defaultValue)
	{
		try
		{
			// Spaces around the number are allowed; unset or non-numeric gives defaultValue.
			return Integer.parseInt(getString(key, "").trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	boolean isSet(String key)
	{
		// An empty value counts as unset.
		return !getString(key, "").equals("");
	}

	boolean hasValue(String key, String value)
	{
		return getString(key, "").equalsIgnoreCase(value);
	}

	/* true, yes, on or 1 */
	boolean isEnabled(String key)
	{
		// Case is ignored, so TRUE and Yes count.
		String value = getString(key, "").toLowerCase();
		return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
	}

	boolean getBoolean(String key)
	{
		return isEnabled(key);
	}

	/* A logger to standard error when TRACE is enabled, else null. */
	Logger getLogger()
	{
		// A new logger on each call.
		return isEnabled("TRACE") ? new Logger(System.err) : null;
	}

	int getMode()
	{
		return getInt("MODE", 0);
	}

	ProfileStore getProfileStore()
	{
		return new ProfileStore(this);
	}

	/* A new connection to the WSP gateway. */
	ConnectionCheck getConnectionCheck()
	{
		return new ConnectionCheck(this);
	}

	/* The session's load balancer, or null when the connection type needs none. */
	LoadBalancer getLoadBalancer()
	{
		// Only a non-null result is kept, so a session that needs none calls create every time.
		if(loadBalancer == null)
			loadBalancer = LoadBalancer.create(this);
		return loadBalancer;
	}
}
