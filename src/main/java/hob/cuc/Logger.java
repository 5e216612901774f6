package hob.cuc;

import java.io.PrintStream;

/**
** Trace output: one line per message, and packet data in hex with its direction
** (7 received, 8 sent).
**/

public final class Logger
{
	private final PrintStream output;

	public Logger(PrintStream output)
	{
		this.output = output;
	}

	public void log(String key, String text)
	{
		output.println(key + ": " + text);
	}

	public void logData(int direction, byte[] data, int offset, int length)
	{
		// Any direction other than 7 is logged as sent.
		StringBuilder line = new StringBuilder(direction == 7 ? "received" : "sent");
		for(int i = offset; i < offset + length; i++)
			line.append(' ').append(Character.forDigit(data[i] >> 4 & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
		output.println(line);
	}
}
