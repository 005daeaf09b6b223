package com.milavik.ecomm.util;

import java.util.Properties;

/**
 * Global properties loaded from the file named by the
 * ECommJVMProperties system property.
 */
public final class GlobalPropertiesConfigFile extends PropertiesConfigFile {
	
	/** Header statement */
	public static final String Header = "%PID%";
	
	private static GlobalPropertiesConfigFile globalProperties;
	
	private static Properties defaultProperties;
	
	static {
		
		// Runs once when the class loads; later changes to the ECommJVMProperties system property
		// have no effect.
		String propertiesFileName = System.getProperty("ECommJVMProperties");
		
		FrameworkLogger.println("GlobalPropertiesConfigFile - Global config file is: " + propertiesFileName);
	
	    // setup default property values
		Properties defProps = new Properties();
		// The same defaults answer lookups directly when no file is named, and are handed to the
		// file-backed instance otherwise.
		defaultProperties = defProps;
		defProps.setProperty("Debug", "false");
		defProps.setProperty("maxLockWait", "120");
		defProps.setProperty("CheckInterval", "0");
		
		if (propertiesFileName == null) {
			FrameworkLogger.println("GlobalPropertiesConfigFile - ECommJVMProperties not configured, using defaults");
		}
		else {
			globalProperties = new GlobalPropertiesConfigFile(defProps, propertiesFileName);
			
			 GlobalUtils.loadConfigFile(globalProperties);
		}

	}
	
	private GlobalPropertiesConfigFile(Properties defProps, String fileName) {
		super(defProps, fileName);
	}
	
	/**
	 * Returns the current global debug setting, or false when no
	 * properties file is configured.
	 * 
	 * @return the global debug setting
	 */
	public static boolean isDebugOn() {
		
		if (globalProperties == null) {
			return false;
		}

		// A missing value or any value other than "true" reads as false; Boolean.valueOf ignores
		// case.
		return (Boolean.valueOf((String)globalProperties.getProperties().get("Debug")).booleanValue());
	}
	
	/**
	 * Returns the value of a property
	 * 
	 * @param propertyName  the name of the property to return the value for
	 * @return the property value
	 */
	public static String getProperty(String propertyName) {
		// With no file configured, only Debug, maxLockWait and CheckInterval have values; any
		// other name returns null.
		if (globalProperties == null) {
			return defaultProperties.getProperty(propertyName);
		}
		return (String)globalProperties.getProperties().get(propertyName);
	}
}
