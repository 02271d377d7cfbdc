package com.teamcenter.datamapper.mapperengine;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * A control file whose root names a source schema maps valid input and rejects invalid input.
 */
class SchemaValidationTest
{
	private static InputStream resource(String name)
	{
		return SchemaValidationTest.class.getResourceAsStream(name);
	}

	@Test
	void validInputMaps() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataMapper.map(resource("schema-control.xml"), resource("input.xml"), out, null,
				MapperEngineManager.FILE_SYSTEM_RESOLVER);
		String result = out.toString("UTF-8");
		assertTrue(result.contains("factorId=\"Part_p1\""), result);
		// the existing ids are kept when the input is schema validated
		assertTrue(result.contains("elemId=\"p2\" label=\"Nut\""), result);
	}

	@Test
	void invalidInputFailsWithTheValidationError()
	{
		MapperException e = assertThrows(MapperException.class, () -> DataMapper.map(resource("schema-control.xml"),
				resource("invalid-input.xml"), new ByteArrayOutputStream(), null, MapperEngineManager.FILE_SYSTEM_RESOLVER));
		Throwable cause = e;
		while (cause.getCause() != null)
			cause = cause.getCause();
		assertTrue(cause.getMessage().contains("Bogus"), cause.getMessage());
	}
}
