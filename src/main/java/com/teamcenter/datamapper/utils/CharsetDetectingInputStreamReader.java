/*
 * Wraps an input stream in a reader whose charset is chosen by sniffing up to its first 200 bytes.
 * The constructor picks an encoding from byte-order marks, from where zero bytes sit around a
 * leading '<', or from an XML encoding declaration. It then rewinds the stream and builds the
 * InputStreamReader that every read and close goes to, and getEncoding reports the chosen name.
 */
package com.teamcenter.datamapper.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CharsetDetectingInputStreamReader extends Reader {

	/**
	 * Captures the text between encoding=" and the next double quote, so a single-quoted
	 * declaration does not match and UTF-8 stays.
	 */
	static Pattern XML_ENCODING_PATTERN = Pattern.compile("encoding=\"([^\"]*)");

	String encoding = Charset.defaultCharset().name();

	InputStreamReader reader;

	public CharsetDetectingInputStreamReader(InputStream in) {

		try {
			byte[] buff = new byte[200];
			BufferedInputStream bufferedStream = new BufferedInputStream(in, buff.length);
			// The mark covers the whole sniff buffer, so reset below rewinds over every byte read
			// here.
			bufferedStream.mark(buff.length);
			int noOfReadBytes = bufferedStream.read(buff, 0, buff.length);
			int bomLength = 0;

			if ((buff[0] == (byte) 0xEF) && (buff[1] == (byte) 0xBB) && (buff[2] == (byte) 0xBF)) {
				encoding = "UTF-8";
				bomLength = 3;
			} else if (((buff[0] == (byte) 0xFE) && (buff[1] == (byte) 0xFF))
					|| ((buff[0] == (byte) 0x00) && (buff[1] == (byte) '<'))) {
				encoding = "UTF-16BE";
				bomLength = buff[0] == (byte) 0xFE ? 2 : 0;
			} else if ((buff[0] == (byte) 0xFF) && (buff[1] == (byte) 0xFE) && (buff[2] == (byte) 0x00)
					&& (buff[3] == (byte) 0x00)) {
				// This four-byte test sits before the two-byte FF FE test below, which would
				// otherwise claim the same input.
				encoding = "UTF-32LE";
			} else if (((buff[0] == (byte) 0xFF) && (buff[1] == (byte) 0xFE))
					|| ((buff[0] == (byte) '<') && (buff[1] == (byte) 0x00))) {
				encoding = "UTF-16LE";
				bomLength = buff[0] == (byte) 0xFF ? 2 : 0;
			} else if ((buff[0] == (byte) 0x00) && (buff[1] == (byte) 0x00) && (buff[2] == (byte) 0xFE)
					&& (buff[3] == (byte) 0xFF)) {
				encoding = "UTF-32BE";
			} else if ((buff[0] == (byte) '<') && (buff[1] != (byte) 0x00)) {
				encoding = "UTF-8";
				StringBuffer firstLine = new StringBuffer();
				int i = 0;
				while (i < noOfReadBytes) {
					firstLine.append((char) buff[i++]);
				}
				Matcher m = XML_ENCODING_PATTERN.matcher(firstLine.toString());
				if (m.find()) {
					encoding = m.group(1);
				}
			}
			bufferedStream.reset();
			// A UTF-8 or UTF-16 byte-order mark is not text, so the decoder starts after it.
			bufferedStream.skip(bomLength);
			// A declared name the platform does not support throws an IOException here, which the
			// catch turns into a RuntimeException.
			reader = new InputStreamReader(bufferedStream, encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	public String getEncoding() {
		return encoding;
	}
}
