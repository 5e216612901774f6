package hob.loadbalancer;

import hob.cuc.Logger;

import java.util.HashMap;
import java.util.Properties;

/**
** The session's settings, loaded by the start class from a properties file.
**/

final class Session
{
	private final Properties settings;
	private final HashMap replaced = new HashMap();
	LoadBalancer loadBalancer;

	Session(Properties settings)
	{
		this.settings = settings;
	}

	String getString(String key, String defaultValue)
	{
		return settings.getProperty(key, defaultValue);
	}

	int getInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getString(key, "").trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	boolean isSet(String key)
	{
		return !getString(key, "").equals("");
	}

	boolean hasValue(String key, String value)
	{
		return getString(key, "").equalsIgnoreCase(value);
	}

	/* true, yes, on or 1 */
	boolean isEnabled(String key)
	{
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
		return isEnabled("TRACE") ? new Logger(System.err) : null;
	}

	/* A new connection to the WSP gateway. */
	ConnectionCheck getConnectionCheck()
	{
		return new ConnectionCheck(this);
	}

	/* The session's load balancer, or null when the connection type needs none. */
	LoadBalancer getLoadBalancer()
	{
		if(loadBalancer == null)
			loadBalancer = LoadBalancer.create(this);
		return loadBalancer;
	}
}
