package com.milavik.ecomm.util;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

public final class LogManagerHelper
{
public static final String Header = "%PID%";

  private LogManagerHelper() {}


    // Attempt to get a Level property from the LogManager.
    // If the property is not defined, or cannot be parsed,
    // return the given default.
    public static Level getLevelProperty(String name, Level defaultValue)
    {
        Level val = defaultValue;
        String value = LogManager.getLogManager().getProperty(name);
        if (value != null)
        {
            // Level.parse accepts names such as "INFO" or numbers such as "800". Trimming drops
            // trailing blanks from the properties file, and a bad value silently keeps the
            // default.
            try{ val = Level.parse(value.trim()); } catch (Exception exception) { }
        }
        return val;
    }

    // Attempt to get class name property from the LogManager,
    // then instantiate the class.
    // If the property is not defined or cannot be turned into an object, 
    // return the given default object.
    public static Filter getFilterProperty(String name, Filter defaultValue)
    {
        Filter val = defaultValue;
        String value = LogManager.getLogManager().getProperty(name);
        if (value != null)
        {
            try
            {
                // Loading uses the system class loader, so a class visible only to another loader
                // is not found. Any failure, including a class of the wrong type, keeps the
                // default.
                Class clz = ClassLoader.getSystemClassLoader().loadClass(value);
                val = (Filter) clz.newInstance();
            }
            catch (Exception exception) { }
        }
        return val;
    }

    // Attempt to get class name property from the LogManager,
    // then instantiate the class.
    // If the property is not defined or cannot be turned into an object, 
    // return the given default object.
    public static Formatter getFormatterProperty(String name, Formatter defaultValue)
    {
        Formatter val = defaultValue;
        String value = LogManager.getLogManager().getProperty(name);
        if (value != null)
        {
            try
            {
                Class clz = ClassLoader.getSystemClassLoader().loadClass(value);
                val = (Formatter) clz.newInstance();
            }
            catch (Exception exception) { }
        }
        return val;
    }

    // Attempt to get string property from the LogManager.
    // If the property is not defined return the given default.
    public static String getStringProperty(String name, String defaultValue)
    {
        // The value is not trimmed, and an empty string is returned as is rather than replaced by
        // the default.
        String val = LogManager.getLogManager().getProperty(name);
        if (val == null)
        {
            val = defaultValue;
        }
        return val;
    }

}
