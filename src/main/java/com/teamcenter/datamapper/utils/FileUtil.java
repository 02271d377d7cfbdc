package com.teamcenter.datamapper.utils;

import java.io.File;
import java.io.IOException;

/**
 * <code>FileUtil</code> supplies methods for common file system operations.
 */
public class FileUtil
{
	/**
	 * This constructor is private.
	 */
	private FileUtil()
	{
		//empty private constructor for utility class
	}

	/**
	 * Creates the named file, and any missing parent folders, if it does not exist yet.
	 *
	 * @param filename the path of the file to create.
	 * @return the file.
	 * @throws IOException if the file or one of its folders cannot be created.
	 */
	public static File createFile(String filename) throws IOException
	{
		File file = new File(filename);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		file.createNewFile();
		return file;
	}
}
