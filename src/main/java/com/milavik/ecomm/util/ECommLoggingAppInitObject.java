package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;

import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initializes the Java Logging API usage
 */
public class ECommLoggingAppInitObject {
    public static final String Header = "%PID%";
    private static final String DEFAULT_LOGGING = "FILE";
    private static final String DATABASE = "DATABASE";
    private static final String IGNORE = "IGNORE";
    private static final String FILE = "FILE";
    private static final String NOHUP = "NOHUP";
    private static Logger JDKLOGGER = Logger.getLogger( "com.milavik" );
    // the LogManager holds loggers only weakly: keep the configured ones and their handlers
    private static final Vector APP_LOGGERS = new Vector();
    final static String APP_LOGGER_KEY = "JDKLogging#AppFormatter";

    /**
     * Removes the ECommLoggerHandlers that were registered on the logger
     * while framework resources are available (by an earlier start).
     * @param logger the logger to clean up
     */
    private static void removeWebAppHandlers( final Logger logger ) {
        final Handler[] handlers = logger.getHandlers();
        for ( int x = 0; x < handlers.length; x++ ) {
            // getHandlers returns an array, so removing handlers inside the loop does not disturb
            // the iteration.
            if ( handlers[x] instanceof ECommLoggerHandler &&
                    ( (ECommLoggerHandler) handlers[x] ).createdByCurrentWebApp() ) {
                logger.removeHandler( handlers[x] );
            }
        }
    }

    /**
     * Earlier handlers of this web app are removed before new ones are added, so building this
     * object again does not stack duplicates.
     */
    public ECommLoggingAppInitObject() {

        //*******************************************************
        // Instantiate the Logging Handler for the package that
        // we are in
        //******************************************************

        // drop handlers already registered while framework resources are available
        removeWebAppHandlers( JDKLOGGER );

        final ECommLoggerHandler handler = new ECommLoggerHandler();
        // Set the default level to ALL
        handler.setLevel( Level.ALL );
        JDKLOGGER.addHandler( handler );
        // Set the default level to ALL
        JDKLOGGER.setLevel( Level.ALL );

        // Get all the paths from AppCfg
        final IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
        // Keys are read as LoggingPath.1, .2 and so on, up to the first missing number. With 1 and
        // 3 set but not 2, only 1 is used.
        String key = fr.getAppCfg().getValue( "LoggingPath.1" );
        int counter = 1;
        while ( key != null ) {
            // Initialize the Logger for the package name that the application configured

            final Logger appLogger = Logger.getLogger( key );
            removeWebAppHandlers( appLogger );
            // This logger's level is not set here, so its effective level comes from its parent.
            appLogger.addHandler( new ECommLoggerHandler() );
            // Keeps each logger once, however often this object is built.
            if ( !APP_LOGGERS.contains( appLogger ) ) {
                APP_LOGGERS.add( appLogger );
            }
            counter++;
            key = fr.getAppCfg().getValue( "LoggingPath." + counter );
        }

        final Logger defaultLogger = Logger.getLogger( "" );
        final Handler[] handles = defaultLogger.getHandlers();

        // by default we will turn off the output of the Java logging
        // handlers on the root logger unless Debug=true
        if ( !ECommDebug.isDebugOn() ) {
            for ( int x = 0; x < handles.length; x++ ) {
                final Handler handle = handles[x];
                // Matches JDK handlers such as ConsoleHandler by class name. Handlers from other
                // packages stay.
                if ( handle.getClass().getName().indexOf( "java.util.logging" ) != -1 ) {
                    defaultLogger.removeHandler( handle );
                }
            }
        } else {
            // with debugging on, the root logger is opened to all levels
            for ( int x = 0; x < handles.length; x++ ) {
                final Handler handle = handles[x];
                if ( handle.getClass().getName().indexOf( "java.util.logging" ) != -1 ) {
                    // Runs once per matching handler. If the root has no such handler, its level
                    // is left unchanged.
                    synchronized ( defaultLogger ) {
                        defaultLogger.setLevel( Level.ALL );
                    }
                }
            }

        }

        loadJDKLevels( fr );
    }

    // try to load the user options to DATABASE, IGNORE, FILE, NOHUP for each Logging.Level
    private void loadJDKLevels( final IFrameworkResources fr ) {
        final AppCfg appCfg = fr.getAppCfg();
        getValue( "Finest", appCfg );
        getValue( "Finer", appCfg );
        getValue( "Fine", appCfg );
        getValue( "Config", appCfg );
        getValue( "Info", appCfg );
        getValue( "Warning", appCfg );
        getValue( "Severe", appCfg );

        // The class must extend Formatter and have a public no-argument constructor. On failure
        // nothing is stored, and a formatter stored earlier under APP_LOGGER_KEY stays.
        final String formatter = appCfg.getValue( "LogFormatter" );
        if ( formatter != null ) {
            try {
                final Class c = Class.forName( formatter );
                final Formatter appFormater = (Formatter) c.newInstance();
                appCfg.getHashtable().put( APP_LOGGER_KEY, appFormater );
            } catch ( final Exception e ) {
                FrameworkLogger.println(
                        "Error while trying to create formatter, ignoring Formatter from app config file, it must not extend java.util.logging.Formatter. Formatter class in app config = " +
                                formatter );
                e.printStackTrace();
            }
        }
    }

    // Get the System Setting for each logging level.  If one is not set, then
    // Set it in our system hashtable to our default value
    private void getValue( final String keyword, final AppCfg appCfg ) {
        final String value = appCfg.getValue( "Log" + keyword );

        // If null, put in default value, else put in user entered value
        if ( value == null || ( !value.equalsIgnoreCase( DATABASE ) && !value.equalsIgnoreCase( FILE ) &&
                !value.equalsIgnoreCase( IGNORE ) && !value.equalsIgnoreCase( NOHUP ) ) ) {
            appCfg.getHashtable().put( keyword.toUpperCase(), DEFAULT_LOGGING );
        } else {
            appCfg.getHashtable().put( keyword.toUpperCase(), value.toUpperCase() );
        }
    }

} // end class
