package com.milavik.ecomm.util;

/**
 * The ECommLoggingUtil Class contains useful methods for the logging
 * framework classes.
 * It is a utility class in that all of it's public methods are static methods.
 *
 */
public class ECommLoggingUtil {
    public static final String HEADER = "%PID%";
    public static final char MESSAGE_DELIMITER_CHAR = '|';

    /**
     * To prevent instantiation of this class.
     */
    private ECommLoggingUtil() {
    }

    /**
     * If message_delim ("|") is part of message, change it to a space so that
     * it can be parsed...
     *
     * @param   aLine   String
     * @return  String
     */
    public static String removeDelimiters( final String aLine ) {
        int idx = 0;
        // remove delims since its part of the Message and we split on delims...
        idx = aLine.indexOf( MESSAGE_DELIMITER_CHAR );
        // Returns the same instance when there is no delimiter. Otherwise each "|" becomes a
        // space, so message text cannot add fields when a line is split on the delimiter.
        if ( idx < 0 ) {
            return aLine;
        } else {
            return aLine.replace( MESSAGE_DELIMITER_CHAR, ' ' );
        }
    }

    /**
     * The replaceNewLines method will find new lines in a message and replace them
     * with a parameter string
     *
     * Matched line ends, "\r\n" first so it is replaced as one:
     *  0x000D 0x000A - Carriage return, linefeed
     *  0x000D  - Carriage return
     *  0x000A  - Linefeed
     *  0x0085  - Next line
     *  0x2028  - Line separator
     *  0x2029  - Paragraph separator
     *
     *  @param aLine String
     *  @param replacementString String
     *  @return String
     */
    public static String replaceNewLines( final String aLine, final String replacementString ) {
        // "\r\n" is tried before "\r" so the pair is replaced once: "a\r\nb" with " " gives "a b",
        // not "a  b". The replacement is a regex replacement, so "$" and "\" in it are special.
        final String newlinePattern = "\r\n|\r|\n|\u0085|\u2028|\u2029";
        return aLine.replaceAll( newlinePattern, replacementString );
    }
}
