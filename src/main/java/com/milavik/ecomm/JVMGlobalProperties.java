package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This Class is used to load an EComm Property file that is specified by
 * the ECommJVMProperties system property. If that system property is set,
 * then the property file that it specifies will be JVM global available via
 * this class.
 */

public final class JVMGlobalProperties 
{
   public static final String HEADER = "%PID%";
   
   private static final String SYSTEM_PROPERTY_KEY = "ECommJVMProperties";
   
   public static final String DEBUG_KEY = "Debug";
   public static final String MAX_LOCK_WAIT_KEY = "maxLockWait";
   public static final String MEMORY_LOG_FIELD ="MemoryLogField";
   public static final String SESSION_WRITTEN_FIELD = "SessionWrittenField";
   public static final String SESSION_STATS_FIELD = "SessionStatsField";
   public static final String MEMORY_ALERT_THRESHOLD = "MemoryAlertThresh";
   public static final String MEMORY_ALERT_SLEEP_TIME = "MemoryAlertSleep";
   public static final String MEMORY_ALERT_MAIL_TO_ADDRESS = "MemoryAlertSendMailTo";
   public static final String MEMORY_ALERT_MAIL_FROM_ADDRESS = "MemoryAlertSendMailFrom";
   public static final String MEMORY_ALERT_SMTP_SERVER = "MemoryAlertMailServer";
   public static final String WAIT_FOR_REQUEST_BEFORE_TIMEOUT = "wait_for_request_before_timeout";
   public static final String MFND_ROUTER = "mfndRouter";
   public static final String SECURITY_ISSUE_ROUTER = "secIssueRouter";
   public static final String ROUTER_PRIVATE_DIRECTORY = "RouterPrivateDirectory";
   private static Properties properties = null;
   private static boolean debug = false;

   private JVMGlobalProperties() 
   {
   }

   /**
    * Returns the JVM global properties. This is used to make the JVM global
    * EComm properties available to all EComm apps, if they need them.  If
    * the JVM global properties have not been previously loaded, those 
    * properties will be loaded from the file specified by the system 
    * property "ECommJVMProperties".
    * 
    * @return java.util.Properties
    */
   public static final Properties getProperties() 
   {
      // Load the EComm properties on first access.
      if (properties == null) 
      {
         properties = loadECommJVMGlobalProperties();
         // The assignment above must come first. getBoolean calls getProperties again, and a null
         // properties here would recurse back into loading.
         debug = getBoolean(DEBUG_KEY);
      }
      return properties;
   }

   /**
    * Gets a JVM global Property for use by EComm clients
    * 
    * @param tag
    *           A String
    * @return the String value for the given key
    */
   static public String getProperty(String tag) 
   {
      return getProperties().getProperty(tag);
   }

   /**
    * Gets a JVM global Property for use by EComm clients, and returns a boolean depending on if that property
    * is set to "true" or not.
    * 
    * @param tag
    *           A String
    * @return the boolean value for the given key
    */
   static boolean getBoolean(String tag) 
   {
      String value = getProperties().getProperty(tag);
      // Only "true" in any letter case, after trimming, gives true. An absent key or any other
      // text gives false.
      return value != null && Boolean.valueOf(value.trim()).booleanValue();
   }

   /**
    * Gets a JVM global Property for use by EComm clients, and returns it parsed as an integer.
    * 
    * @param tag
    *           A String
    * @return the integer value for the given key
    */
   public static int getInteger(String tag) throws Exception
   {
      // An absent key with no default throws NullPointerException, and non-numeric text throws
      // NumberFormatException. For example, " 120 " parses to 120.
      String value = getProperties().getProperty(tag).trim();
      return Integer.parseInt( value );
   }
   
   /**
    * Defines the default values for JVM global properties
    * 
    * @return java.util.Properties
    */
   private static Properties createDefaultJVMProperties() 
   {
      Properties defProps = new Properties();
      defProps
            .setProperty(DEBUG_KEY, Boolean.FALSE.toString()); //Debug , default is false
      // Defaults are only consulted when the loaded file lacks the key, so maxLockWait reads "120"
      // even with no file at all.
      defProps.setProperty(MAX_LOCK_WAIT_KEY, "120"); // Timeout , default is 120
      return defProps;
   }

   /**
    * Does the work of looking up the EComm JVM global properties specified by
    * the ECommJVMProperties system property.  If that system property
    * is not set, then no EComm JVM global properties are loaded.
    * 
    * @return java.util.Properties
    */
   private static Properties loadECommJVMGlobalProperties() 
   {
      String propertyFileName = System.getProperty(SYSTEM_PROPERTY_KEY);

      Properties defaultProps = createDefaultJVMProperties();
      // The defaults are a backing table, not copied entries. Loaded values override them, and
      // getProperty falls back to them for missing keys.
      Properties props = new Properties(defaultProps);
      if (propertyFileName == null) 
      {
         FrameworkLogger.println("ECommLoader - No " + SYSTEM_PROPERTY_KEY + " environment variable found, no EComm JVM global properties loaded.");
         // Without the system property only the defaults are available, and the file is never
         // looked for again.
         return props;
      }

      BufferedInputStream bi = null;
      
      try 
      {
         bi = new BufferedInputStream(new FileInputStream(propertyFileName));
         // A read failure is only logged and the partly loaded properties are still returned.
         // Loading is not retried, because properties is then non-null.
         props.load(bi);
      } 
      catch (Exception ex) 
      {
         FrameworkLogger.println("ECommLoader - Exception occurred in loading EComm JVM Global Properties.");
         System.out.println(ex.getMessage());
         ex.printStackTrace(System.out);
      } 
      finally 
      {
         // bi stays null when the file could not be opened.
         if (bi != null)
         {
            try 
            {
               bi.close();
            } 
            catch (IOException ioex) 
            {
               System.out.println(ioex.getMessage());
               ioex.printStackTrace(System.out);
            }
         }
      }
      return props;
   }
   
   /**
    * Set only during the first getProperties call, so this is false until the properties have been
    * loaded.
    */
   public static boolean isDebug()
   {
      return debug;   
   }
}
