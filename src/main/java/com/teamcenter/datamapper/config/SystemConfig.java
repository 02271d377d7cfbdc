package com.teamcenter.datamapper.config;

import com.teamcenter.datamapper.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**This class provide the config API for data Mapper engine API caller to access.
 *
 *
 */
public class SystemConfig
{

    private ConfigFileResolver resolver_ = null;

    /**
     * Merged values from every file and param loaded; the first value seen for a name is kept.
     */
    private Properties properties_ = new Properties();


    public SystemConfig()
    {
        resolver_ = new ConfigFileResolver() {
            @Override
            public InputStream resolve(String fileName) throws IOException {
                return new FileInputStream(fileName);
            }
        };
    }

    /**
     * This resolver opens every file loaded by name, including the includes; a null resolver fails
     * on the first such load.
     */
    public SystemConfig(ConfigFileResolver resolver) {
        resolver_ = resolver;
    }

    /**load config data from the specified Element of XML document
     *
     * @param configElement
     * @throws IOException
     */
    public void load(Element configElement) throws IOException
    {
        // A TreeMap, so includes run in sorted key order: "include.10" runs before "include.2".
        TreeMap<String, String> includes = new TreeMap<String, String>();

        NodeList children = configElement.getElementsByTagName("param");
        int length = children.getLength();
        for (int cdx = 0; cdx < length; cdx++)
        {
            Element paramElement = (Element) children.item(cdx);
            String name = paramElement.getAttribute("name");
            String value = paramElement.getAttribute("value");

            if (name.startsWith("include."))
                includes.put(name, value);
            else
            {
                // First value wins, so params of this element win over later loads and over
                // anything its includes define.
                if (!properties_.containsKey(name))
                    properties_.put(name, value);
            }
        }


        // Includes are loaded only after all plain params of this element are stored, which gives
        // those params precedence.
        for (Map.Entry<String, String> entry : includes.entrySet())
            load(entry.getValue());
    }


    /**load config data from the specified configuration file . this API able to handle both properties and XML file
     *
     * @param fileName
     * @throws IOException
     */
    public void load(String fileName) throws IOException
    {
        try (InputStream inStream = resolver_.resolve(fileName))
        {
            load(fileName, inStream);
        }
    }


    private void load(String fileName, InputStream inStream) throws IOException
    {
        try
        {
            // The extension check ignores case, so ".XML" and ".Properties" pick the same parser.
            if (fileName.toLowerCase().endsWith(".xml"))
                load(XMLUtil.createDocument(inStream).getDocumentElement());
            else if (fileName.toLowerCase().endsWith(".properties"))
                loadProperties(inStream);
            else
            {
                // A name with neither extension is parsed as XML when its text starts with "<",
                // and is read as properties otherwise.
                byte[] content = inStream.readAllBytes();
                if (new String(content, StandardCharsets.ISO_8859_1).trim().startsWith("<"))
                    load(XMLUtil.createDocument(new ByteArrayInputStream(content)).getDocumentElement());
                else
                    loadProperties(new ByteArrayInputStream(content));
            }
        }
        catch (Exception ex)
        {
            // Every failure, runtime ones included, reaches the caller as an IOException naming
            // the file, with the original as cause.
            throw (IOException) new IOException("failed to load " + fileName).initCause(ex);
        }
    }


    private void loadProperties(InputStream inStream) throws IOException
    {
        // Sorted for the same reason as in load(Element): include keys run in name order.
        TreeMap<String, String> includes = new TreeMap<String, String>();

        Properties props = new Properties();
        props.load(inStream);
        for (Map.Entry<Object, Object> entry : props.entrySet())
        {
            String propertyName = (String) entry.getKey();
            if (propertyName.startsWith("include."))
                includes.put(propertyName, (String) entry.getValue());
            else
            {
                // Same first-value-wins rule as for XML params.
                if (!properties_.containsKey(propertyName))
                    properties_.put(propertyName, entry.getValue());
            }
        }

        for (Map.Entry<String, String> entry : includes.entrySet())
            load(entry.getValue());
    }

    public String getProperty(String propertyName)
    {
        return properties_.getProperty(propertyName);
    }

    public boolean getProperty(String propertyName, boolean defaultValue)
    {
        String propVal = getProperty(propertyName);
        boolean trueMatch = "true".equalsIgnoreCase(propVal);
        // Only "true" or "false", in any case, count; null, "yes" or "1" all return defaultValue.
        if (!trueMatch && !"false".equalsIgnoreCase(propVal))
            return defaultValue;
        return trueMatch;
    }

    public String getProperty(String propertyName, String defaultValue)
    {
        String propVal = getProperty(propertyName);
        return propVal == null ? defaultValue : propVal;
    }

    public void setProperty(String propertyName, String value)
    {
        properties_.setProperty(propertyName, value);
    }

    public Properties getProperties()
    {
        // Returns the live object, so changes made through it change this config.
        return properties_;
    }

    public void clear()
    {
        properties_.clear();
    }

}
