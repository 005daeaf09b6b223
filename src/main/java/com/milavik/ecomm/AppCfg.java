package com.milavik.ecomm;

import com.milavik.ecomm.util.XMLConfigFile;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The application configuration.  It holds all values of the application
 * configuration file named by the applicationConfig init-param, as read by
 * AppCfgFactory.
 * <p>
 * Values are strings looked up by key.  The table also holds the objects
 * built from the repeatable lines of the file: "scriptKeys" and
 * "scriptPatternKeys" (ArrayList), "AllowGetForTransactions" (Set) and
 * the response headers.  Objects added at run time (for example the log
 * formatter of ECommLoggingAppInitObject) are put into the same table.</p>
 */
public class AppCfg
{
    public static final String Header = "%PID%";

    /** Key of the table of response headers (header=Name=Value lines) */
    static final String HEADERS = "headers";

    // The configuration values and objects.
    private Hashtable cfgData;

    // The XML configuration file named by the xmlConfigFile key (or null).
    private XMLConfigFile xmlConfigFile;

    /**
     * Creates the application configuration from a table filled by
     * AppCfgFactory.readAppCfgFile.
     *
     * @param cfgData The configuration values and objects.
     * @param xmlConfigFile The XML configuration file, or null if none is configured.
     */
    AppCfg( Hashtable cfgData, XMLConfigFile xmlConfigFile )
    {
        // The table is kept, not copied, so later puts by the factory or at run time are seen
        // here.
        this.cfgData = cfgData;
        this.xmlConfigFile = xmlConfigFile;
    }

    /**
     * Fetches the value of the given tag.
     *
     * @param tag The name of the tag.
     * @return The value of the tag, or null if not found.
     */
    public String getValue( String tag )
    {
        // A tag that holds an object rather than a string, such as scriptKeys, makes this cast
        // throw ClassCastException.
        return (String)cfgData.get(tag);
    }

    /**
     * Fetches the value of the given tag as a boolean.
     *
     * @param tag The name of the tag.
     * @return True if the value is "true" (in any case), false if not found or any other value.
     */
    public boolean getBooleanValue( String tag )
    {
        String value = getValue(tag);
        // Spaces around the value are ignored, so " TRUE " gives true.
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /**
     * Fetches the value of the given tag as an int.
     *
     * @param tag The name of the tag.
     * @return The value of the tag, or -1 if not found.
     */
    public int getIntValue( String tag )
    {
        String value = getValue(tag);
        if (value == null)
            return -1;
        // A value that is present but not a number throws NumberFormatException. A stored -1
        // cannot be told apart from a missing tag.
        return Integer.parseInt(value.trim());
    }

    /**
     * Fetches the value of the given tag as a long.
     *
     * @param tag The name of the tag.
     * @return The value of the tag, or -1 if not found.
     */
    public long getLongValue( String tag )
    {
        String value = getValue(tag);
        if (value == null)
            return -1;
        // The same rules as getIntValue apply, for values outside the int range.
        return Long.parseLong(value.trim());
    }

    /**
     * Fetches the object stored under the given tag, e.g. "scriptKeys",
     * "scriptPatternKeys" (ArrayList) or "AllowGetForTransactions" (Set).
     *
     * @param tag The name of the tag.
     * @return The object, or null if not found.
     */
    public Object getObject( String tag )
    {
        return cfgData.get(tag);
    }

    /**
     * Returns the table that holds the configuration values and objects.
     * Changes to the table change this configuration.
     *
     * @return The configuration table.
     */
    public Hashtable getHashtable()
    {
        // This is the live table, so an entry put here, such as the log formatter, is seen by
        // every reader of this configuration.
        return cfgData;
    }

    /**
     * Returns the service name (ServiceName).
     *
     * @return The service name, or null if not set.
     */
    public String getServiceName()
    {
        return getValue("ServiceName");
    }

    /**
     * Returns the data directory (DataDirectory), the path of the client
     * directories below the application private directory.
     *
     * @return The data directory, or null if not set.
     */
    public String getDataDirectory()
    {
        return getValue("DataDirectory");
    }

    /**
     * Returns the application private directory (ApplicationPrivateDirectory).
     *
     * @return The application private directory, or null if not set.
     */
    public String getApplicationPrivateDirectory()
    {
        return getValue("ApplicationPrivateDirectory");
    }

    /**
     * Tells whether the log messages go to a log server (UseLogServer).
     *
     * @return True if UseLogServer is true.
     */
    public boolean getUseLogServer()
    {
        return getBooleanValue("UseLogServer");
    }

    /**
     * Returns the XML configuration file named by the xmlConfigFile key.
     *
     * @return The XMLConfigFile object, or null if none is configured.
     */
    public XMLConfigFile getAppCfgXMLConfigFile()
    {
        return xmlConfigFile;
    }

    /**
     * Returns the names of the response headers configured at application level.
     *
     * @return The header names.
     */
    @SuppressWarnings("unchecked")
    public Iterator<String> getHeaderNames()
    {
        // readAppCfgFile always puts the headers table, even with no header lines, so
        // configurations it builds give an empty iterator, not an exception.
        return ((Hashtable)cfgData.get(HEADERS)).keySet().iterator();
    }

    /**
     * Returns the value of a response header configured at application level.
     *
     * @param name The name of the header.
     * @return The value of the header, or null if not configured.
     */
    public String getHeaderValue( String name )
    {
        // Header names match exactly as written in the file, including case.
        return (String)((Hashtable)cfgData.get(HEADERS)).get(name);
    }
}
