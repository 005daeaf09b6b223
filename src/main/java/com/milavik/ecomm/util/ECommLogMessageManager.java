package com.milavik.ecomm.util;

import com.milavik.ecomm.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * ECommLogMessageManager manages the message logging for the E-Commerce product
 */
public class ECommLogMessageManager {

	/**
	* Class constants
	*/
	
	public static final String Header = "%PID%";
	
	/**
	 * Class variables
	 */
	private static final char MESSAGE_DELIMITER = '|';

	/**
	 * ECommLogMessageManager Instance variables
	 */
	// always initialized in the constructor to the current time
	private long processTime;
	// created lazily when someone asks for it.
	// time stamp string built from the process time.
	private String processTimestampString;
	// client used to send messages to the log server
	private IECommLogging webLogClient;
	// free-form messages
	private ArrayList freeFormMessages;
	// app supplied messages
	private ArrayList appSuppliedMessages;
	// generic database log object messages
	private ArrayList genericIECommDatabaseLogObjectMessages;
	// debug specific messages. Will log if isLogDebugMessages return true
	private ArrayList debugMessages;
	
	/**
	 * False by default, so debug messages are collected but only sent once this is set.
	 */
	private boolean logDebugMessages;
	// statistic line, created in the constructor
	private ECommStatisticLine statLine;
	// generally only one trackable line per message manager.
	// created lazily.
	private ECommTrackableStatisticLine trackableStatLine;
	// only created when getCreateBrowserLine() returns true.
	private ECommBrowserLine browserLine;
	// true by default, used to determine whether or not the ECommBrowserLine
	// is created
	private boolean createBrowserLine = true;
	// reference to the current HttpServletRequest - set in the constructor.
	private HttpServletRequest request;
	// unique identifier used to link statistic lines together.
	// generated in generateLogLinkingId the first time getLogLinkingId is called
	// and there is no log linker ID
	private String logLinkingId;
	// Ip address of the client. used to make sure we can track browser activity
	// through a session
	// set in the constructor
	private String remoteIPAddress;
	
	/**
	 * There is no default, so this stays null until setServiceName is called.
	 */
	private String serviceName;

	private String className = "Class name not provided";
	
	// will be set if setECommDataVariables are called before logMessages
	private String templateDirectory;
	// temporary screenName. This is overridden when the real value is provided.
	private String screenName = "unknown";
	// true by default. If a problem occurs when processing messages, will be set
	// to false
	// allowing the server to continue to process the request if the log server
	// fails.
	private boolean logClientEnabled = true;
	// false by default. can be set explicitly by calling setDebugOn()
	private boolean debug;
	
	/**
	 * False by default, so no web log client is created and every line goes to System.out unless
	 * this flag is set before logging.
	 */
	private boolean useLogServerFlag;
	
	/**
	 * Read only when a non-pooled client is created.
	 */
	private WLCInitObj wlcInitObj;
	/**
	 * poolWeblogClientEnable is used to keep track of whether a connection 
	 * pool needs to be used to retrieve/release the weblog client
	 */
	private boolean poolWeblogClientEnable;

	/**
	 * Automatically kicked off when an instance of this class is instantiated
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	public ECommLogMessageManager(HttpServletRequest request) {
		// The request must not be null because the next line dereferences it. It is kept for
		// createBrowserLine and cleared at the end of logMessages.
		setRequest(request);
		remoteIPAddress = request.getRemoteAddr();
		// Fixed once per manager, so getProcessTime and the timestamp string always describe the
		// same instant.
		setProcessTime();
		// The statistic line exists from here until logMessages clears it. Methods that use
		// statLine must be called before logMessages.
		setStatLine(new ECommStatisticLine(this));
	}

	/**
	 * setProcessTime
	 */
	private synchronized void setProcessTime() {
		processTime = System.currentTimeMillis();
	}
	
	public synchronized long getProcessTime(){
		return processTime;
	}

	/**
	 * Returns a 26 character timestamp indicating when the process started.
	 * <P>
	 * Uses the format <EM>yyyy-MM-dd-HH.mm.ss.SSSRRR</EM> ,where:
	 * <EM>SSS</EM> is the millisecond of the runtime.<BR>
	 * <EM>RRR</EM> is a random number of three digits.
	 * 
	 * @return the timestamp string
	 */
	public synchronized String getProcessTimestamp() {
		// Built once and cached, so every line logged by this manager carries the same timestamp.
		if (processTimestampString == null) {
			StringBuffer timestampBuffer = new StringBuffer(26);
			Timestamp timestamp = new Timestamp(getProcessTime());
			// Created per call and formatted in the JVM default time zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy-MM-dd-HH.mm.ss");
			timestampBuffer.append(dateFormatter.format(timestamp) + ".");
			// A Timestamp built from milliseconds holds millis times 1,000,000 in nanos, so
			// dividing gives 0 to 999. For example, 7 ms is written as "007".
			if (timestamp.getNanos() == 0) {
				timestampBuffer.append("000");
			} else {
				timestampBuffer.append(new DecimalFormat("000").format(timestamp.getNanos() / 1000000));
			}
			// The seed is this object's hash code, so the suffix depends only on the object.
			// nextInt(999) gives 0 to 998. Layout is 19 date characters, then ".", 3 millisecond
			// digits and 3 random digits, for 26 in total.
			Random random = new Random(hashCode());
			DecimalFormat formatter = new DecimalFormat("000");
			timestampBuffer.append(formatter.format(random.nextInt(999)));
			processTimestampString = timestampBuffer.toString();
		}
		return processTimestampString;
	}

	/**
	 * Returns the log linking id, generating one when none is set.
	 * 
	 * @return the log linking id
	 */
	public synchronized String getLogLinkingId() {
		// Null or blank triggers generation. After that the same ID is returned until
		// setLogLinkingId replaces it.
		if (logLinkingId == null || logLinkingId.trim().equals("")) {
			setLogLinkingId(generateLogLinkingId());
		}
		return logLinkingId;
	}

	/**
	 * Sets the LogLinkingId.
	 * 
	 * @param logLinkingId
	 *            the logLinkingId to set
	 */
	public synchronized void setLogLinkingId(String logLinkingId) {
		this.logLinkingId = logLinkingId;
	}

	/**
	 * generateLogLinkingId
	 * 
	 * @return the part of a generated TIDX before the first '$'
	 */
	private String generateLogLinkingId() {
		String tidx = Utilities.generateTIDX();
		// The generated TIDX must contain '$'. Otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		return tidx.substring(0, tidx.indexOf("$"));
	}

	/**
	 * @return Returns the remoteIPAddress.
	 */
	public synchronized String getRemoteIPAddress() {
		return remoteIPAddress;
	}

	/**
	 * @param webLog
	 *            The webLog to set.
	 */
	public synchronized void setWebLogClient(WebLogClient webLog) {
		this.webLogClient = webLog;
	}

	/**
	 * @return Returns the webLog.
	 */
	private IECommLogging getWebLogClient() {
		return webLogClient;
	}

	/**
	 * generic IECommLogging setting method; the object may be any
	 * IECommLogging, e.g. a pooled WebLogDB2Client.
	 * 
	 * @param webLog
	 *            The webLog to set.
	 */
	public synchronized void setWebLogClient(IECommLogging webLog) {
		this.webLogClient = webLog;
	}

	/**
	 * Will open a connection to the log server or retrieve a WeblogCLient from
	 * the pool
	 */
	private void initializeWebLogClient() {
		// Nothing is created unless the connection flag is set. Pooled clients come from
		// WebLogCache, and others are new instances configured with wlcInitObj.
		if (getWLCConnectionFlag()) {
			if (poolWeblogClientEnable) 
			{
				this.setWebLogClient(WebLogCache.openLogConnection());
			} 
			else 
			{
				this.setWebLogClient(new WebLogClient());
				((WebLogClient) this.getWebLogClient()).setInitObject(this.wlcInitObj);
			}
		}
	}

	/**
	 * Returns the web log client initialization object.
	 * 
	 * @return the web log client initialization object
	 * 
	 * @see #setWLCInitObject
	 */
	public WLCInitObj getWLCInitObject() {
		return wlcInitObj;
	}

	/**
	 * Sets the web log client initialization object.
	 * 
	 * @param wlcInitObj
	 *            the initialization object to use
	 * 
	 * @see #getWLCInitObject
	 * 
	 */
	public void setWLCInitObject(WLCInitObj wlcInitObj) {
		this.wlcInitObj = wlcInitObj;
	}

	/**
	 * Returns the web log client connection flag.
	 * 
	 * @return <CODE>true</CODE> if a web log client is set up when the
	 *         messages are logged, <CODE>false</CODE> otherwise
	 * 
	 * @see #setWLCConnectionFlag
	 */
	public boolean getWLCConnectionFlag() {
		return useLogServerFlag;
	}

	/**
	 * Sets the web log client connection flag.
	 * 
	 * @param useLogServerFlag
	 *            use <CODE>true</CODE> to connect to the log server when the
	 *            messages are logged, <CODE>false</CODE> for no log server
	 *            connection
	 * 
	 * @see #getWLCConnectionFlag
	 */
	public void setWLCConnectionFlag(boolean useLogServerFlag) {
		this.useLogServerFlag = useLogServerFlag;
	}

	/**
	 * should we even try to log the message to the server. Logging to the
	 * server is disabled when no weblogclient is set.
	 * 
	 * @return true if the log client can be used
	 */
	private boolean isLogClientEnabled() {
		// Once false, this stays false for the life of the manager, because nothing in this class
		// sets it back to true.
		if (getWebLogClient() == null) {
			this.logClientEnabled = false;
		}
		return logClientEnabled;
	}

	/**
	 * Adds a line to the list of free-form messages using the specified
	 * message code and text.</p>
	 * 
	 * @param messageCode
	 *            <CODE>String</CODE> representing the message code.
	 * @param messageText
	 *            <CODE>String</CODE> representing the message text.
	 */
	public synchronized void addFreeFormMessage(String messageCode, String messageText) {
		// Null or blank text is dropped without notice. The sequence number is the 1-based
		// position in the list at the time of adding.
		if (messageText != null && messageText.trim().length() > 0) {
			getFreeFormMessages().add(
					new ECommFreeFormMessage(this, messageCode, removeDelimiters(messageText),
							getFreeFormMessages().size() + 1));
		}
	}

	/**
	 * addAppSuppliedMessage
	 * 
	 * @param messageText
	 *            String
	 * 
	 */
	public synchronized void addAppSuppliedMessage(String messageText) {
		if (messageText != null && messageText.trim().length() > 0) {
			getAppSuppliedMessages().add(
					new ECommAppSuppliedLoggingMessage(this,
							removeDelimiters(messageText)));
		}
	}

	/**
	 * Adds a line to the list of free-form messages using the message
	 * code UNSPECIFIED and the specified message text.
	 * 
	 * @param messageText
	 *            <CODE>String</CODE> representing the message text.
	 */
	public synchronized void addFreeFormMessage(String messageText) {
		addFreeFormMessage("UNSPECIFIED", messageText);
	}

	/**
	 * logIECommDatabaseObjectMessage
	 * 
	 * @param iedlo
	 *            - interface impl class will be for subclasses of this
	 */
	public synchronized void logIECommDatabaseObjectMessage(IECommDatabaseLogObject iedlo) {
		// Added as given, with no blank check or delimiter cleaning.
		getGenericIECommDatabaseLogObjectMessages().add(iedlo);
	}

	/**
	 * logDebugMessage
	 * 
	 * @param messageCode
	 *            String
	 * @param messageText
	 *            String
	 * 
	 */
	public synchronized void logDebugMessage(String messageCode, String messageText) {
		if (messageText != null && messageText.trim().length() > 0) {
			getDebugMessages().add(
					new ECommFreeFormMessage(this, messageCode, removeDelimiters(messageText),
							getFreeFormMessages().size() + 1));
		}
	}

	/**
	 * Replaces the delimiter character (used by log server to delimit the
	 * fields) in the specified log message with a space.</p>
	 * 
	 * @param aLine
	 *            <CODE>String</CODE> representing the message to clean.
	 * 
	 * @return <CODE>String</CODE> representing the cleaned message.
	 */
	private String removeDelimiters(String aLine) {
		// '|' separates fields on the log server, so a stray one would shift fields. For example,
		// "a|b" becomes "a b".
		return aLine.replace(MESSAGE_DELIMITER, ' ');
	}

	/**
	 * Adds an exception free-form message using the specified message text and
	 * sets the request as "unsuccessful".
	 * 
	 * @param messageText
	 *            <CODE>String</CODE> representing the message text.
	 */
	public synchronized void addCoreExceptionMessage(String messageText) {
		// The request is marked unsuccessful even when blank text means no message is added.
		getStatLine().setRequestUnsuccessful();
		addFreeFormMessage("COREERR", messageText);
	}

	/**
	 * getFreeFormMessages
	 * 
	 * @return ArrayList
	 */
	private ArrayList getFreeFormMessages() {
		if (freeFormMessages == null) {
			freeFormMessages = new ArrayList();
		}
		return freeFormMessages;
	}

	/**
	 * getAppSuppliedMessages
	 * 
	 * @return ArrayList
	 */
	private ArrayList getAppSuppliedMessages() {
		if (appSuppliedMessages == null) {
			appSuppliedMessages = new ArrayList();
		}
		return appSuppliedMessages;
	}
	

	/**
	 * cleanUpFreeFormMessages
	 */
	private synchronized void cleanUpFreeFormMessages() {
		freeFormMessages = null;
	}

	/**
	 * cleanUpAppSuppliedMessages 
	 */
	private synchronized void cleanUpAppSuppliedMessages() 
	{
		appSuppliedMessages = null;
	}

	/**
	 * cleanUpIECommDatabaseLogObjectMessages
	 */
	private synchronized void cleanUpIECommDatabaseLogObjectMessages() 
	{
		genericIECommDatabaseLogObjectMessages = null;
	}
	
	/**
	 * cleanUpDebugMessages
	 *
	 */
	private synchronized void cleanUpDebugMessages() 
	{
		debugMessages = null;
	}

	/**
	 * Sets whether or not the server default ECommBrowserLine should be created
	 * 
	 * @param newSession
	 *            , default = true;
	 */
	public synchronized void createBrowserLine(boolean newSession, ClientCfg clientCfg) {
		// The flag is stored before the check. Passing false also stops logBrowserLine from
		// sending a line built by an earlier call.
		createBrowserLine = newSession;
		if (getCreateBrowserLine()) {
			setBrowserLine(new ECommBrowserLine(this, getRequest(), clientCfg));
			getBrowserLine().setBrowserType(removeDelimiters(getBrowserLine().getBrowserType()));
		}
	}

	/**
	 * getCreateBrowserLine
	 * 
	 * @return boolean
	 */
	public synchronized boolean getCreateBrowserLine() {
		return createBrowserLine;
	}

	/**
	 * Set the essential ECommDataVariables for the statistic and browser lines
	 * 
	 * @param templateDirectory
	 *            String
	 * @param className
	 *            String
	 */
	public synchronized void setECommDataVariables(String templateDirectory, String className) {
		setClassName(className);
		setTemplateDirectory(templateDirectory);
	}

	/**
	 * Fire off the complete logging sequence.
	 */
	public synchronized void logMessages() 
	{
		
		try 
		{
			// The client is set up first so every following step shares it. Each step catches its
			// own failures, so one failing step does not skip the rest.
			initializeWebLogClient();
			logStatisticsLine();
			logTransactionStatistics();
			logBrowserLine();
			logFreeFormMessages();
			logAppSuppliedMessages();
			logIECommDatabaseLogObjectMessages();
			logDebugMessages();
		} 
		finally 
		{
			try {
				// This runs even if a logging step throws. Cleanup errors are only reported, so
				// the client release below still happens.
				getStatLine().cleanUp();
			} catch (Exception cleanupException) {
				FrameworkLogger.println("ECommLogMessageManager - Exception cleaning up statistic line");
			}
			// Pooled clients go back to WebLogCache. Otherwise a client created for this call is
			// destroyed.
			if(poolWeblogClientEnable){
				try
				{
					if (getWebLogClient() != null){
						WebLogCache.releasePoolObj((PoolObj) getWebLogClient());						
					}
				}
				catch (Exception ex){
					reportUnloggableMessage("Error while releasing IECommLogging object back to pool", ex);
				}
			} else if (getWLCConnectionFlag()) {
				((PoolObj) getWebLogClient()).destroyObject();
			}
			// After this, statLine and request are null. The manager cannot log its main lines
			// again, and setRequestSuccessful and similar calls would throw NullPointerException.
			setStatLine(null);
			setBrowserLine(null);
			cleanUpFreeFormMessages();
			cleanUpAppSuppliedMessages();
			cleanUpDebugMessages();
			cleanUpIECommDatabaseLogObjectMessages();
			setRequest(null);
		}
	}
	
	/**
	 * Fire off the trackable logging sequence.
	 */
	public synchronized void logTrackableMessages() 
	{
		
		try 
		{
			this.initializeWebLogClient();
			
			logTrackableStatisticsLine();
			
		} 
		finally 
		{
			// Only the trackable line is cleared. The statistic line and message lists survive for
			// a later logMessages call.
			setTrackableStatLine(null);
			
			if(poolWeblogClientEnable)
			{
				try
				{
					if (this.getWebLogClient() != null)
					{
						WebLogCache.releasePoolObj((PoolObj) this.getWebLogClient());						
					}
				}
				catch (Exception ex)
				{
					this.reportUnloggableMessage("Error while releasing IECommLogging object back to pool", ex);
				}
			} 
			else 
			{
				if (this.getWLCConnectionFlag())
				{
					((PoolObj) this.getWebLogClient()).destroyObject();
				}
			}
		}
	}

	/**
	 * Send the ECommStatisticLine generated by the
	 * ECommLogMessageManager to the log server.
	 */
	private void logStatisticsLine() 
	{
		try 
		{
			if (isLogClientEnabled()) 
			{
				// then we are ok to use the log server.
				try 
				{
					// On the first failure the line goes to System.out and the client is disabled,
					// so later steps skip the server.
					getWebLogClient().logMessage(getStatLine());
				} 
				catch (Exception logException) 
				{
					System.out.println(getStatLine().messageString());
					logClientEnabled = false;
				}
			} 
			else
				
			{
				// the log server is not available or has
				// already broken down once.
				System.out.println(getStatLine().messageString());
			}
		} 
		catch (Exception e) 
		{
			FrameworkLogger.println("ECommLogMessageManager - Exception caught writing Statistic Line" + e);
		}

	}

	/**
	 * Send the ECommTrackableStatisticLine generated by the
	 * ECommLogMessageManager to the log server.
	 */
	private void logTrackableStatisticsLine() 
	{
		try 
		{
			if (isLogClientEnabled()) 
			{
				// then we are ok to use the log server.
				try 
				{
					getWebLogClient().logMessage(getTrackableStatLine());
				} 
				catch (Exception logException) 
				{
					System.out.println(getTrackableStatLine().messageString());
					logClientEnabled = false;
				}
			} 
			else
				
			{
				// the log server is not available or has
				// already broken down once.
				System.out.println(getTrackableStatLine().messageString());
			}
		} 
		catch (Exception e) 
		{
			FrameworkLogger.println("ECommLogMessageManager - Exception caught writing Trackable Statistic Line" + e);
		}

	}

	/**
	 * logTransactionStatistics
	 * 
	 */
	private void logTransactionStatistics() {
		try {
			int count = getStatLine().getTransactionStatistics().size();
			// The try surrounds the whole loop, so one failure stops the remaining statistics.
			// Unlike the statistic line, a failure here does not disable the client.
			for (int index = 0; index < count; index++) {
				if (isLogClientEnabled()) {
					getWebLogClient().logMessage(
							(ECommTransactionStatistic) getStatLine().getTransactionStatistics().elementAt(index));
				} else {
					System.out.println(((ECommTransactionStatistic) getStatLine().getTransactionStatistics().elementAt(
							index)).messageString());
				}
			}
		} catch (Exception e) {
			FrameworkLogger.println("ECommLogMessageManager - Exception caught writing Transaction Statistic Lines" + e);
		}
	}

	/**
	 * logBrowserLine
	 * 
	 */
	private void logBrowserLine() {
		if (getCreateBrowserLine() && getBrowserLine() != null) {
			try {
				if (isLogClientEnabled()) {
					getWebLogClient().logMessage(getBrowserLine());
				} else {
					System.out.println(getBrowserLine().messageString());
				}
			} catch (Exception e) {
				FrameworkLogger.println("ECommLogMessageManager - Exception caught writing Browser Line" + e);
			}
		}
	}

	/**
	 * Loop through the ArrayList of free form messages and log each.
	 */
	private synchronized void logFreeFormMessages() {
		// next() is called inside each branch, so every pass consumes exactly one element. A
		// failure is reported and the loop moves on without disabling the client.
		Iterator iterator = getFreeFormMessages().iterator();
		while (iterator.hasNext()) {
			try {
				if (isLogClientEnabled()) {
					getWebLogClient().logMessage((ECommFreeFormMessage) iterator.next());
				} else {
					System.out.println(((ECommFreeFormMessage) iterator.next()).messageString());
				}
			} catch (Exception e) {
				FrameworkLogger.println("ECommLogMessageManager - Caught exception logging free form message" + e);
			}
		}
	}

	/**
	 * logDebugMessages
	 * 
	 */
	private synchronized void logDebugMessages() {
		// When the flag is off, collected debug messages are never sent and are discarded in
		// cleanup.
		if (isLogDebugMessages()) {
			Iterator iterator = getDebugMessages().iterator();
			while (iterator.hasNext()) {
				try {
					
					if (isLogClientEnabled()) {
						getWebLogClient().logMessage((ECommFreeFormMessage) iterator.next());
					} else {
						System.out.println(((ECommFreeFormMessage) iterator.next()).messageString());

					}
				} catch (Exception e) {
					FrameworkLogger.println("ECommLogMessageManager - Caught exception logging debug message" + e);
				}
			}
		}
	}

	/**
	 * logAppSuppliedMessages
	 * 
	 */
	private synchronized void logAppSuppliedMessages() {
		Iterator iterator = getAppSuppliedMessages().iterator();
		while (iterator.hasNext()) {
			try {

				if (isLogClientEnabled()) {
					getWebLogClient().logMessage((ECommAppSuppliedLoggingMessage) iterator.next());
				} else {
					System.out.println(((ECommAppSuppliedLoggingMessage) iterator.next()).messageString());
				}
			} catch (Exception e) {
				FrameworkLogger.println("ECommLogMessageManager - Caught exception logging app supplied message" + e);
			}
		}
	}

	/**
	 * logIECommDatabaseLogObjectMessages
	 * 
	 */
	private synchronized void logIECommDatabaseLogObjectMessages() {
		Iterator iterator = getGenericIECommDatabaseLogObjectMessages().iterator();
		while (iterator.hasNext()) {
			try {
				if (isLogClientEnabled()) {
					getWebLogClient().logMessage((IECommDatabaseLogObject) iterator.next());
				} else {
					System.out.println(((IECommDatabaseLogObject) iterator.next()).messageString());
				}
			} catch (Exception e) {
				FrameworkLogger.println(
						"ECommLogMessageManager - Caught exception logging generic IECommDatabaseLogObject messages" +
						e);
			}
		}
	}
	
	/**
	 * logMessage
	 * 
	 * @param messageString
	 *            String
	 */
	private void logMessage(String messageString) {
		// A failure prints the raw string to System.out but leaves the client enabled.
		try {
			if (isLogClientEnabled()) {
				getWebLogClient().logMessage(messageString);
			} else {
				System.out.println("WeblogClient is null, doing System.out");
				System.out.println(messageString);
			}
		} catch (Exception e) {
			FrameworkLogger.println("ECommLogMessageManager - Log Exception occured: ");
			System.out.println(messageString);
		}
	}

	/**
	 * getStatLine
	 * 
	 */
	public synchronized ECommStatisticLine getStatLine() {
		return statLine;
	}

	/**
	 * setStatLine
	 * 
	 */
	private void setStatLine(ECommStatisticLine statLine) {
		this.statLine = statLine;
	}

	
	/**
	 * getTrackableStatLine
	 * 
	 */
	public synchronized ECommTrackableStatisticLine getTrackableStatLine() {
		// Created on demand. After logTrackableMessages clears it, the next access creates a fresh
		// line.
		if(trackableStatLine == null){
			setTrackableStatLine(new ECommTrackableStatisticLine(this));
		}
		return trackableStatLine;
	}

	/**
	 * setTrackableStatLine
	 * 
	 */
	private void setTrackableStatLine(ECommTrackableStatisticLine trackableStatLine) {
		this.trackableStatLine = trackableStatLine;
	}
	
	/**
	 * setTrackableStatLineRunTime 
	 * 
	 */
	public synchronized void setTrackableStatLineRunTime(long trackableRunTime) {
		getTrackableStatLine().setTrackableRunTime(trackableRunTime);
	}

	/**
	 * Accessor for the ECommBrowserLine.
	 * 
	 * @return ECommBrowserLine
	 */
	public synchronized ECommBrowserLine getBrowserLine() {
		return browserLine;
	}

	/**
	 * Mutator for the ECommBrowserLine.
	 * 
	 * @param browserLine
	 *            ECommBrowserLine
	 */
	private void setBrowserLine(ECommBrowserLine browserLine) {
		this.browserLine = browserLine;
	}

	/**
	 * Accessor for the HttpServletRequest.
	 * 
	 * @return HttpServletRequest
	 */
	private HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Mutator for the Request.
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Gets the service name of the entity producing the log message.
	 * 
	 * @return the service name
	 * 
	 * @see #setServiceName
	 * 
	 */
	public synchronized String getServiceName() {
		return serviceName;
	}

	/**
	 * Sets the service name of the entity producing the log message.
	 * 
	 * @param serviceName
	 *            the service name
	 * 
	 * @see #getServiceName
	 * 
	 */
	public synchronized void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * getClassName
	 * 
	 * @return String
	 */
	public synchronized String getClassName() {
		return className;
	}

	/**
	 * setClassName
	 * 
	 * @param className
	 *            The className to set
	 */
	public synchronized void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Set the root template directory that the current JSP stems from.
	 * 
	 * @param templateDirectory
	 *            The templateDirectory to set
	 */
	public synchronized void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	/**
	 * getTemplateDirectory
	 * 
	 * @return String
	 */
	public synchronized String getTemplateDirectory() {
		return templateDirectory;
	}

	/**
	 * getScreenName
	 * 
	 * @return String
	 */
	public synchronized String getScreenName() {
		return screenName;
	}

	/** 
	 * setScreenName
	 * 
	 * @param screenName
	 *            String
	 */
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * setDebugOn
	 * 
	 */
	public synchronized void setDebugOn() {
		this.debug = true;
	}

	/**
	 * isDebugOn
	 * 
	 * @return boolean
	 */
	public synchronized boolean isDebugOn() {
		return this.debug;
	}

	/**
	 * generates a delimited debug line that can be used to show
	 * information about an error in a jsp.
	 * 
	 * @return String
	 */
	public synchronized String getDebugLine() {
		// This reads the statistic line, so it only works before logMessages has run.
		StringBuffer debugLine = new StringBuffer();
		debugLine.append(getProcessTimestamp());
		debugLine.append(getStatLine().getMessageDelimiter());
		debugLine.append(getStatLine().getTemplateDirectory());
		debugLine.append(getStatLine().getMessageDelimiter());
		debugLine.append(getLogLinkingId());
		debugLine.append(getStatLine().getMessageDelimiter());
		debugLine.append(getClassName());
		debugLine.append(getStatLine().getMessageDelimiter());
		debugLine.append(getScreenName());
		return debugLine.toString();
	}

	/**
	 * setRequestSuccessful
	 */
	public synchronized void setRequestSuccessful() {
		// statLine is non-null only between construction and logMessages.
		statLine.setRequestSuccessful();
	}

	/**
	 * setRequestUnsuccessful
	 */
	public synchronized void setRequestUnsuccessful() {
		statLine.setRequestUnsuccessful();
	}

	/**
	 * Set this message as handled by the JSP.
	 */
	public synchronized void setJSPRequest() {
		statLine.setJSPRequest();
	}

	/**
	 * addTransactionStatistic
	 * 
	 * @param transactionName
	 *            String
	 * @param transactionTime
	 *            long
	 */
	public synchronized void addTransactionStatistic(String transactionName, long transactionTime) {
		statLine.addTransactionStatistic(transactionName, transactionTime);
	}

	/**
	 * addTransactionStatistic
	 * 
	 * @param transStat
	 *            ECommTransactionStatistic
	 */
	public synchronized void addTransactionStatistic(ECommTransactionStatistic transStat) {
		statLine.addTransactionStatistic(transStat);
	}

	/**
	 * reportUnloggableMessage
	 * 
	 * @param message
	 *            String
	 * @param thrown
	 *            Throwable
	 */
	private void reportUnloggableMessage(String message, Throwable thrown) {
		// Message and stack trace are gathered into one string so they reach FrameworkLogger in a
		// single call.
		StringWriter stringWriter;
		PrintWriter printWriter;
		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		printWriter.write(message + "\n");
		thrown.printStackTrace(printWriter);
		printWriter.flush();
		printWriter.close();
		FrameworkLogger.println("ECommLogMessageManager - Logging: " + stringWriter.getBuffer().toString());
	}






	/**
	 * getGenericIECommDatabaseLogObjectMessages
	 * 
	 * @return ArrayList
	 */
	private ArrayList getGenericIECommDatabaseLogObjectMessages() {
		if (genericIECommDatabaseLogObjectMessages == null) {
			genericIECommDatabaseLogObjectMessages = new ArrayList();
		}
		return genericIECommDatabaseLogObjectMessages;
	}


	/**
	 * getDebugMessages
	 * 
	 * @return ArrayList
	 */
	private ArrayList getDebugMessages() {
		if (debugMessages == null) {
			debugMessages = new ArrayList();
		}
		return debugMessages;
	}

	public boolean isLogDebugMessages() {
		return logDebugMessages;
	}

	public void setLogDebugMessages(boolean logDebugMessages) {
		this.logDebugMessages = logDebugMessages;
	}

	/**
	 * This must be set before logMessages or logTrackableMessages, because both client creation
	 * and release read it.
	 */
	public void setPoolWeblogClientFlag(boolean isPoolWeblogClient) {
		poolWeblogClientEnable = isPoolWeblogClient;
	 	
	}
}
