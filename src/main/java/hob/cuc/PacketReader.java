package hob.cuc;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
** Reads big-endian packet fields from a byte range, from a stream or from the next bytes of a
** parent reader.
**/

public final class PacketReader
{
	public byte[] buffer;
	public int position;
	public int limit;
	/**
	 * Null for a reader over fixed bytes; only a stream reader can fill more.
	 */
	private final InputBuffer input;

	public PacketReader(byte[] buffer, int position, int limit)
	{
		this.buffer = buffer;
		this.position = position;
		this.limit = limit;
		input = null;
	}

	public PacketReader(InputBuffer input)
	{
		this.input = input;
		// position and limit start at 0: the buffer holds nothing yet.
		buffer = input.buffer;
	}

	/* Covers the next length bytes of parent and moves parent past them. */
	public PacketReader(PacketReader parent, int length)
	{
		// The child's bytes are made present before position is copied, since fill on a stream
		// parent may move them.
		parent.fill(length);
		buffer = parent.buffer;
		position = parent.position;
		limit = position + length;
		// The parent skips the child's bytes at once, whether the child reads them or not.
		parent.position = limit;
		input = null;
	}

	/* Makes count bytes from position present in buffer; they may move to its start. */
	public void fill(int count)
	{
		if(limit - position >= count)
			return;
		// A fixed range cannot grow, so asking past its limit is an error.
		if(input == null)
			throw new UncheckedIOException(new EOFException("packet too short"));
		// Too little room after position: the unread bytes move to the start, into a new array
		// when count exceeds the buffer. E.g. buffer 16, position 12, limit 14, count 6: bytes 12
		// and 13 move to 0 and 1, and limit becomes 2.
		if(position + count > buffer.length)
		{
			byte[] moved = (count > buffer.length) ? new byte[count] : buffer;
			System.arraycopy(buffer, position, moved, 0, limit - position);
			limit -= position;
			position = 0;
			// input.buffer follows the move, so a later reader on the same input uses this array.
			buffer = input.buffer = moved;
		}
		try
		{
			while(limit - position < count)
			{
				// Asks only for the missing bytes, so no more is taken from the stream than count
				// needs.
				int n = input.input.read(buffer, limit, position + count - limit);
				if(n < 0)
					throw new EOFException("end of stream");
				limit += n;
			}
		}
		catch(IOException e)
		{
			// Thrown unchecked, so the read methods declare no IOException.
			throw new UncheckedIOException(e);
		}
	}

	public boolean hasRemaining()
	{
		return position < limit;
	}

	public int remaining()
	{
		return limit - position;
	}

	public int readByte()
	{
		fill(1);
		return buffer[position++] & 0xff;
	}

	public int readShort()
	{
		fill(2);
		// Big-endian: the bytes 0x12 0x34 give 0x1234.
		int value = (buffer[position] & 0xff) << 8 | buffer[position + 1] & 0xff;
		position += 2;
		return value;
	}

	/* 7 bits per byte, most significant first; the high bit marks that another byte follows. */
	public int readLength()
	{
		int length = 0;
		int b;
		do
		{
			b = readByte();
			// E.g. 0x81 0x00 gives 128; bits beyond 32 are shifted out.
			length = length << 7 | b & 0x7f;
		}
		while((b & 0x80) != 0);
		return length;
	}

	public void readFully(byte[] bytes, int offset, int length)
	{
		fill(length);
		System.arraycopy(buffer, position, bytes, offset, length);
		position += length;
	}

	public String readString(int length, boolean unicode)
	{
		fill(length);
		String text = new String(buffer, position, length,
			unicode ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
		position += length;
		return text;
	}

	/* Reads length bytes and returns the text before the first 0 byte. */
	public String readFixedString(int length)
	{
		String text = readString(length, false);
		int end = text.indexOf(0);
		// Without a 0 byte the whole length is the text.
		return (end < 0) ? text : text.substring(0, end);
	}

	/* Reads up to and past a 0 byte, at most max bytes, and returns the text before it. */
	public String readCString(int max)
	{
		int start = position;
		int end = start;
		// Stops after the 0 byte, which is consumed but left out of the text, or after max bytes
		// with no 0 read.
		while(end - start < max && readByte() != 0)
			end++;
		return new String(buffer, start, end - start, StandardCharsets.UTF_8);
	}
}
