package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;

 public class ECommBrowserLine extends ECommLogMessage {
	
	public static final String Header =
		"%PID%";
	
	/**
	 * Table name only. The insert statement names DA9 directly.
	 */
	private static final String TABLE_NAME = "DA9";
	
	private String browserType = null;
	private String scheme = null;
	private String httpMethod = null;
	private String resContentType = null;
	private ClientCfg clientCfg = null;
	private IBrowserSniffer browserSniffer = null;
	private String snifferClassName = null;
	private static String DEFAULT_BROWSER_TYPE = "No browser type provided";
	private static int BROWSER_TYPE_TX_LEN = 250;
	private static int SCHEME_TX_LEN = 10;	
	private static int CONTENT_TYPE_TX_LEN = 75;		
	
	/**
	 * Builds the browser line from the request data.
	 * @param messageManager com.milavik.ecomm.util.ECommLogMessageManager
	 */
	public ECommBrowserLine(ECommLogMessageManager messageManager, HttpServletRequest request, ClientCfg clientCfg) {
		super(messageManager);
		this.setClientCfg(clientCfg);
		// Requests without a User-Agent header are logged with the default text.
		this.setBrowserType(request.getHeader("user-agent"));
		
		if (this.getBrowserType() == null) {
			this.setBrowserType(DEFAULT_BROWSER_TYPE);
		}
		
		this.setScheme(request.getScheme());
		this.setHttpMethod(request.getMethod());
		this.setResContentType(request.getContentType());
		
		
		// getCfgData is expected to throw when the entry is missing. The default sniffer is used
		// then.
		try {
			snifferClassName = this.clientCfg.getCfgData("SnifferClassName");
		}
		catch (Exception e) {
			// If this entry is not here in the control data part of the client cfg file
			// then we will use the default sniffer.
			snifferClassName = "com.milavik.ecomm.util.BrowserSnifferBase";
		}
		
		// Get a new instance of the Browser Sniffer class from the Factory.
		try {
			browserSniffer = BrowserSnifferFactory.getBrowserSniffer(snifferClassName, request, this.isDebugOn());
		}
		catch (Exception e) {
			// If the configured sniffer cannot be created then we will use the default sniffer.
			try {
				browserSniffer = BrowserSnifferFactory.getBrowserSniffer("com.milavik.ecomm.util.BrowserSnifferBase", request, this.isDebugOn());
			}
			catch (Exception e2) {
				FrameworkLogger.println("ECommBrowserLine - Exception caught creating browser sniffer:" + e2);
			}
		}
		
	}

	/**
	 * Set the Browser Type (Agent data) 
	 * @param browserType
	 */
	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}
	
	/**
	 * Get the Browser Type.
	 * @return String
	 */
	public String getBrowserType() {
		// Blank values become the default text. Values over 250 characters are cut to their first
		// 249. The stored field is replaced, so later calls return the same value.
		if (browserType == null || browserType.trim().equals("")) {
			this.setBrowserType(DEFAULT_BROWSER_TYPE);
		}
		else {
			if (browserType.length() > BROWSER_TYPE_TX_LEN) {
				this.setBrowserType(browserType.substring(0, BROWSER_TYPE_TX_LEN - 1));
			}
		}
		return browserType;
	}
	
	/**
	 * Set the Scheme.
	 * @param scheme
	 */
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	/**
	 * Get the Scheme.
	 * @return String
	 */
	public String getScheme() {
	
		// Schemes over 10 characters are cut to their first 9.
		if (scheme.length() > SCHEME_TX_LEN) {
			this.setScheme(scheme.substring(0, SCHEME_TX_LEN - 1));
		}
		return scheme;
	}
	
	/**
	 * Set the Http Method.
	 * @param httpMethod
	 */
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
	/**
	 * Get the Http Method.
	 * @return String
	 */
	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * @param resContentType The resContentType to set.
	 */
	public void setResContentType(String resContentType) {
		this.resContentType = resContentType;
	}

	/**
	 * @return Returns the resContentType.
	 */
	public String getResContentType() {
		
		// A request without a content type keeps null. Longer values are cut to exactly 75
		// characters.
		if (resContentType != null) {
			if (resContentType.length() > CONTENT_TYPE_TX_LEN) {
				this.setResContentType(resContentType.substring(0, CONTENT_TYPE_TX_LEN));			
			}
		}
		return resContentType;
	}
	
	/**
	 * @param clientCfg The clientCfg to set.
	 */
	public void setClientCfg(ClientCfg clientCfg) {
		this.clientCfg = clientCfg;
	}

	/**
	 * @return Returns the clientCfg.
	 */
	public ClientCfg getClientCfg() {
		return clientCfg;
	}
	
	/**
	 * This method will return the cookie code to place on the tracking record.
	 * If the cookies are enabled or not is determined by the browser sniffer.
	 * @return String
	 */
	private String getCookieCode() {
	
		// Cookie support comes from the sniffer and is recorded as "T" or "F".
		if (browserSniffer.getCookies()) {
			return "T";
		}
		return "F";
	}


	/**
	 * Gets the messageString attribute of the ECommBrowserLine object
	 *
	 * @return       The messageString value
	 */
	public String messageString() {
		StringBuffer browserBuffer = new StringBuffer();
		final String DELIMITER = getMessageDelimiter();

		//   Build the formatted string.
		browserBuffer.append(getLogLinkingId());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getProcessTimestamp());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getServiceName());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getTemplateDirectory());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getBrowserType());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getScheme());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getHttpMethod());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getResContentType());
		browserBuffer.append(DELIMITER);
		browserBuffer.append(getCookieCode());
		browserBuffer.append(DELIMITER);
		// messageString and the insert carry the same ten fields in the same order.
		browserBuffer.append(browserSniffer.getSSLKeySize());

		//   Send it back to the calling method.
		return browserBuffer.toString();
	}

	/**
	 * Prepares a SQL insert statement to add the ECommBrowserLine object into the
	 * database. 
	 * Limited record lengths above ensure data will not be wrapped and fit
	 * into the table fields.
	 *
	 * @param  con              Database connection object ready for use.
	 * @return                  The preparedStatementValue value
	 * @exception  Exception    Exception object.
	 */
	public PreparedStatement prepareStatementForConnection(Connection con)
		throws Exception {
		PreparedStatement pstmnt = null;
		try {
			if (isDebugOn()) {
				FrameworkLogger.println("ECommBrowserLine debug - In prepareStatementForConnection() in browseLine object");
			}
			// The insert lists no columns, so the ten values must follow the column order of DA9.
			pstmnt = con.prepareStatement("Insert into DA9 values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
			pstmnt.setString(1, this.getLogLinkingId());
			pstmnt.setString(2, this.getProcessTimestamp());
			pstmnt.setString(3, this.getMessageManager().getServiceName() );
			pstmnt.setString(4, getMessageManager().getTemplateDirectory() );
			pstmnt.setString(5, getBrowserType());
			pstmnt.setString(6, getScheme());
			pstmnt.setString(7, getHttpMethod());
			pstmnt.setString(8, getResContentType());
			pstmnt.setString(9, getCookieCode());
			pstmnt.setInt(10, browserSniffer.getSSLKeySize());
			
			if (isDebugOn()) {
				FrameworkLogger.println("ECommBrowserLine debug - Browse Line in messageString format: " + messageString());
			}
			
		} catch (Exception e) {
			FrameworkLogger.println("ECommBrowserLine - Exception caught in prepareStatement, messageString() is:"+messageString());
			FrameworkLogger.println("ECommBrowserLine - Exception caught in prepareStatement:" + e);
		}
		return pstmnt;
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}
}
