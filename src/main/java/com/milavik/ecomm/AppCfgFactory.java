package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.Format;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.XMLConfigFile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Loads the application configuration file.
 * <p>
 * The file holds one key=value line per value, split at the first '='.
 * Blank lines and lines starting with a space, a tab, '*', '#' or '/' are
 * comments.  These keys may be repeated:</p>
 * <ul>
 * <li>header=Name=Value - a response header set on every page
 * <li>scriptKeyword=keyword - stored in the ArrayList "scriptKeys"
 * <li>scriptPatternKeyword=pattern - stored in the ArrayList "scriptPatternKeys"
 * <li>AllowGetForTransaction=tx - stored in the Set "AllowGetForTransactions"
 * </ul>
 * <p>
 * xmlConfigFile=file names an XML file that is loaded as an XMLConfigFile.
 * A file name that is not the name of a file is taken as a path in the web
 * application (ServletContext.getRealPath).</p>
 */
public class AppCfgFactory
{
    public static final String Header = "%PID%";

    private AppCfgFactory()
    {}

    /**
     * Loads the application configuration from the given file.
     *
     * @param cfgFileName The name of the application configuration file.
     * @return The application configuration.
     * @throws ServletException If the file is missing or cannot be read.
     */
    public static AppCfg loadAppCfg( String cfgFileName ) throws ServletException
    {
        // Without a context, names are taken only as plain file paths.
        return loadAppCfg(cfgFileName, null);
    }

    /**
     * Loads the application configuration from the given file, which
     * may be a path in the web application of the given servlet context.
     *
     * @param cfgFileName The name of the application configuration file.
     * @param ctx The servlet context (may be null).
     * @return The application configuration.
     * @throws ServletException If the file is missing or cannot be read.
     */
    public static AppCfg loadAppCfg( String cfgFileName, ServletContext ctx ) throws ServletException
    {
        FrameworkLogger.println("AppCfgFactory - Loading the application configuration from \"" + cfgFileName + "\".");

        Hashtable cfgData = new Hashtable();
        try
        {
            readAppCfgFile(cfgData, cfgFileName, ctx);
        }
        catch (DSTException ex)
        {
            throw new ServletException(ex.getMessage(), ex);
        }

        XMLConfigFile xmlConfigFile = null;
        // The whole file is read first, so when several xmlConfigFile lines appear the last one
        // wins.
        String xmlFileName = (String)cfgData.get("xmlConfigFile");
        if (xmlFileName != null)
            xmlConfigFile = new XMLConfigFile(getFile(xmlFileName, ctx).getPath());

        return new AppCfg(cfgData, xmlConfigFile);
    }

    /**
     * Reads an application configuration file into the given hashtable
     * using the given servlet context.
     *
     * @param cfgData The hashtable that receives the values.
     * @param cfgFileName The name of the configuration file.
     * @param ctx The servlet context (may be null).
     * @throws DSTException If the file is missing or cannot be read.
     */
    public static void readAppCfgFile( Hashtable cfgData, String cfgFileName, ServletContext ctx ) throws DSTException
    {
        Hashtable header = new Hashtable();
        ArrayList scriptKeys = new ArrayList();
        ArrayList scriptPatternKeys = new ArrayList();
        Set allowGetForTransactions = new HashSet();

        // $FlowController is always allowed GET, so listing it in the file only logs a duplicate
        // warning.
        allowGetForTransactions.add("$FlowController");

        LineNumberReader lnr = null;
        try
        {
            lnr = new LineNumberReader(new FileReader(getFile(cfgFileName, ctx)));

            String aLine = lnr.readLine();
            while (aLine != null)
            {
                // skip over blank lines and comment lines
                if (aLine.length() > 0 && !Format.isACommentLine(aLine))
                {
                    // The line is split at the first '=', so values may contain '='. A line with
                    // no '=', or one that starts with '=' (idx <= 0), is skipped with a warning.
                    int idx = aLine.indexOf('=');
                    if (idx <= 0)
                    {
                        FrameworkLogger.println("WARNING: AppCfgFactory - Invalid line: \"" + aLine + "\". Skipping this line and continuing on.");
                    }
                    else
                    {
                        String hash = aLine.substring(0, idx);
                        String value = aLine.substring(idx + 1);

                        if (hash.equals("header"))
                        {
                            // header=Name=Value is split again. A header line without a second '='
                            // fails the whole load instead of being skipped.
                            idx = value.indexOf('=');
                            if (idx == -1)
                                throw new DSTException(2, "Invalid header format. Valid format is header=name=value");
                            header.put(value.substring(0, idx), value.substring(idx + 1));
                        }
                        else if (hash.equals("scriptKeyword"))
                        {
                            // Keywords are trimmed, but AllowGetForTransaction values are kept as
                            // written, so a trailing space gives a different transaction name.
                            scriptKeys.add(value.trim());
                        }
                        else if (hash.equals("scriptPatternKeyword"))
                        {
                            scriptPatternKeys.add(value.trim());
                        }
                        else if (hash.equals("AllowGetForTransaction"))
                        {
                            if (!allowGetForTransactions.add(value))
                                FrameworkLogger.println("WARNING: AppCfgFactory Line is a duplicate of another line: \"" + aLine + "\". This line will be skipped.");
                        }
                        else
                        {
                            // Plain keys and values are not trimmed, and a repeated key keeps its
                            // last value.
                            cfgData.put(hash, value);
                        }
                    }
                }
                aLine = lnr.readLine();
            }
        }
        catch (Exception ex)
        {
            // Any read error, including a missing file, becomes a DSTException that names the
            // file.
            throw new DSTException(3, "Unable to read the application configuration file \"" + cfgFileName + "\": " + ex);
        }
        finally
        {
            if (lnr != null)
            {
                try
                {
                    lnr.close();
                }
                catch (IOException ex)
                {
                    FrameworkLogger.println(ex.toString());
                }
            }
        }

        // These are put after reading, so they overwrite a plain line with the same key, such as
        // scriptKeys=x.
        cfgData.put(AppCfg.HEADERS, header);
        cfgData.put("scriptKeys", scriptKeys);
        cfgData.put("scriptPatternKeys", scriptPatternKeys);
        cfgData.put("AllowGetForTransactions", allowGetForTransactions);
    }

    /**
     * Returns the file of the given name; a name that is not the name of a
     * file is looked up as a path in the web application.
     */
    private static File getFile( String fileName, ServletContext ctx )
    {
        File file = new File(fileName);
        // A name that is an existing file is used as given. Otherwise the context resolves it, and
        // if that fails the original File is kept and fails to open.
        if (!file.isFile() && ctx != null)
        {
            String realPath = ctx.getRealPath(fileName);
            if (realPath != null)
                file = new File(realPath);
        }
        return file;
    }
}
