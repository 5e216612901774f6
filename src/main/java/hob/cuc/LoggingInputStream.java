/*
 * Passes reads through unchanged and hands every byte actually read to the logger with the fixed
 * direction.
 */
package hob.cuc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
** Hands the bytes read to the logger with the given direction.
**/

public final class LoggingInputStream extends FilterInputStream
{
	private final Logger logger;
	private final int direction;

	public LoggingInputStream(InputStream input, Logger logger, int direction)
	{
		super(input);
		this.logger = logger;
		this.direction = direction;
	}

	public int read() throws IOException
	{
		int b = in.read();
		// The -1 that marks end of stream is not logged.
		if(b >= 0)
			logger.logData(direction, new byte[] { (byte)b }, 0, 1);
		return b;
	}

	public int read(byte[] bytes, int offset, int length) throws IOException
	{
		int n = in.read(bytes, offset, length);
		// Neither a 0-byte read nor end of stream (-1) is logged.
		if(n > 0)
			logger.logData(direction, bytes, offset, n);
		return n;
	}
}
