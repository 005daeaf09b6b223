package com.milavik.ecomm.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Properties;

/*
*		This class is the underlying implementation of Properties files contained within
*		the configuration framework.
*		It is responsible for setup and maintaining real-time inspection on the 
*		properties file object.  After the CheckInterval value expires,
*		inspection of the Properties File occurs; the file is reloaded if file contents
*		have changed since the last CheckInterval.  Normal operation is assumed otherwise.
*		Methods are exposed so that getting and setting from the properties file is possible.
*/
public class PropertiesConfigFile extends LoadableConfigFile
{
		/**
		 * Constant used to prefix each line of trace output with.
		 */
		public static final String		Header = "%PID%";
		
		/**
		*		Default constructor.
		**/
		public PropertiesConfigFile()
		{
		}
		
		/**
		*		This constructor is called set the Properties file and file to <code>propertiesFile</code> and
		*		<code>fileName</code> respectively. It will then load the properties file and set
		*		the check interval from it.
		**/
		public PropertiesConfigFile(Properties propertiesFile, String fileName)
		{
				// The check interval starts at 0 so that load() below takes it from the file.
				super(fileName, 0);

				globalProperties	= propertiesFile;
				propertiesFileName = fileName;

				// Properties.load adds keys to the existing object without clearing it, so a key
				// removed from the file keeps its old value after a reload.
				load();
				
				long checkInterval = getCheckIntervalValue();
				setCheckInterval(checkInterval);
		}

		/**
		*		This method is called to load/reload the Poperties file from
		*		disk.
		**/
		public void load()
		{
				if (propertiesFileName == null)
				{
						// Without a file name, nothing is loaded and the properties stay as given.
						return;
				}
				
				try
				{
						FileInputStream fi = new FileInputStream(propertiesFileName);
						BufferedInputStream bi = new BufferedInputStream(fi);
						try
						{
								if (globalProperties == null)
								{
										globalProperties = new Properties();
								}
								globalProperties.load(bi);
								// The interval is read from the file only while it is still 0, so
								// later reloads do not change it.
								if (getCheckInterval() == 0)
								{
										setCheckInterval(getCheckIntervalValue());
								}
						}
						catch (Exception ex)
						{
								FrameworkLogger.println("PropertiesConfigFile - Exception occurred in loading Properties File.");
								System.out.println(ex.getMessage());
								ex.printStackTrace(System.out);
						}
						finally
						{
								// Both streams are closed even when parsing fails; a failure while
								// closing is reported by the outer catch.
								bi.close();
								fi.close();
						}
				}
				catch (Exception ex)
				{
						FrameworkLogger.println("PropertiesConfigFile - Exception occurred in opening Properties File.");
						System.out.println(ex.getMessage());
						ex.printStackTrace(System.out);
				}
		}

		/**
		*		This method gets the underlying properties object.
		*
		*		@return			The global Properties File object.
		**/
		public Properties getProperties()
		{
				// Goes through GlobalUtils.loadConfigFile before returning the shared object,
				// which load fills in place.
				GlobalUtils.loadConfigFile(this);
				return globalProperties;
		}
		
		/**
		*		This method is used to get the CheckInterval value from the Poperties object.
		*
		*		@return		The CheckInterval value
		**/
		private long getCheckIntervalValue()
		{
				String checkInterval;
				// 5000 ms is used both when CheckInterval is missing and when it does not parse as
				// a long.
				long ret = 5000;
				
				checkInterval = (String)globalProperties.get("CheckInterval");
				if (checkInterval == null)
				{
						FrameworkLogger.println("PropertiesConfigFile - CheckInterval was not set in configuration file \"" + propertiesFileName + "\".  Default value of " + ret + " ms is being used.");
						return ret;
				}

				try
        {
        		ret = Long.parseLong(checkInterval);
        }
        catch(Exception e)
        {
        		FrameworkLogger.println("PropertiesConfigFile - CheckInterval \"" + checkInterval + "\" is invalid in configuration file \"" + propertiesFileName + "\".  Default value of " + ret + " ms is being used.");
        }

				return ret;
		}

		/**
		*		Sets file name of the properties file.
		*
		*		@param fileName Name of the properties file.
		**/
		public void setFileName(String fileName)
		{
				super.setFileName(fileName);

				// Both copies of the name are updated so the base class and load() use the same
				// file.
				this.propertiesFileName = fileName;
		}
		
		
		/**
		*		This is the internal field which stores the Properties File object.
		**/
		private Properties						globalProperties = null;

		/**
		*		This is the internal field which stores the file name of the
		*		Properties File.
		**/
		private String								propertiesFileName = null;
}
