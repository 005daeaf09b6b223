/*
 * Records the timing and identity data of one request and renders it in two matching forms: a
 * delimited text line from messageString and a 28-column insert from
 * prepareStatementForConnection. Each measured section keeps a start and end mark in epoch
 * milliseconds, and calculateTimeSlice turns every pair into a duration that is 0 when either mark
 * is missing. The run and framework-init clocks start in the constructor, while the run end is
 * copied from the end of the framework clean-up section only when output is built. Transaction
 * statistics live in a lazily created Vector, numbered by position, and are dropped by cleanUp.
 */
package com.milavik.ecomm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * This class holds all the data for an eComm Framework statistic tracking.
 */
public class ECommStatisticLine extends ECommLogMessage {

  public static final String Header
          = "%PID%";
  /**
   * Returned by getTableName only; the insert SQL in prepareStatementForConnection spells its
   * table name out itself, so both must be changed together.
   */
  private static final String TABLE_NAME
          = "DB5";
  /**
   * Every start/end mark below holds epoch milliseconds and stays 0 until its setter runs; a pair
   * with an unset side yields a duration of 0.
   */
  private long startOfRun;
  private long endOfRun;
  private long startOfECommInit;
  private long endOfECommInit;
  private long startOfECommFormData;
  private long endOfECommFormData;
  private long startOfECommData;
  private long endOfECommData;
  private long startOfECommStartResponse;
  private long endOfECommStartResponse;
  private long startOfECommCleanUp;
  private long endOfECommCleanUp;
  private long startOfAppRun;
  private long endOfAppRun;
  private long startOfAppInit;
  private long endOfAppInit;
  private long startOfAppParse;
  private long endOfAppParse;
  private long startOfAppLoadSession;
  private long endOfAppLoadSession;
  private long startOfAppSaveSession;
  private long endOfAppSaveSession;
  /**
   * Written as given into the text line and, widened to long, into column 24.
   */
  private int outputBufferLength;
  private boolean requestSuccessful = true;
  private boolean jspRequest;
  /**
   * Stays "Z" until setJavaScriptCodeOn or setJavaScriptCodeOff sets "T" or "F", so the last field
   * shows whether either was ever called.
   */
  private String javaScriptCode = "Z";
  /**
   * User and application ids default to a single space so an unset id still fills its field; a
   * null passed to a setter would be appended as the text "null" by messageString.
   */
  private String userId = " ";
  private String applicationSpecificId1 = " ";
  private String applicationSpecificId2 = " ";
  private String applicationSpecificId3 = " ";
  /**
   * Left null until getTransactionStatistics first needs it and set back to null by cleanUp.
   */
  private Vector transactionStatistics;
  /**
   * Names longer than this are cut to their first 20 characters in getJVMName.
   */
  private static final int JVM_INSTANCE_ID_LEN = 20; //Maximum length of the JVM name.

  // Start the run clock
  public ECommStatisticLine(ECommLogMessageManager messageManager) {
    // The parent must be built first because getProcessTime, used just below for both start marks,
    // comes from it.
    super(messageManager);
    setStartOfRun(getProcessTime());
    setStartOfECommInit(getProcessTime());
    // A request counts as successful until setRequestUnsuccessful is called.
    setRequestSuccessful();
  }

  // Delete transaction list
  public void cleanUp() {
    // After this, the next getTransactionStatistics call starts an empty list, so sequence numbers
    // given by addTransactionStatistic restart at 1.
    cleanTransactionStatistics();
  }
//********* RUN TIMER *******************
  // Start the ECommStatisticLine clock - called during construction

  private void setStartOfRun(long currentTimeMillis) {
    startOfRun = currentTimeMillis;
  }

  public long getStartOfRun() {
    return startOfRun;
  }
  // End the ECommStatisticLine clock - called in messageString

  private void setEndOfRun(long currentTimeMillis) {
    // Only messageString and prepareStatementForConnection call this, each passing the end of the
    // clean-up section.
    endOfRun = currentTimeMillis;
  }

  public long getEndOfRun() {
    return endOfRun;
  }

  // Calculate run time
  public long getRunTime() {
    // Example: start 1000 and clean-up end 1450 give 450; before either output method has run,
    // endOfRun is 0 and this returns 0.
    return calculateTimeSlice(getEndOfRun(), getStartOfRun());
  }
//********* INIT TIMER *******************
  // Start the eComm Framework Init method clock

  private void setStartOfECommInit(long currentTimeMillis) {
    startOfECommInit = currentTimeMillis;
  }

  public long getStartOfECommInit() {
    return startOfECommInit;
  }
  // End the eComm Framework Init method clock

  public void setEndOfECommInit() {
    // The end mark comes from System.currentTimeMillis while the matching start came from
    // getProcessTime in the constructor, so this slice spans two time sources.
    endOfECommInit = System.currentTimeMillis();
  }

  public long getEndOfECommInit() {
    return endOfECommInit;
  }

  // Calculate run time
  public long getECommInitTime() {
    return calculateTimeSlice(getEndOfECommInit(), getStartOfECommInit());
  }
//********* FORM DATA SECTION TIMER *******************
  // Start the eComm Framework FormData section clock

  public void setStartOfECommFormData() {
    // Calling a start setter again overwrites the earlier mark; only the latest start and end of
    // each section are kept.
    startOfECommFormData = System.currentTimeMillis();
  }

  public long getStartOfECommFormData() {
    return startOfECommFormData;
  }
  // End the eComm Framework FormData section clock

  public void setEndOfECommFormData() {
    endOfECommFormData = System.currentTimeMillis();
  }

  public long getEndOfECommFormData() {
    return endOfECommFormData;
  }

  // Calculate run time
  public long getECommFormDataTime() {
    return calculateTimeSlice(getEndOfECommFormData(), getStartOfECommFormData());
  }
//********* DATA SECTION TIMER *******************
  // Start the eComm Framework Data section clock

  public void setStartOfECommData() {
    startOfECommData = System.currentTimeMillis();
  }

  public long getStartOfECommData() {
    return startOfECommData;
  }
  // End the eComm Framework Data section clock

  public void setEndOfECommData() {
    endOfECommData = System.currentTimeMillis();
  }

  public long getEndOfECommData() {
    return endOfECommData;
  }

  // Calculate run time
  public long getECommDataTime() {
    return calculateTimeSlice(getEndOfECommData(), getStartOfECommData());
  }
//********* StartResponse Method TIMER *******************
  // Start the eComm Framework StartResponse method clock

  public void setStartOfECommStartResponse() {
    startOfECommStartResponse = System.currentTimeMillis();
  }

  public long getStartOfECommStartResponse() {
    return startOfECommStartResponse;
  }
  // End the eComm Framework StartResponse method clock

  public void setEndOfECommStartResponse() {
    endOfECommStartResponse = System.currentTimeMillis();
  }

  public long getEndOfECommStartResponse() {
    return endOfECommStartResponse;
  }

  // Calculate run time
  public long getECommStartResponseTime() {
    return calculateTimeSlice(getEndOfECommStartResponse(),
            getStartOfECommStartResponse());
  }
//********* CleanUp Method TIMER *******************
  // Start the eComm Framework CleanUp method clock

  public void setStartOfECommCleanUp() {
    startOfECommCleanUp = System.currentTimeMillis();
  }

  public long getStartOfECommCleanUp() {
    return startOfECommCleanUp;
  }
  // End the eComm Framework CleanUp method clock

  public void setEndOfECommCleanUp() {
    // This end mark also becomes the end of the whole run when output is built, so it must be set
    // before messageString or prepareStatementForConnection for a nonzero run time.
    endOfECommCleanUp = System.currentTimeMillis();
  }

  public long getEndOfECommCleanUp() {
    return endOfECommCleanUp;
  }

  // Calculate run time
  public long getECommCleanUpTime() {
    return calculateTimeSlice(getEndOfECommCleanUp(), getStartOfECommCleanUp());
  }
//********* APP RUN TIME TIMER *******************
  // Start the Application run time clock

  public void setStartOfAppRun() {
    // Each application section below follows the same rule: set the start before the end, or its
    // duration is reported as 0.
    startOfAppRun = System.currentTimeMillis();
  }

  public long getStartOfAppRun() {
    return startOfAppRun;
  }
  // End the Application run time clock

  public void setEndOfAppRun() {
    endOfAppRun = System.currentTimeMillis();
  }

  public long getEndOfAppRun() {
    return endOfAppRun;
  }

  // Calculate run time
  public long getAppRunTime() {
    return calculateTimeSlice(getEndOfAppRun(), getStartOfAppRun());
  }
//********* APP INIT TIMER *******************
  // Start the App init method clock

  public void setStartOfAppInit() {
    startOfAppInit = System.currentTimeMillis();
  }

  public long getStartOfAppInit() {
    return startOfAppInit;
  }
  // End the App init method clock

  public void setEndOfAppInit() {
    endOfAppInit = System.currentTimeMillis();
  }

  public long getEndOfAppInit() {
    return endOfAppInit;
  }

  // Calculate run time
  public long getAppInitTime() {
    return calculateTimeSlice(getEndOfAppInit(), getStartOfAppInit());
  }
//********* APP PARSE TIMER *******************
  // Start the App parse method clock

  public void setStartOfAppParse() {
    startOfAppParse = System.currentTimeMillis();
  }

  public long getStartOfAppParse() {
    return startOfAppParse;
  }
  // End the App parse method clock

  public void setEndOfAppParse() {
    endOfAppParse = System.currentTimeMillis();
  }

  public long getEndOfAppParse() {
    return endOfAppParse;
  }

  // Calculate run time
  public long getAppParseTime() {
    return calculateTimeSlice(getEndOfAppParse(), getStartOfAppParse());
  }
//********* APP LOADSESSION TIMER *******************
  // Start the App loadSession method clock

  public void setStartOfAppLoadSession() {
    startOfAppLoadSession = System.currentTimeMillis();
  }

  public long getStartOfAppLoadSession() {
    return startOfAppLoadSession;
  }
  // End the App loadSession method clock

  public void setEndOfAppLoadSession() {
    endOfAppLoadSession = System.currentTimeMillis();
  }

  public long getEndOfAppLoadSession() {
    return endOfAppLoadSession;
  }

  // Calculate run time
  public long getAppLoadSessionTime() {
    return calculateTimeSlice(getEndOfAppLoadSession(), getStartOfAppLoadSession());
  }
//********* APP SAVESESSION TIMER *******************
  // Start the App saveSession method clock

  public void setStartOfAppSaveSession() {
    startOfAppSaveSession = System.currentTimeMillis();
  }

  public long getStartOfAppSaveSession() {
    return startOfAppSaveSession;
  }
  // End the App saveSession method clock

  public void setEndOfAppSaveSession() {
    endOfAppSaveSession = System.currentTimeMillis();
  }

  public long getEndOfAppSaveSession() {
    return endOfAppSaveSession;
  }

  // Calculate run time
  public long getAppSaveSessionTime() {
    return calculateTimeSlice(getEndOfAppSaveSession(), getStartOfAppSaveSession());
  }
//********* GetOutputBufferLength() VALUE ACCESSORS *******************

  public int getOutputBufferLength() {
    return outputBufferLength;
  }

  public void setOutputBufferLength(int outputBufferLength) {
    this.outputBufferLength = outputBufferLength;
  }
//********* REQUEST SUCCESSFUL ACCESSORS *******************

  public void setRequestSuccessful() {
    requestSuccessful = true;
  }

  public void setRequestUnsuccessful() {
    requestSuccessful = false;
  }

  public boolean getRequestSuccessful() {
    return requestSuccessful;
  }

  private String getRequestSuccessfulString() {
    // Booleans are rendered as "Y" or "N" so the text line and the string columns carry the same
    // single-letter values.
    if (getRequestSuccessful()) {
      return "Y";
    } else {
      return "N";
    }
  }
//********* JSP REQUEST ACCESSORS *******************

  public void setJSPRequest() {
    jspRequest = true;
  }

  public boolean getJSPRequest() {
    return jspRequest;
  }

  private String getJSPRequestString() {
    if (getJSPRequest()) {
      return "Y";
    } else {
      return "N";
    }
  }
//********* JAVA SCRIPT CODE ACCESSORS *******************

  public void setJavaScriptCodeOn() {
    javaScriptCode = "T";
  }

  public void setJavaScriptCodeOff() {
    javaScriptCode = "F";
  }

  public String getJavaScriptCode() {
    return javaScriptCode;
  }
//********* GET JVM NAME - an ID to show in stats - ACCESSOR *********************

  private String getJVMName() {
    String jvmname = null;
    // Read from the system property on each call, so a change to the property shows up in the next
    // output built.
    String jvmName = System.getProperty("ecomm.jvm.name");
    // Null, empty or all-blank values fall back to a fixed placeholder text.
    if ((jvmName == null) || jvmName.trim().equals("") || jvmName.length() == 0) {
      jvmname = "JVM prop undefined";
    } else {
      // Example: a 25-character name keeps characters 0 to 19; a 20-character name passes through
      // unchanged.
      if (jvmName.length() > JVM_INSTANCE_ID_LEN) {
        jvmname = jvmName.substring(0, JVM_INSTANCE_ID_LEN);
      } else {
        jvmname = jvmName;
      }
    }

    return jvmname;
  }
//********* USER ID - For specifying specific users - ACCESSORS ********************

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
//********* APPLICATION SPECIFIC ID1 - ACCESSORS *******************

  public String getApplicationSpecificId1() {
    return applicationSpecificId1;
  }

  public void setApplicationSpecificId1(String applicationSpecificId1) {
    this.applicationSpecificId1 = applicationSpecificId1;
  }
//********* APPLICATION SPECIFIC ID2 - ACCESSORS *******************

  public String getApplicationSpecificId2() {
    return applicationSpecificId2;
  }

  public void setApplicationSpecificId2(String applicationSpecificId2) {
    this.applicationSpecificId2 = applicationSpecificId2;
  }
//********* APPLICATION SPECIFIC ID3 - ACCESSORS *******************

  public String getApplicationSpecificId3() {
    return applicationSpecificId3;
  }

  public void setApplicationSpecificId3(String applicationSpecificId3) {
    this.applicationSpecificId3 = applicationSpecificId3;
  }

  /**
   * Takes two longs(respresenting the number of milliseconds
   * since 0 hour, 0 minutes, 0 seconds on January 1, 1970 GMT)
   * and then subtracts the begin time from the end time to
   * find the time slice in milliseconds between the two times.
   *
   * @param endTime and startTime
   * @return a long value representing the time
   */
  private long calculateTimeSlice(long endTime, long startTime) {
    // Both marks must be positive and the end strictly later: start 0 and end 500 give 0, start
    // 800 and end 800 give 0, start 800 and end 1250 give 450. A clock that ran backwards
    // therefore never yields a negative value.
    if (((startTime > 0) & (endTime > 0))) {
      if (endTime > startTime) {
        return endTime - startTime;
      }
    }
    return 0;

  }

  /**
   * Gets the IP address of the host.
   *
   * @return a String value representing the IP address
   */
  private String getHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException noHost) {
      return "Unknown";
    }
  }

  public synchronized void addTransactionStatistic(
    ECommTransactionStatistic transStat) {
    getTransactionStatistics().addElement(transStat);
  }

  public ECommTransactionStatistic getNewTransactionStatistic(String name) {
    // Registers a statistic with time 0 and returns it so the caller can fill it in later; on an
    // empty list it gets sequence number 1.
    return addTransactionStatistic(name, 0);
  }

  public synchronized ECommTransactionStatistic addTransactionStatistic(
    String transactionName, long transactionTime) {
    // The sequence number is the list size plus one, taken before the add: an empty list gives 1,
    // a list of two gives 3. Both steps run under this object's lock, so callers using these
    // methods get distinct numbers matching list positions.
    ECommTransactionStatistic transStat
      = new ECommTransactionStatistic(transactionName,
                                      transactionTime,
                                      getMessageManager(),
                                      getTransactionStatistics().size() + 1);
    addTransactionStatistic(transStat);
    return transStat;
  }

  public Vector getTransactionStatistics() {
    // Created on demand so a line with no transactions never allocates a list, and so the list is
    // rebuilt empty after cleanUp.
    if (transactionStatistics == null) {
      transactionStatistics = new Vector();
    }
    return transactionStatistics;
  }

  private void cleanTransactionStatistics() {
    transactionStatistics = null;
  }

  public String messageString() {
    // The run end is taken from the clean-up end before any duration is computed, so the run time
    // covers construction through the end of framework clean-up.
    setEndOfRun(getEndOfECommCleanUp());

    StringBuffer statBuffer = new StringBuffer();

    // Fields are written in the same order as parameters 1 to 28 of prepareStatementForConnection,
    // separated by the parent's delimiter with none after the last; any new field must be added at
    // the same place in both methods.
    statBuffer.append(this.getLogLinkingId());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getProcessTimestamp());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getRemoteIPAddress());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getServerName());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getServiceName());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getClassName());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getTemplateDirectory());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getScreenName());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getUserId());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getApplicationSpecificId1());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getApplicationSpecificId2());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getApplicationSpecificId3());
    statBuffer.append(this.getMessageDelimiter());
    // The run time and every duration that follows are whole milliseconds from calculateTimeSlice.
    statBuffer.append(this.getRunTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getECommInitTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getECommFormDataTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getECommDataTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getECommStartResponseTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getECommCleanUpTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getAppRunTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getAppInitTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getAppParseTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getAppLoadSessionTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getAppSaveSessionTime());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getOutputBufferLength());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getRequestSuccessfulString());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getJSPRequestString());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getJVMName());
    statBuffer.append(this.getMessageDelimiter());
    statBuffer.append(this.getJavaScriptCode());

    return statBuffer.toString();
  }

  public PreparedStatement prepareStatementForConnection(Connection con) throws Exception {
    if (this.isDebugOn()) {
      FrameworkLogger.println("ECommStatisticLine - In prepareStatementForConnection() in statLine object");
    }
    // Repeated here because the insert may be built without messageString ever running, and the
    // run time depends on this copy.
    setEndOfRun(getEndOfECommCleanUp());
    PreparedStatement pstmnt = null;
    try {
      // The 28 placeholders bind positionally to the table's columns, in the same order as
      // messageString writes its fields.
      pstmnt = con.prepareStatement("Insert into DB5 values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

      pstmnt.setString(1, getLogLinkingId());
      pstmnt.setString(2, getProcessTimestamp());
      pstmnt.setString(3, getRemoteIPAddress());
      pstmnt.setString(4, getServerName());
      pstmnt.setString(5, getServiceName());
      pstmnt.setString(6, getClassName());
      pstmnt.setString(7, getTemplateDirectory());
      pstmnt.setString(8, getScreenName());
      pstmnt.setString(9, getUserId());
      pstmnt.setString(10, getApplicationSpecificId1());
      pstmnt.setString(11, getApplicationSpecificId2());
      pstmnt.setString(12, getApplicationSpecificId3());
      pstmnt.setLong(13, getRunTime());
      pstmnt.setLong(14, getECommInitTime());
      pstmnt.setLong(15, getECommFormDataTime());
      pstmnt.setLong(16, getECommDataTime());
      pstmnt.setLong(17, getECommStartResponseTime());
      pstmnt.setLong(18, getECommCleanUpTime());
      pstmnt.setLong(19, getAppRunTime());
      pstmnt.setLong(20, getAppInitTime());
      pstmnt.setLong(21, getAppParseTime());
      pstmnt.setLong(22, getAppLoadSessionTime());
      pstmnt.setLong(23, getAppSaveSessionTime());
      // The int buffer length is widened to long for the numeric column.
      pstmnt.setLong(24, getOutputBufferLength());
      pstmnt.setString(25, getRequestSuccessfulString());
      pstmnt.setString(26, getJSPRequestString());
      pstmnt.setString(27, getJVMName());
      pstmnt.setString(28, getJavaScriptCode());

      if (this.isDebugOn()) {
        // messageString sets the run end again from the same clean-up mark, so logging here does
        // not change any bound value.
        FrameworkLogger.println("ECommStatisticLine -Stat Line in messageString format: " + messageString());
      }
    } catch (Exception e) {
      // On failure both the data and the error are logged and the method still returns: the result
      // is null if prepareStatement itself failed, or a partly bound statement if a later set call
      // failed, so callers must check before executing.
      FrameworkLogger.println("ECommStatisticLine -This is the data in messageString format: " + messageString());
      FrameworkLogger.println("ECommStatisticLine -Exception caught in prepareStatement: " + e);
    }
    return pstmnt;
  }

  public String getTableName() {
    // The constant name for this line's table.
    return TABLE_NAME;
  }
}
