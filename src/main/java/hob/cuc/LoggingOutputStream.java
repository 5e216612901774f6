/*
 * Passes writes through and hands every byte written to the logger with the fixed direction.
 */
package hob.cuc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
** Hands the bytes written to the logger with the given direction.
**/

public final class LoggingOutputStream extends FilterOutputStream
{
	private final Logger logger;
	private final int direction;

	public LoggingOutputStream(OutputStream output, Logger logger, int direction)
	{
		super(output);
		this.logger = logger;
		this.direction = direction;
	}

	public void write(int b) throws IOException
	{
		// Logging follows the write, so a write that throws leaves nothing logged.
		out.write(b);
		logger.logData(direction, new byte[] { (byte)b }, 0, 1);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException
	{
		// Overridden so a block goes to the stream in one call instead of byte by byte.
		out.write(bytes, offset, length);
		logger.logData(direction, bytes, offset, length);
	}
}
