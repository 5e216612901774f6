package hob.cuc;

import java.io.InputStream;

/**
** The stream and the buffer that a stream-backed <code>PacketReader</code> reads through.
**/

public final class InputBuffer
{
	final InputStream input;
	/**
	 * Not final: PacketReader.fill swaps in a larger array when a read needs one.
	 */
	byte[] buffer;

	public InputBuffer(InputStream input, int size)
	{
		this.input = input;
		buffer = new byte[size];
	}
}
