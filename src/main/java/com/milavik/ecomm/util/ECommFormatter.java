/*
 * Turns each java.util.logging record into one text line (source or logger, method, localized
 * level, formatted message, line separator), followed by the stack trace of any attached
 * throwable.
 */
package com.milavik.ecomm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class ECommFormatter extends Formatter {
    public static final String Header = "%PID%";
    
    public ECommFormatter() {
    }
    
    @Override
    public String format(LogRecord record) {
        StringBuffer buffer = new StringBuffer(50);
        String srcClass = record.getSourceClassName();
        String srcMethod = record.getSourceMethodName();
        Throwable thrown = record.getThrown();
        
        // With no source class, the logger name is written without the "class = " label.
        if (srcClass == null) {
            buffer.append(record.getLoggerName());
        } else {
            buffer.append("class = "+srcClass);
        }
        
        // Example output: "class = a.B,method = run,level = INFO: started".
        buffer.append(",");
        // A null method name prints as "null".
        buffer.append("method = "+srcMethod);
        buffer.append(",");
        buffer.append("level = "+record.getLevel().getLocalizedName());
        
        buffer.append(": ");
        buffer.append(formatMessage(record));
        buffer.append(System.getProperty("line.separator"));
        // The trace is printed into a StringWriter to capture it as text; any exception along the
        // way drops the trace but keeps the line.
        if( thrown != null ) {
            try {
                StringWriter stringWriter   = new StringWriter();
                PrintWriter printWriter        = new PrintWriter(stringWriter);
                
                record.getThrown().printStackTrace(printWriter);
                printWriter.close();
                
                buffer.append( stringWriter.toString() );
            } catch( Exception e ) {
                //it happens, and when it happens, move on
            }
        }
        
        return( buffer.toString() );
    }
}
