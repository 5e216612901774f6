package hob.cuc;

import java.io.IOException;
import java.io.OutputStream;

/**
** Writes big-endian packet fields into data; the packet runs from start to end, and the bytes
** reserved before start take a length header.
**/

public final class PacketWriter
{
	/**
	 * Fixed size; a write past its end throws ArrayIndexOutOfBoundsException.
	 */
	public final byte[] data;
	public int start;
	public int position;
	public int end;

	public PacketWriter(int capacity)
	{
		data = new byte[capacity];
	}

	public void reserveHeader(int size)
	{
		// Leaves size bytes before start, where writeLength can later put the length header.
		start = position = end = size;
	}

	public void skip(int count)
	{
		// The skipped bytes keep their values, 0 in a new writer.
		position += count;
	}

	public void writeByte(int value)
	{
		data[position++] = (byte)value;
	}

	public void writeShort(int value)
	{
		// Only the low 16 bits of value are written.
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeBytes(byte[] bytes)
	{
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	/* The bytes of text without a terminator. */
	public void writeText(String text)
	{
		writeBytes(Utilities.toBytes(text));
	}

	/* The bytes of text and a 0 byte. */
	public void writeString(String text)
	{
		writeText(text);
		writeByte(0);
	}

	/* Writes the length of the tag that follows, as PacketReader.readLength reads it. */
	public void writeTagLength(int length)
	{
		int shift = 28;
		// Starts at the highest 7-bit group that is not 0; a length of 0 writes one byte. E.g. 300
		// writes 0x82 0x2c.
		while(shift > 0 && (length >>> shift) == 0)
			shift -= 7;
		for(; shift > 0; shift -= 7)
			writeByte(length >>> shift & 0x7f | 0x80);
		writeByte(length & 0x7f);
	}

	/* Writes the same encoding so that it ends at position, which then points at its first byte. */
	public void writeLength(int length)
	{
		int size = 1;
		// size is the byte count writeTagLength will write, 1 to 5; e.g. 300 needs 2.
		while(size < 5 && (length >>> 7 * size) != 0)
			size++;
		// position needs at least size bytes before it, such as a reserved header.
		int mark = position -= size;
		writeTagLength(length);
		position = mark;
	}

	/* Makes the packet begin at position. */
	public void prepare()
	{
		// Only start moves; end is set by finish.
		start = position;
	}

	public void finish()
	{
		end = position;
	}

	public int length()
	{
		return end - start;
	}

	public void writeTo(OutputStream output) throws IOException
	{
		// Sends start to end as set by prepare and finish; bytes written after finish are not
		// sent.
		output.write(data, start, end - start);
	}
}
