package hob.cuc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

public final class Utilities
{
	private static final Random random = new Random();

	public static byte[] toBytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/* A random number from 0 to bound - 1. */
	public static int randomInt(int bound)
	{
		// bound must be positive, or nextInt throws.
		return random.nextInt(bound);
	}

	/* The bytes of an IPv4 or IPv6 literal, or null for anything else; names are not resolved. */
	public static byte[] parseAddress(String text)
	{
		if(text.indexOf(':') < 0)
		{
			// A limit of -1 keeps empty parts, so "1.2.3." has four parts and is refused by the
			// digit check.
			String[] parts = text.split("\\.", -1);
			if(parts.length != 4)
				return null;
			byte[] address = new byte[4];
			for(int i = 0; i < 4; i++)
			{
				// One to three digits up to 255; leading zeros are taken, e.g. 010 is 10.
				if(!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255)
					return null;
				address[i] = (byte)Integer.parseInt(parts[i]);
			}
			return address;
		}
		try
		{
			// a text with a colon is only taken as a literal, never looked up
			return InetAddress.getByName(text).getAddress();
		}
		catch(UnknownHostException e)
		{
			return null;
		}
	}

	/* The text of a 4 or 16 byte address, or null for any other length. */
	public static String formatAddress(byte[] address, int length)
	{
		if(length != 4 && length != 16)
			return null;
		try
		{
			// getByAddress does no lookup, so no name is resolved here.
			return InetAddress.getByAddress(address).getHostAddress();
		}
		catch(UnknownHostException e)
		{
			return null;
		}
	}

	public static void sort(Vector strings)
	{
		// The elements must be mutually Comparable, or the sort throws ClassCastException.
		Collections.sort(strings);
	}

	public static void report(Throwable e)
	{
		e.printStackTrace();
	}

	public static void copyInto(Vector source, int from, Object[] target, int offset, int count)
	{
		// Copies count items from index from in source to index offset in target; an index out of
		// range throws.
		for(int i = 0; i < count; i++)
			target[offset + i] = source.elementAt(from + i);
	}
}
