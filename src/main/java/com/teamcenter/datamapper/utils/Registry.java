package com.teamcenter.datamapper.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * The class <code>Registry</code> is an static/instance object that provides a
 * convenient way to access both individual static values and new
 * classes/objects defined in a resource bundle. Sequential searching of values
 * defined at the same level occurs based on the order specified in the
 * resourceBundle.
 */
public class Registry
{
	/**
	 * Per-instance cache of trimmed values found on the search path. Overrides and customer bundle
	 * values are never stored here.
	 */
	private final Map<String, String> valueCacheString = new
			HashMap<String, String>();

	// The registry cache maps a registry basename with its instance
	private static final Map<String, SoftReference<Registry>> registryCache =
			new HashMap<String, SoftReference<Registry>>();

	/**
	 * Searched front to back and the first hit wins: _user, then _locale, then the base bundle.
	 */
	private LinkedList<RegistrySearchEntry> registrySearchPath;

	/**
	 * Shared by all registries. A value set through setString or setValue is seen by every
	 * instance, and only flushRegistryCache removes it.
	 */
	private static final Map<String, Object> overrideTable =
			new HashMap<String, Object>();
	private String registryBaseName;
	private static ResourceBundle customer;
	private static ResourceBundle customerLocale;
	/**
	 * customer_locale and customer are optional. They are loaded once when the class loads and
	 * consulted by every registry before its own bundles. flushRegistryCache does not reload them.
	 */
	static
	{
		try
		{
			customer = ResourceBundle.getBundle("customer");
		}
		catch (Exception e)
		{
			customer = null;
		}

		try
		{
			customerLocale = ResourceBundle.getBundle("customer_locale");
		}
		catch (Exception e)
		{
			customerLocale = null;
		}
	}

	/**
	 * Maps a package name to its derived basename and is filled by deriveBaseName.
	 */
	private static final Map<String, String> mapDeriveBaseName = new HashMap<String, String>();

	/**
	 * The methods <code>getRegistry</code> is responsible for returning the resgistry
	 * associated with the specified resource bundle basename. If the registry
	 * can not be found then an exception is raised.
	 *
	 * @param aBaseName
	 *            the String basename for the registry
	 * @param ofClass
	 *            the associated Class
	 *
	 * @return an instance of type <code>Registry</code>
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if base registry is not found
	 */
	public static Registry getRegistry(String aBaseName, Class<?> ofClass) throws MissingResourceException
	{
		return initialize(aBaseName, ofClass.getClassLoader());
	}

	/**
	 * The methods <code>getRegistry</code> is responsible for returning an
	 * existing instance of the registry associated with the specified resource
	 * bundle basename. If this registry does not exist then a new one is
	 * returned for the basename. If the registry can not be found then an
	 * exception is raised.
	 *
	 * @param aBaseName
	 *            the String basename for the registry
	 *
	 * @return an instance of type <code>Registry</code>
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if base registry is not found
	 */
	public static Registry getRegistry(String aBaseName) throws MissingResourceException
	{
		return initialize(aBaseName);
	}

	public static Registry getRegistry(Object object) throws MissingResourceException
	{
		return getRegistry(object.getClass());
	}

	/**
	 * The methods <code>getRegistry</code> is responsible for returning an
	 * existing instance of the registry associated with the specified resource
	 * bundle basename. If this registry does not exist then a new one is
	 * returned for the basename. If the registry can not be found then an
	 * exception is raised.
	 *
	 * @param aClass
	 *            a class whose basename file name is derived
	 *
	 * @return an instance of type <code>Registry</code>
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if base registry is not found
	 */
	public static Registry getRegistry(Class<?> aClass) throws MissingResourceException
	{
		Registry r = null;
		boolean loop = true;
		Class<?> sc = aClass;
		// Walks up the superclass chain until some class's package yields a bundle. When even
		// Object's package has none, the last MissingResourceException is rethrown.
		while (loop)
		{
			try
			{
				String baseName = deriveBaseName(sc);
				r = initialize(baseName, sc.getClassLoader());
				loop = false;
			}
			catch (MissingResourceException e)
			{
				sc = sc.getSuperclass();
				if (sc == null)
					throw e;
			}
		}
		return r;
	}

	/**
	 * The methods <code>getRegistry</code> is responsible for returning an
	 * existing instance of the registry associated with the specified resource
	 * bundle basename. If this registry does not exist then a new one is
	 * returned for the basename. If the registry can not be found then an
	 * exception is raised.
	 *
	 * @param anObject
	 *            the instance from whose class a basename file name is derived
	 * @param aBaseName
	 *            the String basename for the registry
	 *
	 * @return an instance of type <code>Registry</code>
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if base registry is not found
	 */
	public static Registry getRegistry(Object anObject, String aBaseName) throws MissingResourceException
	{
		String baseName = null;
		String className = anObject.getClass().getName();
		// Resolves aBaseName as a sibling in the object's package. com.x.Foo with "msgs" gives
		// "com.x.msgs", and a class with no package gives "Foo.msgs".
		int index = className.lastIndexOf('.');
		if (index > 0)
			baseName = className.substring(0, index + 1) + aBaseName;
		else
			baseName = className + '.' + aBaseName;
		return initialize(baseName);
	}

	public static void flushRegistryCache()
	{
		// Only cached registries and overrides are dropped. Customer bundles, derived basenames
		// and the value caches of instances still referenced are kept.
		registryCache.clear();
		overrideTable.clear();
	}

	private static Registry	initialize(String aBaseName, ClassLoader cl) throws MissingResourceException
	{
		// The cache key is the basename alone, so the loader passed in is used only when no live
		// instance exists for that name.
		Registry r = getCachedRegistry(aBaseName);
		if (r == null)
			r = new Registry(aBaseName, cl);
		return r;
	}

	private static Registry initialize(String aBaseName) throws MissingResourceException
	{
		Registry r = getCachedRegistry(aBaseName);
		if (r == null)
			r = new Registry(aBaseName);
		return r;
	}

	private static Registry getCachedRegistry(String aBaseName)
	{
		// The soft reference may have been cleared under memory pressure. A null result then makes
		// the caller build and cache a new registry.
		SoftReference<?> regRef = registryCache.get(aBaseName);
		if (regRef != null)
			return (Registry) regRef.get();
		return null;
	}

	/**
	 * Create a <code>Registry</code> instance for the specified resource bundle
	 * name. An exception is thrown if a resource bundle cannot be located for
	 * the basename.
	 *
	 * @param baseName
	 *            name of the resource bundle containing registry entries
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if no resource bundles can be found for basename
	 */
	private Registry(String baseName) throws MissingResourceException
	{
		this(baseName, null);
	}

	/**
	 * Create a <code>Registry</code> instance for the specified resource bundle
	 * name. An exception is thrown if a resource bundle cannot be located for
	 * the basename.
	 *
	 * @param baseName
	 *            name of the resource bundle containing registry entries
	 * @param cl
	 *            the ClassLoader to use
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if no resource bundles can be found for basename
	 */
	private Registry(String baseName, ClassLoader cl) throws MissingResourceException
	{
		registryBaseName = baseName;
		registrySearchPath = new LinkedList<RegistrySearchEntry>();
		loadPackage(baseName, cl);
		// The instance is cached only after loadPackage succeeds, so a missing base bundle leaves
		// nothing in the cache.
		registryCache.put(baseName, new SoftReference<Registry>(this));
	}

	/**
	 * Loads the resource bundle for <code>key</code> from the class path,
	 * falling back to a properties file in the mapperengine home or the user
	 * directory.
	 *
	 * @param key
	 *            the resource bundle basename
	 * @param l
	 *            the ClassLoader to use, or null for the default one
	 * @return the loaded resource bundle
	 * @throws MissingResourceException
	 *             if the bundle cannot be found anywhere
	 */
	private static ResourceBundle loadBundle(String key, ClassLoader l) throws MissingResourceException
	{
		ResourceBundle resourceBundle = null;
		try
		{
			// Get ResourceBundle from classes location.
			if (resourceBundle == null)
			{
				// A null loader selects the single-argument getBundle, which uses the class loader
				// of this class.
				if (l == null)
					resourceBundle = ResourceBundle.getBundle(key);
				else
					resourceBundle = ResourceBundle.getBundle(key, Locale.getDefault(), l);
			}
		}
		catch (MissingResourceException e)
		{
			// If null, then try loading the bundle from mapperengine
			// home.
			if (resourceBundle == null)
			{
				try
				{
					// Fallback files are tried only when the class path lookup fails. The
					// mapperengine home property is tried first, then user.dir. If both fail, the
					// class path exception is rethrown.
					String dmHomeDir = System
							.getProperty("com.teamcenter.datamapper.mapperengine");
					if (dmHomeDir != null && dmHomeDir.length() > 0)
						resourceBundle = loadFileBundle(key, dmHomeDir);
				}
				catch (Exception ee)
				{
				}

				// Then try loading the bundle from users dir.
				try
				{
					// This runs even after a bundle was loaded from the mapperengine home, so a
					// file in the user directory takes precedence. If it fails, the home bundle is
					// kept.
					resourceBundle = loadFileBundle(key, null);
				}
				catch (Exception ee)
				{
				}
			}

			// If not null, then the bundle was loaded from mapperengine home or
			// users dir
			// and will returned, otherwise if null bundle was not found
			// and exception will be thrown.
			if (resourceBundle == null)
				throw e;
		}

		return resourceBundle;
	}

	/**
	 * Loads a properties file named after <code>baseName</code> from
	 * <code>userDir</code>, or from the user directory if <code>userDir</code>
	 * is null.
	 *
	 * @param baseName
	 *            the resource bundle basename
	 * @param userDir
	 *            the directory to load from
	 * @return the loaded resource bundle, or null if baseName is empty
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static ResourceBundle loadFileBundle(String baseName, String userDir) throws FileNotFoundException,
			IOException
	{
		// A blank basename yields null, which loadBundle treats as not found.
		if (baseName == null || baseName.trim().length() < 1)
			return null;
		ResourceBundle resourceBundle = null;
		String separator = System.getProperty("file.separator");
		userDir = userDir == null ? System.getProperty("user.dir") : userDir;
		// Dots become path separators and ".properties" is appended. For example, "com.x.msgs"
		// under directory D gives D/com/x/msgs.properties.
		String fileName = new String(baseName).trim();
		if (fileName != null && fileName.indexOf(".") >= 0)
			fileName = fileName.replace(".", separator);
		if (fileName != null && fileName.endsWith(separator))
			fileName = fileName.substring(0, fileName.indexOf(separator) - 1);
		if (fileName != null)
			fileName = fileName + ".properties";
		if (userDir != null)
		{
			userDir = userDir.trim();
			fileName = userDir + (userDir.endsWith(separator) ? "" : separator) + fileName;
		}
		if (fileName != null && fileName.length() > 0)
		{
			try (FileInputStream in = new FileInputStream(fileName))
			{
				resourceBundle = new PropertyResourceBundle(in);
			}
		}
		return resourceBundle;
	}

	/**
	 * The method <code>loadPackage</code> is responsible for loading the
	 * specified resource bundle and setting the instance fields. There can be
	 * as many as three bundles in a package, for example:
	 * <ul>
	 * <li>&lt;package&gt;_user - for user package search path overrides
	 * <li>&lt;package&gt;_locale - for localized search path overrides
	 * <li>&lt;package&gt; - starting level search path definition
	 * </ul>
	 *
	 * @param baseName
	 *            name of the resource bundle basename
	 * @param l
	 *            the ClassLoader to use
	 *
	 * @exception java.util.MissingResourceException
	 *                is thrown if no resource bundles can be found for basename
	 */
	private void loadPackage(String baseName, ClassLoader l) throws MissingResourceException
	{
		String localeKey = null;
		String userKey = null;
		String baseKey = baseName;
		ResourceBundle locale, user;
		// The base bundle is loaded first and its failure is not caught, so a missing base aborts
		// construction. The _user and _locale bundles are optional and skipped on any failure.
		ResourceBundle base = loadBundle(baseKey, l);
		try
		{
			userKey = baseName + "_user";
			user = loadBundle(userKey, l);
			// Added before the locale and base entries, so user values override both.
			registrySearchPath.add(new RegistrySearchEntry(userKey, user));
		}
		catch (Exception e)
		{
			user = null;
		}
		try
		{
			localeKey = baseName + "_locale";
			locale = loadBundle(localeKey, l);
			registrySearchPath.add(new RegistrySearchEntry(localeKey, locale));
		}
		catch (Exception e)
		{
			locale = null;
		}

		// Always added last, so it answers only keys the override bundles lack. The search path is
		// therefore never empty.
		registrySearchPath.add(new RegistrySearchEntry(baseKey, base));
	}

	/**
	 * Create an Array of strings from the specified value string. Use comma as
	 * default tokenizer if <code>tokenizer</code> is null.
	 *
	 * @param value
	 *            string containing the value to be tokenized
	 * @param tokenizer
	 *            string that defines the tokenizer
	 *
	 * @return String[] an array of strings, or null if there are no tokens
	 */
	public static String[] createStringArray(String value, String tokenizer)
	{
		String[] stringArray = null;
		if (value != null)
		{
			if (tokenizer == null)
				tokenizer = ",";
			// Each character of tokenizer is a separate delimiter, and runs of delimiters give no
			// empty tokens: "a, b,,c" gives {"a","b","c"}. When there are no tokens, as for "" or
			// ",,", the result is null, not an empty array.
			StringTokenizer t = new StringTokenizer(value, tokenizer);
			int numTokens = t.countTokens();
			if (numTokens > 0)
			{
				stringArray = new String[numTokens];
				for (int i = 0; i < numTokens; i++)
					stringArray[i] = new String(t.nextToken()).trim();
			}
		}
		return stringArray;
	}

	/**
	 * Retrieves the String value defined for <code>name</code>. If no
	 * definition is found then <code>name</code> is returned, and an error
	 * message is generated through the <code>MapperLog</code> logger.
	 *
	 * @param name
	 *            String name of the key whose value is to be returned
	 *
	 * @return the string value for <code>name</code>
	 */
	public String getString(String name)
	{
		try
		{
			return getStringValue(name);
		}
		catch (MissingResourceException ex)
		{
			String message = "Entry [" + name + "] not found in registry [" + registryBaseName + "]!";
			MapperLog.getLogger().log(Level.SEVERE, message, ex);
			// The key itself is returned, so a missing "title.label" shows up as the text
			// "title.label".
			return name;
		}
	}

	/**
	 * Retrieves the String value defined for <code>name</code>. If no
	 * definition is found then <code>defaultValue</code> is returned.
	 *
	 * @param name
	 *            String name of the key whose value is to be returned
	 *
	 * @return the string value for <code>name</code> otherwise
	 *         <code>defaultValue</code>
	 */
	public String getString(String name, String defaultValue)
	{
		try
		{
			return getStringValue(name);
		}
		catch (MissingResourceException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * The method <code>setString</code> stores the specified string in the
	 * override table with the specified key. Any subsequent lookups will return
	 * the overridden value. If a <code>null</code> is provided as the
	 * <code>value</code>, an empty string is stored as the value.
	 *
	 * @param key
	 *            the registry key whose value is to be set
	 * @param value
	 *            the string being assigned to the key
	 */
	public static void setString(String key, String value)
	{
		// Null becomes "", so lookups of this key yield an empty string instead of falling through
		// to the bundles.
		if (value == null)
			value = new String();
		overrideTable.put(key, value);
	}

	/**
	 * The method <code>setValue</code> stores the value parameter in the
	 * override table with the specified key. Generally, this method should be
	 * used for non-string values.
	 *
	 * @param key
	 *            the registry key whose value is to be set
	 * @param value
	 *            the object being assigned to the key
	 */
	public static void setValue(String key, Object value)
	{
		if (value == null)
			value = new String();
		// getStringValue only sees String overrides. Any other object stored here is skipped and
		// the bundles are searched instead.
		overrideTable.put(key, value);
	}

	/**
	 * Convenience method for getStringArray(name, null).
	 *
	 * @see getStringArray.
	 */
	public String[] getStringArray(String name)
	{
		return getStringArray(name, null);
	}

	/**
	 * Retrieves the String value defined for <code>name</code> as a string
	 * array with tokenizer. Use comma as default tokenizer if
	 * <code>tokenizer</code> is null.
	 *
	 * @param name
	 *            string containing the key to the value to be converted
	 * @param tokenizer
	 *            string that defines the tokenizer
	 *
	 * @return an Array of strings, or null if the resource is not found
	 */
	public String[] getStringArray(String name, String tokenizer)
	{
		String value = null;
		try
		{
			value = getStringValue(name);
		}
		catch (MissingResourceException ex)
		{

			String message = "Entry [" + name + "] not found in registry [" + registryBaseName + "]!";
			MapperLog.getLogger().log(Level.SEVERE, message, ex);
			// Returns null both for a missing entry, which is logged as SEVERE, and for a value
			// with no tokens.
			return null;
		}
		return createStringArray(value, tokenizer);
	}

	/**
	 * Retrieves the String value defined for <code>name</code> as a string
	 * array with tokenizer. Use comma as default tokenizer if
	 * <code>tokenizer</code> is null.
	 *
	 * @param name
	 *            string containing the key to the value to be converted
	 * @param tokenizer
	 *            string that defines the tokenizer
	 * @param defaultValue
	 *            string that is tokenized if no value found for name
	 *
	 * @return an Array of strings
	 */
	public String[] getStringArray(String name, String tokenizer, String defaultValue)
	{
		String value = null;
		try
		{
			value = getStringValue(name);
		}
		catch (MissingResourceException ex)
		{
			// The default is tokenized as well, and a null default gives a null array.
			value = defaultValue;
		}
		return createStringArray(value, tokenizer);
	}

	/**
	 * The method <code>getChar</code> is responsible for resolving the named
	 * entry's value and converting it to an character. If the entry is not
	 * found or empty, defaultValue is used.
	 *
	 * @param name
	 *            the name of the entry whose value is to be retrieved
	 * @param defaultValue
	 *            the default value to use if name not found
	 *
	 * @return the associated character
	 */
	public char getChar(String name, char defaultValue)
	{
		try
		{
			String stringValue = getStringValue(name);
			// Only the first character is used: "xyz" gives 'x'. An empty value falls back to
			// defaultValue.
			if (stringValue.length() <= 0)
				return defaultValue;
			return stringValue.charAt(0);
		}
		catch (MissingResourceException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * The method <code>getBoolean</code> is responsible for resolving the named
	 * entry's value and converting it to a boolean. Values such as "true",
	 * "1", "T", "YES" and "y" are true; if the entry is not found, the
	 * defaultValue is returned.
	 *
	 * @param name
	 *            the name of the entry whose value is to be retrieved
	 * @param defaultValue
	 *            the default value
	 * @return the associated boolean
	 */
	public boolean getBoolean(String name, boolean defaultValue)
	{
		try
		{
			String stringValue = getStringValue(name);
			// Only a missing entry yields defaultValue; a present value that matches none of these
			// tests is false. "TRUE", "Yes" and "t" are true, while "on" and "0" are false. Only
			// "1" is compared exactly.
			return Boolean.valueOf(stringValue) || stringValue.equals("1")
				|| stringValue.equalsIgnoreCase("T") || stringValue.equalsIgnoreCase("YES")
				|| stringValue.equalsIgnoreCase("y");
		}
		catch (MissingResourceException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * The method <code>getInt</code> is responsible for resolving the named
	 * entry's value and converting it to an int. If the entry is not found,
	 * the defaultValue is returned.
	 *
	 * @param name
	 *            the name of the entry whose value is to be retrieved
	 * @param defaultValue
	 *            the name of the default value should the value of 'name' not
	 *            be established
	 *
	 * @return the associated integer
	 */
	public int getInt(String name, int defaultValue)
	{
		try
		{
			String stringValue = getStringValue(name);
			// A value that is not an integer throws NumberFormatException to the caller rather
			// than returning defaultValue.
			return Integer.parseInt(stringValue);
		}
		catch (MissingResourceException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * The method <code>getLong</code> is responsible for resolving the named
	 * entry's value and converting it to an long. If the entry is not found,
	 * the defaultValue is returned.
	 *
	 * @param name
	 *            the name of the entry whose value is to be retrieved
	 * @param defaultValue
	 *            the name of the default value should the value of 'name' not
	 *            be established
	 *
	 * @return the associated long
	 */
	public long getLong(String name, long defaultValue)
	{
		try
		{
			String stringValue = getStringValue(name);
			// As in getInt, a non-numeric value throws NumberFormatException instead of giving
			// defaultValue.
			return Long.parseLong(stringValue);
		}
		catch (MissingResourceException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Defines a new instance for the key name identified by <code>name</code>
	 * using the default constructor.
	 *
	 * @param <code>name</code> string key that provides the binding to the class
	 *        name
	 *
	 * @return an instance of java.lang.Object, returning null if any problems.
	 */
	public Object newInstanceFor(String name)
	{
		Object theInstance = null;
		try
		{
			// Every failure, including a missing key or class, yields null.
			theInstance = newInstanceForEx(name);
		}
		catch (Exception ex)
		{
		}
		return theInstance;
	}

	/**
	 * Defines a new instance for the key name identified by <code>name</code>
	 * using the no argument constructor.
	 *
	 * @param <code>name</code> string key that provides the binding to the class
	 *        name
	 *
	 * @return an instance of java.lang.Object.
	 *
	 * @throws MissingResourceException
	 *             if the resource name isn't defined.
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public Object newInstanceForEx(String name)
			throws MissingResourceException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String className = getStringValue(name);
		return Instancer.newInstanceEx(className);
	}

	/**
	 * Defines a new instance for the key name identified by <code>name</code>
	 * using the constructor defined by the parameter object.
	 *
	 * @param <code>name</code> string key that provides the binding to the class
	 *        name.
	 * @param constructorParameter an instance of an object that serves as
	 *        the constructors initialization parameter. Can be null.
	 *
	 * @return an instance of java.lang.Object, returning null if any problems.
	 */
	public Object newInstanceFor(String name, Object constructorParameter)
	{
		Object theInstance = null;
		try
		{
			theInstance = newInstanceForEx(name, constructorParameter);
		}
		catch (Exception ex)
		{
		}
		return theInstance;
	}

	/**
	 * Defines a new instance for the key name identified by <code>name</code>
	 * using the constructor defined by the parameter object.
	 *
	 * @param <code>name</code> string key that provides the binding to the class
	 *        name.
	 * @param constructorParameter an instance of an object that serves as
	 *        the constructors initialization parameter. Can be null.
	 *
	 * @return an instance of java.lang.Object.
	 *
	 * @throws MissingResourceException
	 *             if the resource name isn't defined.
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object newInstanceForEx(String name, Object constructorParameter) throws MissingResourceException,
			ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException
	{
		String className = getStringValue(name);
		return Instancer.newInstanceEx(className, constructorParameter);
	}

	/**
	 * Defines a new instance of the class named by <code>name</code>
	 * using the constructor matching the argument list.
	 *
	 * @param <code>name</code> the class name.
	 * @param argumentList an array of objects that serve as the constructors
	 *        initialization parameters.
	 *
	 * @return an instance of java.lang.Object, returning null if any problems.
	 */
	public Object newInstanceFor(String name, Object[] argumentList)
	{
		Object theInstance = null;
		try
		{
			theInstance = newInstanceForEx(name, argumentList);
		}
		catch (Exception ex)
		{
		}
		return theInstance;
	}

	/**
	 * Defines a new instance of the class named by <code>name</code>
	 * using the constructor matching the argument list.
	 *
	 * @param <code>name</code> the class name.
	 * @param argumentList an array of objects that serve as the constructors
	 *        initialization parameters.
	 *
	 * @return an instance of java.lang.Object.
	 *
	 * @throws MissingResourceException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object newInstanceForEx(String name, Object[] argumentList) throws MissingResourceException,
			ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException
	{
		// Unlike the other overloads, name is used directly as the class name, without a registry
		// lookup.
		String className = name;
		return Instancer.newInstanceEx(className, argumentList);
	}

	/**
	 * The method <code>getStringValue</code> is responsible for returning the
	 * string value associated with a key. Sequential searches are made of the
	 * search path results.
	 *
	 * @param key
	 *            is the String whose value is to be returned, returning null if
	 *            <code>null</code> or empty
	 * @exception java.util.MissingResourceException
	 *                is thrown if no resource bundle keys
	 */
	private String getStringValue(String key) throws MissingResourceException
	{
		// Lookup order is String overrides, then this registry's value cache, customer_locale,
		// customer, and finally the search path. Values are returned trimmed. A null or blank key
		// returns null.
		key = key == null ? null : key.trim();
		if (key == null || key.length() < 1)
			return null;
		Object obj = overrideTable.get(key);
		// Overrides are checked before the value cache, so an override set after a value was
		// cached still wins.
		if (obj instanceof String)
			return ((String) obj).trim();

		obj = valueCacheString.get(key);
		if (obj instanceof String)
			return (String) obj;

		String value = null;
		if (customerLocale != null)
			try
			{
				value = customerLocale.getString(key);
				if (value != null)
					return value.trim();
			}
			catch (Exception e)
			{
				/* do nothing */
			}
		if (customer != null)
			try
			{
				value = customer.getString(key);
				if (value != null)
					return value.trim();
			}
			catch (Exception e)
			{
				/* do nothing */
			}

		MissingResourceException missingName = null;
		ListIterator<RegistrySearchEntry> iterator = registrySearchPath.listIterator();
		while (iterator.hasNext())
		{
			RegistrySearchEntry entry = iterator.next();
			try
			{
				ResourceBundle rb = entry.getResourceBundle();
				value = rb.getString(key);
			}
			catch (MissingResourceException ex)
			{
				// Kept so that, when no bundle has the key, the last bundle's exception is thrown.
				// The base entry is always on the search path, so this is set whenever the key is
				// missing everywhere.
				missingName = ex;
				continue;
			}
			break;
		}

		if (value != null)
		{
			value = value.trim();
			valueCacheString.put(key, value);
			return value;
		}

		// not found anywhere
		throw missingName;
	}

	/**
	 * The method <code>getRegistryBaseName</code> is responsible for returning
	 * the basename of the registry that is associated with the instance.
	 *
	 * @return String the basename of the resource bundle
	 */
	public String getRegistryBaseName()
	{
		return registryBaseName;
	}

	/**
	 * Logs the search path entries in lookup order.
	 */
	public void printRegistryHierarchy()
	{
		MapperLog.getLogger().log(Level.INFO, "\n\nPrintout of: " + registryBaseName + "\n");
		ListIterator<RegistrySearchEntry> iterator = registrySearchPath.listIterator();
		while (iterator.hasNext())
		{
			RegistrySearchEntry entry = iterator.next();
			MapperLog.getLogger().log(Level.INFO, entry.getBaseName());
		}
		MapperLog.getLogger().log(Level.INFO, "\nEnd of Printout........\n\n");
	}

	/**
	 * The method <code>deriveBaseName</code> defines the convention for mapping
	 * a class to a resource bundle base name.
	 * <p>
	 * The convention used is: &lt;package&gt; &lt;.&gt; &lt;last package
	 * segment&gt;. That is, a class in "com.teamcenter.datamapper.utils" maps to
	 * "com.teamcenter.datamapper.utils.utils". Results are cached per package.
	 *
	 * @param c
	 *            the class to base the name derivation
	 */
	private static String deriveBaseName(Class<?> c)
	{
		String packageName = c.getPackage().getName();
		// Cached per package, so every class in a package maps to the basename derived from the
		// first class seen there.
		String baseName = mapDeriveBaseName.get(packageName);
		if (baseName == null)
		{
			String className = c.getName();
			int index = className.lastIndexOf('.');
			if (index != -1)
			{
				// com.teamcenter.datamapper.utils.Registry gives
				// com.teamcenter.datamapper.utils.utils. "a.B" gives "a.a", because no earlier dot
				// is found and index1 is -1.
				int index1 = className.lastIndexOf('.', index - 1);
				baseName = className.substring(0, index + 1) + className.substring(index1 + 1, index);
			}
			else
			{
				baseName = className;
			}
			mapDeriveBaseName.put(packageName, baseName);
		}
		return baseName;
	}

	/**
	 * An inner object class whose responsibility is to associate a resource
	 * bundle with the basename used to find it.
	 */
	private class RegistrySearchEntry
	{
		private ResourceBundle resourceBundle;
		private String baseName;

		public RegistrySearchEntry(String name, ResourceBundle rb)
		{
			baseName = name;
			resourceBundle = rb;
		}

		public ResourceBundle getResourceBundle()
		{
			return resourceBundle;
		}

		public String getBaseName()
		{
			return baseName;
		}
	}
}
