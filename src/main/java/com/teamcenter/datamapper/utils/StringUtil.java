package com.teamcenter.datamapper.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class <code>StringUtil</code> is a collection of basic utility methods
 * to manipulate strings and string objects.
 *
 */
public class StringUtil
{
	/**
	 * Converts a byte array to its hex string equivalent.
	 *
	 * @param bytes
	 *            a byte array
	 * @return the hex string equivalent
	 */
	public static String bytes2Hex(byte[] bytes)
	{
		String result = null;
		if (bytes != null)
		{
			int max = bytes.length;
			StringBuffer sb = new StringBuffer(max * 2);
			for (int i = 0; i < max; i++)
			{
				// Masking before the shift keeps negative bytes in 0..15, so byte -81 (0xAF) gives
				// "AF". The output has two upper-case digits per byte. An empty array gives "" and
				// null gives null.
				byte b = bytes[i];
				int nibble;

				// high-order nibble
				nibble = (b & 0xF0) >> 4;
				char c;
				if (nibble < 10)
				{
					c = (char) (nibble + '0');
				}
				else
				{
					c = (char) (nibble - 10 + 'A');
				}
				sb.append(c);
				// low-order nibble
				nibble = b & 0x0F;
				if (nibble < 10)
				{
					c = (char) (nibble + '0');
				}
				else
				{
					c = (char) (nibble - 10 + 'A');
				}
				sb.append(c);
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Converts <, >, ", &, and ' characters to corresponding XML escape codes.
	 *
	 * @param s
	 *            String to convert to xml escape-safe XML.
	 * @return String that is xml escape-safe.
	 */
	public static String escapeXMLChars(String s)
	{
		if (s == null)
			return s;

		StringBuffer str = new StringBuffer();
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			// Each character is mapped once, so existing entities are escaped again: "&lt;"
			// becomes "&amp;lt;".
			switch (ch)
			{
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			case '\'':
				str.append("&apos;");
				break;
			default:
				str.append(ch);
			}
		}
		return str.toString();
	}

	/**
	 * Tokenizes the input string based on the given delimiter (which is a
	 * string).
	 *
	 * @param inString
	 *            String that needs to get tokenized.
	 * @param delim
	 *            Delimiter (a String) to be used to extract the tokens from the
	 *            string.
	 * @return An <code>ArrayList</code>of tokens; if the delimiter was not
	 *         found it holds the whole string, and it is empty if
	 *         <code>inString</code> is null.
	 */
	public static ArrayList<String> tokenize(String inString, String delim)
	{
		// Array to store the return values
		ArrayList<String> retValues = new ArrayList<String>();

		// Make sure there is something to work with
		if (inString == null)
			return retValues;

		// Loop until there is nothing left to parse
		int fromIndex = 0;
		// Empty pieces are kept: "a,,b" with "," gives {"a","","b"}, "a," gives {"a",""}, and ""
		// gives {""}.
		while (true)
		{
			// Get the index of the start of the delimiter
			int delimIndex = inString.indexOf(delim, fromIndex);

			// If there is no more delimiter, add the end of the string to the
			// values, and return. An empty delimiter splits nothing.
			if (delimIndex < 0 || delim.isEmpty())
			{
				retValues.add(inString.substring(fromIndex));
				break;
			}

			// Otherwise, add the substring leading up to the delimiter
			retValues.add(inString.substring(fromIndex, delimIndex));

			// Set the index to start to just after the delimiter string
			fromIndex = delimIndex + delim.length();
		}

		return retValues;
	}

	/**
	 * returns a stack trace as a string.
	 *
	 * @param throwable
	 * @return a stack trace as a string
	 */
	public static String traceToString(Throwable throwable)
	{
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		return stringWriter.toString();
	} // traceToString

	public static String replace(String baseString, String toReplace, String replaceWith)
	{
		// the replacement is taken literally, not as a regex replacement
		String literalReplacement = replaceWith == null ? null : Matcher.quoteReplacement(replaceWith);
		// Pattern.quote makes toReplace literal as well, so replace("a.b.c", ".", "$") gives "a$b$c".
		return baseString.replaceAll(Pattern.quote(toReplace), literalReplacement);
	} // replace

	public static String remove(String inputString, String strToRemove)
	{
		return replace(inputString, strToRemove, "");
	}

	public static String removeNamespacePrefix(String xpathString)
	{
		String workingString = xpathString;
		int slashIndex = 0;

		int colonIndex = workingString.indexOf(":");
		if (colonIndex > 0)
			slashIndex = workingString.substring(0, colonIndex).lastIndexOf('/');

		// Each pass removes one prefix, from the colon back to the preceding '/'. "/ns:a/ns:b"
		// becomes "/a/ns:b" and then "/a/b". A colon with no slash before it gains a leading '/',
		// so "ns:a" gives "/a". A colon at index 0 ends the loop.
		while (colonIndex > 0)
		{
			if (slashIndex > 0)
				workingString = workingString.substring(0, slashIndex + 1) + workingString.substring(colonIndex + 1);
			else
				workingString = "/" + workingString.substring(colonIndex + 1);

			colonIndex = workingString.indexOf(":");
			if (colonIndex > 0)
				slashIndex = workingString.substring(0, colonIndex).lastIndexOf('/');
		}
		return workingString;
	}

	private static char[] hexDigit_ =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
		'E', 'F'
	};

	private static char toHex(int nibble)
	{
		// Masking to 0..15 lets any int index the table.
		return hexDigit_[(nibble & 0xF)];
	}

	public static String toUnicodeEscapeString(String str)
	{
		if (str == null)
		{
			return null;
		}
		int max = str.length();
		StringBuffer sb = new StringBuffer(max * 4);
		for (int i = 0; i < max; i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\r':
				sb.append(c);
				break;
			case '\n':
				sb.append(c);
				break;
			default:
				// Characters below 32 other than tab, CR and LF, and characters above 127, become
				// four-digit XML character references: 'é' gives "&#x00E9;". A surrogate pair is
				// written as two references, and character 127 is kept as is.
				if (c < 32 || c > 127)
				{
					sb.append("&#x");
					sb.append(toHex((c >> 12) & 0xF));
					sb.append(toHex((c >> 8) & 0xF));
					sb.append(toHex((c >> 4) & 0xF));
					sb.append(toHex((c >> 0) & 0xF));
					sb.append(';');
				}
				else
				{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
