package com.teamcenter.datamapper.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

/**
 * <code>IOUtil</code> supplies methods to perform common operations that require
 * copying the contents of input streams to output streams, such as reading
 * in binary data or serializing objects.
 *
 */
public class IOUtil
{
	// The length of the buffer used to copy data from the input stream to
	// the output stream
	private static final int BUFFER_LENGTH = 4096;
	
	/**
	 * This constructor is private.
	 */
	private IOUtil()
	{
		//empty private constructor for utility class
	}
	
	/**
	 * Copies all the contents of the input stream to the output stream.  This
	 * method performs blocking I/O.  The client is responsible for closing
	 * these streams if required.
	 * 
	 * @param inStream the input stream to be read from.
	 * @param outStream the output stream to be written to.
	 * @return the total number of bytes copied
	 * @throws IOException if there is a problem accessing the streams. 
	 */
	public static long copy( InputStream inStream, OutputStream outStream )
			 throws IOException {
				
			return copy( inStream, outStream, BUFFER_LENGTH );
		}

	/**
	 * Copies all the contents of the input stream to the output stream.  This
	 * method performs blocking I/O.  The client is responsible for closing
	 * these streams if required.
	 * 
	 * @param inStream the input stream to be read from.
	 * @param outStream the output stream to be written to.
	 * @param bufferSize the size of the copy buffer.
	 * @return the total number of bytes copied
	 * @throws IOException if there is a problem accessing the streams. 
	 */
	public static long copy( InputStream inStream, OutputStream outStream, int bufferSize )
		throws IOException
	{
		// A buffer used to read and write data
		byte[] buffer = new byte[bufferSize];

		// This is a long, so totals past the int range don't overflow.
		long totalBytesCopied = 0;

		// Read in chunks
		int count;
		// Only -1 ends the loop. bufferSize must be at least 1, because a zero-length read returns
		// 0 and the loop never ends.
		while( ( count = inStream.read( buffer, 0, buffer.length ) ) >= 0 )
		{
			outStream.write( buffer, 0, count );
			totalBytesCopied += count;
		}
		
		return totalBytesCopied;
	}

	/**
	 * Retrieves the entire contents of the supplied input stream into a 
	 * byte array.  This method performs blocking I/O.  The client is 
	 * responsible for closing these streams if required.
	 * 
	 * @param inStream the input stream to be read from.
	 * @return a byte array containing the entire contents of the input stream
	 * @throws IOException if there is a problem accessing the input stream.
	 */
	public static byte[] getBytes( InputStream inStream )
		throws IOException
	{
		ByteArrayOutputStream baos =
			new ByteArrayOutputStream();

		copy( inStream, baos );

		// The whole stream is held in memory.
		return baos.toByteArray();
	}
	
	/**
	 * Attempts to fill the whole specified buffer from the InputStream.
	 *  
	 * @param inStream the InputStream to read from.
	 * @param buffer the buffer to fill.
	 * @return <code>true</code> if the buffer was filled, or <code>false</code> if not.
	 * @throws IOException if there is a problem accessing the streams. 
	 */
	public static boolean fillBuffer( InputStream inStream, byte[] buffer )
		throws IOException
    {
		int count = 0;
		int bytesRead;

		// A read that returns -1 or 0 stops filling. The buffer may then be partly written, and
		// the method returns false. An empty buffer returns true without reading.
		while ( ( bytesRead = inStream.read( buffer, count, buffer.length - count ) ) > 0 )
		{
			count += bytesRead;
			// The break stops a further read with a zero length once the buffer is full.
			if ( count >= buffer.length )
			{
				break;
			}
		}

		return count == buffer.length;
    }

	/**
	 * Reads the next serialized object from the supplied InputStream.
	 * The InputStream is not closed.
	 * 
	 * @param in the input stream containing the serialized object.
	 * @return the deserialized object.
	 * @throws RuntimeException if any error occurs.
	 */
	public static Object readObject( InputStream in )
	{
		try
		{
			// A new ObjectInputStream reads a stream header, so each call expects a header before
			// its object. The caller's stream is left open.
			ObjectInputStream oin = new ObjectInputStream( in );
			return oin.readObject();
		}
		catch ( OptionalDataException e )
		{
			// Every failure is rethrown unchecked, so callers see only RuntimeException.
			throw new RuntimeException( e );
		}
		catch ( StreamCorruptedException e )
		{
			throw new RuntimeException( e );
		}
		catch ( ClassNotFoundException e )
		{
			throw new RuntimeException( e );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Serializes the supplied object to a byte array.
	 * 
	 * @param value the object to be serialized.
	 * @return the serialized object as a byte array.
	 * @throws RuntimeException if an exception occurs.
	 */
	public static byte[] objectToByteArray( Object value )
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream objOut =
				new ObjectOutputStream( byteOut );
			objOut.writeObject( value );
			return byteOut.toByteArray();
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}
}
