/*
 * Builds a Saxon schema-aware configuration and gives it a license key, which it rebuilds from an
 * encoded character string before returning the configuration.
 */
package com.teamcenter.datamapper.mapperengine;

import com.saxonica.validate.SchemaAwareConfiguration;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Creates the Saxon schema aware configuration used by the translation engine.
 */
public class SAConfigFactory
{
	SchemaAwareConfiguration createConfig()
	{
		SchemaAwareConfiguration cfg = new SchemaAwareConfiguration();
       final String scrambled = "00900b3030k0j0q0a000000b009bj0f090kb00bba0v0fbq00bfb00a03bb0fbq0k000f0j0bbf03bv0a0a090f0k0a0fbbbv030fbj0v0k03030a0300bb0j0f0v03bbb90bbb0bb3b3090v0kbj0kb0b30v0q0j03bk0b03b00b0f0k0a0bbk0a000r093kj9jbjf3w3j3q309zaza303000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99za00a0q090a0a0rbr0$3f3q3kj9309zarbr00j93q3kj9309zaa000rka0f0rkq0a0a0k0r0b3939j0j0jqbza0j93qjr039fb09za0j93qjr0f9fb09za0j93qjr0b9fb09za9b9br0w3d3q3bjq3b39bzar3d303wk0jw393r393q30jab$393f3v303q3r3wkw3f3r393$3d303r0$3q3f3r39bza0jw393r393q309akrb9bdbr0qjw3f3ajr3d30bzaw3f3r393$3d30bak$393f3v303q3rbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";
       final String alphabet = "afk0b93jvqz;$rwd";

		StringBuffer decoded = new StringBuffer(scrambled.length());

		// each character pair, read from the end, encodes one character as two 4-bit digits
		for (int index = scrambled.length() - 1; index >= 0; index -= 2)
		{
			// The alphabet position of each character is its digit value. For example, positions 4
			// and 3 give the character code 4*16+3 = 67. Because the loop walks from the end,
			// characters are appended in reverse order of their pairs.
			int high = alphabet.indexOf( scrambled.charAt(index));
			int low = alphabet.indexOf( scrambled.charAt(index-1));
			decoded.append( (char)((high<<4) |low));
		}

		// Every configuration this factory returns has been given the decoded text, read through a
		// reader.
		cfg.supplyLicenseKey( new BufferedReader(new StringReader(decoded.toString())));

		return cfg;
	}
}
