/*
 * Reads text lines through a charset-detecting reader, lets a subclass rewrite each line in
 * processLine, and serves the result as bytes in the detected charset. read encodes each rewritten
 * line plus '\n' into a byte queue until len bytes are queued or processLine returns null.
 */
package com.teamcenter.datamapper.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;

public abstract class ModifyingInputStream extends InputStream
{
	private BufferedReader source;
	private LinkedList<Byte> byteBuffer;
	private Charset charset;

	protected abstract String processLine(String line);

	public ModifyingInputStream(InputStream in)
	{
		CharsetDetectingInputStreamReader cdisr =
				new CharsetDetectingInputStreamReader(in);
		charset = Charset.forName(cdisr.getEncoding());
		source = new BufferedReader(cdisr);
		byteBuffer = new LinkedList<Byte>();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException
	{
		String s;
		// processLine also receives readLine's null at end of input, and only a null result ends
		// this loop.
		while (byteBuffer.size() < len
				&& (s = processLine(source.readLine())) != null)
		{
			try
			{
				// drain the encoded line until the buffer underflows
				ByteBuffer bb = charset.encode(s + '\n');
				while (true)
					byteBuffer.add(bb.get());
			}
			catch (BufferUnderflowException e)
			{
			}
		}
		int i = 0;
		while (i < len && byteBuffer.size() > 0)
			buf[off + i++] = byteBuffer.remove(0);
		// When len is 0 and bytes are still queued, this returns 0; it returns -1 only when
		// nothing was copied and the queue is empty.
		return i > 0 ? i : (byteBuffer.size() == 0 ? -1 : 0);
	}

	@Override
	public int read() throws IOException
	{
		byte[] buff = new byte[1];
		int count = read(buff, 0, 1);
		if (count <= 0)
			return -1;
		return buff[0] & 0xFF;
	}

	@Override
	public void close() throws IOException
	{
		source.close();
	}
}
