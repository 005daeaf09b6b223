package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;

import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Handler for Java Logging records. Each record is sent to the destination
 * configured in the AppCfg for its level:
 * DATABASE logs it as an error message, FILE logs it as an application
 * supplied message, NOHUP prints it through the FrameworkLogger and
 * anything else ignores it.
 * <p>
 * The level, filter, formatter and encoding can be set through the
 * LogManager properties named after this class.
 */
public final class ECommLoggerHandler extends Handler {
    public static final String Header = "%PID%";
    private static final String CLASS_NAME = ECommLoggerHandler.class.getName();
    private static final String LEVEL_PROPERTY = CLASS_NAME + ".level";
    private static final String FILTER_PROPERTY = CLASS_NAME + ".filter";
    private static final String FORMATTER_PROPERTY = CLASS_NAME + ".formatter";
    private static final String ENCODING_PROPERTY = CLASS_NAME + ".encoding";
    private static final LogManager manager = LogManager.getLogManager();

    private static final String DATABASE = "DATABASE";
    private static final String IGNORE = "IGNORE";
    private static final String FILE = "FILE";
    private static final String NOHUP = "NOHUP";
    private static final String MESSAGE_TYPE = "JDK LOGGING";

    public ECommLoggerHandler() {
        // Throws SecurityException when a security manager denies logging control, so the handler
        // is never built in that case.
        manager.checkAccess();

        // Configure
        configure();
    }

    @Override
    public synchronized void publish( final LogRecord record ) {
        // Handler.isLoggable rejects a null record, a level below the configured one, and records
        // the filter refuses.
        if ( isLoggable( record ) ) {
            final IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
            // Records arriving when no framework resources are available are dropped without any
            // error report.
            if ( fr != null ) {
                publish( record, fr.getECommLogger(), fr.getAppCfg() );
            }
        }
    }

    /**
     * Nothing is buffered here; each record is handed on in publish, so flush and close have
     * nothing to do.
     */
    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() throws SecurityException {
    }

    private void configure() {
        // Without the properties, the level defaults to INFO, no filter is set, and ECommFormatter
        // is used.
        final Level level = LogManagerHelper.getLevelProperty( LEVEL_PROPERTY, Level.INFO );
        setLevel( level );

        final Filter filter = LogManagerHelper.getFilterProperty( FILTER_PROPERTY, null );
        setFilter( filter );

        final Formatter formatter = LogManagerHelper
                .getFormatterProperty( FORMATTER_PROPERTY, new ECommFormatter() );
        setFormatter( formatter );

        // An unsupported encoding name falls back to null, the platform default encoding.
        try {
            setEncoding( manager.getProperty( ENCODING_PROPERTY ) );
        } catch ( final Exception ex ) {
            try {
                setEncoding( null );
            } catch ( final Exception ex2 ) {
                // doing a setEncoding with null should always work.
            }
        }
    }

    private void publish( final LogRecord record, final ECommLogger ecommLogger, final AppCfg appCfg ) {
        String msg = "";
        String message = "";
        String formatter = "";
        boolean foundFormatter = false;
        try {
            try {
                // get the format from the AppCfg
                final Formatter appFormatter = (Formatter) appCfg.getObject( ECommLoggingAppInitObject.APP_LOGGER_KEY );
                // The app formatter supplies only the message text; the prefix always comes from
                // this handler's own formatter. A configured object that is not a Formatter fails
                // the cast and is caught below.
                if ( appFormatter != null ) {
                    message = appFormatter.formatMessage( record );
                    msg = getFormatter().format( record ) + message;
                    foundFormatter = true;
                }

            } catch ( final Exception ex ) {
                FrameworkLogger.println(
                        "Error while trying to format message, ignoring Formatter from app config file, it must not extend java.util.logging.Formatter. Formatter class in app config = " +
                                formatter );
                ex.printStackTrace();
            }

            // Fallback when the app config has no formatter or it failed: the handler's formatter
            // builds both prefix and message.
            if ( !foundFormatter ) {
                msg = getFormatter().format( record ) + getFormatter().formatMessage( record );
            }

        } catch ( final Exception ex ) {

            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError( null, ex, ErrorManager.FORMAT_FAILURE );
            // A record that cannot be formatted is reported to the ErrorManager and dropped.
            return;
        }
        try {

            // send the record to the destination configured for its level
            final String logDestination = appCfg.getValue( record.getLevel().toString() );
            if ( logDestination.equalsIgnoreCase( DATABASE ) ) {
                ecommLogger.logErrMsg( MESSAGE_TYPE, msg );
            } else if ( logDestination.equalsIgnoreCase( FILE ) ) {
                ecommLogger.logAppSuppliedMsg( msg );
            } else if ( logDestination.equalsIgnoreCase( NOHUP ) ) {
                FrameworkLogger.println( msg );
            }

        } catch ( final Exception ex ) {
            reportError( null, ex, ErrorManager.WRITE_FAILURE );
            return;
        }
    }

    /**
     * True only while framework resources are available to the caller.
     */
    boolean createdByCurrentWebApp() {
        final IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
        return fr != null;
    }
}
