/*
 * Reads a plain or gzip-compressed log on its own thread and appends each line carrying a
 * "TABLENAME: " label to a working file named after that table. Lines without the label, and lines
 * labelled APP_SUPPLIED_MESSAGE, are not written. run checks that the input exists and calls
 * process, which drives the read loop, keeps one appending writer per table name and closes them
 * all at the end. The reader and the row counters are instance state shared with writeNewLine and
 * fixBrokenLine. That lets a line short of its table's expected '|' token count be joined to the
 * next physical line from the same reader. wasSuccessful reports the outcome once the thread has
 * finished.
 */
package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Splits a log file into one working file per table name found on its lines.
 */
public class ECommLogSplitter extends Thread {
    public static final String Header = "%PID%";
    /**
     * Fixed offset used by writeNewLine: 15 is the 11-character label plus a three-character table
     * name plus the space after it, so the written text starts just past that space.
     */
    private static final int messageOffset = 15;
    private final String logFileName;
    private final String outputFileDirectory;
    private final String inputFileDirectory;
    /**
     * Starts true and is cleared by run when the input file is missing, or by process when an
     * exception ends reading; read through wasSuccessful.
     */
    private boolean successful = true;
    /**
     * One-based number of the line currently held, advanced on every read including the ones
     * fixBrokenLine makes; used in debug and problem messages.
     */
    private int rowCounter;
    /**
     * Counts calls to fixBrokenLine, whether or not the join succeeded, and is reported when
     * processing ends.
     */
    private int brokenRowCounter;
    private final ECommLogFileWriter logFile;
    /**
     * Opened by process and also read by fixBrokenLine, which consumes the line after a broken one
     * so the main loop never sees it.
     */
    private BufferedReader br;
    private final boolean debug; //version that shows problem lines and broken lines
    private final static String workingFileNamePrefix = "workingFile";
    /**
     * When true, DB5, DB1 and EV4 lines are split further into one file per day number.
     */
    private final boolean underscoreTables;
    private final static String DBNAME_DA9 = "DA9";
    private final static String DBNAME_DB1 = "DB1";
    private final static String DBNAME_DB5 = "DB5";
    private final static String DBNAME_EV3 = "EV3";
    private final static String DBNAME_EV4 = "EV4";
    private final static String DBNAME_GT6 = "GT6";
    private final static String DBNAME_J54 = "J54";
    private final static String DBNAME_KU6 = "KU6";
    private final static String DBNAME_KU7 = "KU7";
    private final static String DBNAME_MP4 = "MP4";
    private final static String DBNAME_P69 = "P69";
    private final static String DBNAME_P78 = "P78";

    // expected number of '|' separated tokens per table line
    private final static int DA9_TOKEN_COUNT = 10;
    private final static int DB5_TOKEN_COUNT = 28;
    private final static int DEG_TOKEN_COUNT = 8;
    private final static int KU_TOKEN_COUNT = 11;
    private final static int MP4_TOKEN_COUNT = 14;
    private final static int EV3_TOKEN_COUNT = 5;
    private final static int J54_TOKEN_COUNT = 7;
    private final static int P69_TOKEN_COUNT = 13;
    private final static int P78_TOKEN_COUNT = 4;
    /**
     * Lines are routed on this label, and its length of 11 enters the table-name offsets below.
     */
    private final static String TABLENAME_LABEL = "TABLENAME: ";

    public ECommLogSplitter( final String inputFileDirectory, final String logFileName,
            final String outputFileDirectory, final ECommLogFileWriter logFile, final boolean debug,
            final boolean underscoreTables ) {
        super();
        this.inputFileDirectory = inputFileDirectory;
        this.logFileName = logFileName;
        this.outputFileDirectory = outputFileDirectory;
        this.logFile = logFile;
        this.debug = debug;
        this.underscoreTables = underscoreTables;
    }

    /**
     * Opens the input with a 1024-character buffer, decompressing with gzip when the name ends in
     * ".gz", and handles one line at a time until readLine returns null. Any exception ends the
     * loop and marks the run unsuccessful, including an IOException from a writer. The finally
     * block then closes the reader and the table writers.
     */
    private void process() {
        logFile.println( "ECommLogSplitter: Processing logFileName: " + logFileName + " at: " +
                new Date( System.currentTimeMillis() ).toString() + "." );
        final Hashtable tables = new Hashtable( 10 );
        Enumeration enu;
        try {

            if ( logFileName.endsWith( ".gz" ) ) {
                br = new BufferedReader( new InputStreamReader(
                        new GZIPInputStream( new FileInputStream( inputFileDirectory + logFileName ) ) ), 1024 );
            } else {
                br = new BufferedReader( new InputStreamReader( new FileInputStream( inputFileDirectory +
                        logFileName ) ), 1024 );
            }
            String aLine = br.readLine();
            rowCounter = 1;
            brokenRowCounter = 0;
            int counter = 0;
            int idx;
            int len;
            while ( aLine != null ) {
                // Empty lines are passed over without a message but are still counted.
                if ( aLine.length() > 0 ) {
                    idx = aLine.indexOf( TABLENAME_LABEL );
                    len = 0;
                    try {
                        // The continue bypasses the read at the bottom of the loop, so each skip
                        // branch reads its own next line.
                        if ( idx == -1 ) {
                            if ( debug ) {
                                logFile.println( "Problem line #: " + rowCounter + " : " + aLine );
                            }
                            aLine = br.readLine();
                            rowCounter++;
                            continue;
                        }
                        // len is the absolute index of the first space after the label. With the
                        // label at 0 and the rest "DB5 |...", indexOf gives 3 and len = 3 + 11 + 0
                        // = 14. When no space follows, indexOf returns -1, len falls one below the
                        // name start, and the throw sends the line to the skip branch.
                        len = aLine.substring( idx + TABLENAME_LABEL.length() ).indexOf( " " ) +
                                TABLENAME_LABEL.length() + idx;
                        if ( len < idx + TABLENAME_LABEL.length() ) {
                            throw new StringIndexOutOfBoundsException( len );
                        }
                    } catch ( final StringIndexOutOfBoundsException se ) {
                        if ( debug ) {
                            logFile.println( "Problem line #: " + rowCounter + " : " + aLine );
                        }
                        aLine = br.readLine();
                        rowCounter++;
                        continue;
                    }
                    String tableName = aLine.substring( idx + TABLENAME_LABEL.length(), len );
                    // dbName keeps the bare name for the token-count lookup, because tableName may
                    // gain a day suffix below.
                    final String dbName = tableName;
                    // Counts '|'-separated tokens over the whole line, including text before the
                    // label; StringTokenizer skips empty tokens between adjacent delimiters.
                    final StringTokenizer st = new StringTokenizer( aLine, "|" );
                    counter = st.countTokens();
                    // APP_SUPPLIED_MESSAGE lines are read and counted but never written.
                    if ( !tableName.equals( "APP_SUPPLIED_MESSAGE" ) ) {
                        if ( underscoreTables &&
                                ( tableName.equals( DBNAME_DB5 ) || tableName.equals( DBNAME_DB1 ) || tableName.equals(
                                        DBNAME_EV4 ) ) ) {
                            // split these tables by the day taken from the second token
                            final int underscore;
                            try {
                                st.nextToken();
                                final String date = st.nextToken();
                                // The day is the integer at characters 6 and 7 of the second
                                // token, so "07" there gives 7 and the key becomes "DB5_7". A line
                                // is skipped like other problem lines if it has fewer than two
                                // tokens, a second token shorter than eight characters, or
                                // non-digits at those characters.
                                underscore = Integer.valueOf( date.substring( 6, 8 ) ).intValue();
                            } catch ( final RuntimeException re ) {
                                if ( debug ) {
                                    logFile.println( "Problem line #: " + rowCounter + " : " + aLine );
                                }
                                aLine = br.readLine();
                                rowCounter++;
                                continue;
                            }
                            tableName += "_" + underscore;
                        }

                        // One writer per table key, created on first use as
                        // workingFile.<lowercased key> in the output directory and opened for
                        // append, so later runs add to files already there.
                        BufferedWriter writer = (BufferedWriter) tables.get( tableName );
                        if ( writer == null ) {
                            writer = new BufferedWriter( new OutputStreamWriter(
                                    new FileOutputStream( outputFileDirectory + workingFileNamePrefix + "." +
                                            tableName.toLowerCase(), true ) ) );
                            tables.put( tableName, writer );
                        }

                        // The expected count is looked up with the bare name, so day-split tables
                        // share the limit of their base table.
                        this.writeNewLine( writer, aLine, this.getTokenCount( dbName, counter ), counter );
                    }

                }
                aLine = br.readLine();
                rowCounter++;
            }
        } catch ( final Exception e ) {
            successful = false;
            logFile.println( "Exception caught processing file:" + e.getMessage() );
            e.printStackTrace();
        } finally {
            try {
                // Closing the writers flushes their buffered lines to the files.
                br.close();
                //          Iterate over Hashtable of BufferedWriters and close them all.
                enu = tables.elements();
                while ( enu.hasMoreElements() ) {
                    closeFile( (BufferedWriter) enu.nextElement() );
                }

                logFile.println( "Broken rows encountered: " + brokenRowCounter );
                logFile.println( "ECommLogSplitter: Done processing logFileName: " + logFileName + " at: " +
                        new Date( System.currentTimeMillis() ).toString() + "." );
            } catch ( final Exception ex ) {
                logFile.println( "Exception caught closing file:" + ex.getMessage() );
                ex.printStackTrace();
            }
        }

    }

    /**
     * Closes one writer and logs any failure, so the loop over the remaining writers carries on.
     */
    private void closeFile( final BufferedWriter writer ) {
        try {
            writer.close();
        } catch ( final Exception ex ) {
            logFile.println( "Exception caught closing file:" + ex.getMessage() );
            ex.printStackTrace();
        }

    }

    /*
     * Writes the part of the line after the table label. A line with fewer
     * tokens than expected is joined with the following line by fixBrokenLine.
     */

    public void writeNewLine( final BufferedWriter tableFile, final String aLine, final int tableCount,
            final int counter ) throws IOException {
        // Writes the text after the label and table name, using the fixed messageOffset. A line
        // with fewer tokens than tableCount is replaced by the join from fixBrokenLine, or writes
        // nothing when the join fails. A full line gets its newline here, while fixBrokenLine
        // supplies its own. Only one following line is joined, and the joined text is not
        // recounted.
        final int idx = aLine.indexOf( TABLENAME_LABEL );
        String newLine = null;
        if ( counter < tableCount ) {
            newLine = fixBrokenLine( aLine.substring( idx + messageOffset, aLine.length() ) );
            if ( newLine != null ) {
                tableFile.write( newLine );
            }
        } else {
            tableFile.write( aLine.substring( idx + messageOffset, aLine.length() ) + "\n" );
        }
    }

    /**
     * Maps a bare table name to its expected token count. An unlisted name returns the line's own
     * count, so the counter < tableCount test in writeNewLine is false and the line is written as
     * is; an unlisted table with 6 tokens gets 6.
     */
    private int getTokenCount( final String tableName, final int counter ) {
        int count = 0;

        if ( tableName.equals( DBNAME_DB5 ) ) {
            count = DB5_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_EV4 ) || tableName.equals( DBNAME_DB1 ) ||
                tableName.equals( DBNAME_GT6 ) ) {
            count = DEG_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_DA9 ) ) {
            count = DA9_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_KU6 ) || tableName.equals( DBNAME_KU7 ) ) {
            count = KU_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_MP4 ) ) {
            count = MP4_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_J54 ) ) {
            count = J54_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_EV3 ) ) {
            count = EV3_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_P69 ) ) {
            count = P69_TOKEN_COUNT;
        } else if ( tableName.equals( DBNAME_P78 ) ) {
            count = P78_TOKEN_COUNT;
        } else {
            count = counter;
        }

        return count;
    }

    /**
     * Joins a short line with the next line from br, keeping that line only from its first '|'
     * onward, and returns the result with a newline. Reading here advances the shared reader, so
     * the consumed line is never handled by the main loop. It returns null at end of input or when
     * the next line has no '|', and in both cases the two lines are dropped.
     */
    private String fixBrokenLine( final String aLine ) {
        brokenRowCounter++;
        if ( debug ) {
            logFile.println( "Fixing broken line #: " + rowCounter + " : " + aLine );
        }
        String nextLine = null;
        int idx = 0;
        try {
            nextLine = br.readLine();
            if ( nextLine == null ) {
                //End of File
                return null;
            }
            rowCounter++;
        } catch ( final Exception e ) {
        }

        idx = nextLine.indexOf( "|" );
        if ( idx < 0 ) {
            if ( debug ) {
                logFile.println( "Skippping line #: " + rowCounter + ", unable to fix" );
            }
            return null;
        }
        return aLine + nextLine.substring( idx, nextLine.length() ) + "\n";
    }

    /**
     * Read after the thread ends, because while it runs the value can still change to false.
     */
    public boolean wasSuccessful() {
        return successful;
    }

    @Override
    public void run() {
        logFile.println( "Running ECommLogSplitter.java" );
        successful = true;
        // Checking the path first reports a missing file with a message instead of an exception
        // and leaves wasSuccessful false.
        if ( !new File( inputFileDirectory + logFileName ).exists() ) {
            logFile.println( "Log file \"" + inputFileDirectory + logFileName + "\" was not found!" );
            logFile.println( "Unable to start.\n" );
            successful = false;
        } else {
            process();
        }
    }
}
