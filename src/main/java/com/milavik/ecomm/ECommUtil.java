package com.milavik.ecomm;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.IRepeatSequence;
import com.milavik.ecomm.util.SMTP;
import com.milavik.ecomm.web.ECommData;
import com.milavik.ecomm.web.TemplateProcessing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* ECommUtil implements the interface ControllerUtil. 
* 
* ECommUtil objects are created within this package for every invocation of a Controller class.
* There are methods for getting values from the application
* configuration and client configurations. The client, session ids
* and encryption keys are also handled with
* this implementation of ControllerUtil. Methods are provided to process data 
* using templates or XSLT. 
* 
* @see  com.milavik.ecomm.ControllerUtil
* @see  com.milavik.ecomm.ControllerBase
*/

public final class ECommUtil implements ControllerUtil
{
	public static final String Header="%PID%";
	private ECommData        data;
	private boolean            debug;
	private HttpServletRequest req;
	private HttpServletResponse res;
	private ServletContext      ctx;
	private EComm3SessionImpl   e3Sess;
	private ECommKeywords    keywords;
	private String           client;
	public static final String ATTACH_HTTPSESSION_KEY="AttachToHttpSession"; 

    //Since the ECommUtil constructor is only accessed within this package a public constructor is not needed. 
	ECommUtil(ECommData data, boolean debug, HttpServletRequest req, HttpServletResponse res, ServletContext ctx) throws Exception
    {
        this.data = data;
		this.debug = debug;
		this.req = req;
		this.res = res;
		this.ctx = ctx;
		// The client name is the decrypted CZ. When no CZ came in, the "cz_not_found" fallback
		// from getCZ is what gets decrypted.
		DirEncryption de = new DirEncryption();
		client = de.decrypt(getCZ());
		// Runs before ECommKeywords is built, because the client config is handed to it. If the
		// config is absent this throws DSTException code 1 and no keywords object exists.
		checkClientCfg();
		// e3Sess is still null here, so the TIDX given to the keywords comes only from form data,
		// cookie or HttpSession.
		keywords = new ECommKeywords(null, data.getOut(), data, 
									getClientCfg(),
									getTIDX(), getTxDir(), client, getBasePath(), 
									getDataDirectory(), getSessionPath(), this);
    }

    //Make sure this call is after all creations of private objects in the constructor
    private void checkClientCfg() throws DSTException
    {
        if (ECommResources.getClientCfg() == null)
            throw new DSTException(1, "ECommUtil - Unable to find client config for cz " + getCZ());
    }

	/**
	* Retrieves the debug status of the application.
	* @return   A boolean value indicating whether or not debug messages should be appended to
	*           the header/footer
	*/ 
	public boolean isDebug()
	{
		return debug;
	}
	
	/**
	* Returns the HttpServletRequest object of the current request.
	*/ 
	public HttpServletRequest getHttpServletRequest()
	{
		return req;
	}
	
	/**
	* Returns the HttpServletResponse object of the current request.
	*/ 
	public HttpServletResponse getHttpServletResponse()
	{
		return res;
	}
	
	/**
	* Returns the ServletContext instance.
	*/ 
	public ServletContext getServletContext()
	{
		return ctx;
	}
	
	/**
	* Returns the ServletConfig object of the loader.
	* @return   The ServletConfig object, or null if there is no loader
	*/ 
	public ServletConfig getServletConfig()
	{
		if (data.getLoader() != null)
		{
			return data.getLoader().getServletConfig();
		}
		else
		{
			return null;
		}
	}
	
	/**
	* A ClientCfg object is available for use in the Application Controller Classes.
	* @return A ClientCfg object that contains all values for a client from the client configuration file.
	*/
	public ClientCfg getClientCfg() 
	{
		return ECommResources.getClientCfg();
	}

	/**
	* The Session Path Directory is set in the app.cfg file and it represents the physical location on the server 
	* where any session e3 files can be stored. This value is used in the creation of a session within the framework.
	* Developers can use this method to access the physical location of where session files are written out to disk.
	* @return The value stored in the application configuration file for ApplicationSessionDirectory 
	*/
	public String getSessionPath()
	{
		String sessionDir = data.getConfigParameter("ApplicationSessionDirectory");
                // Three cases. With no ApplicationSessionDirectory the base path is used. In
                // relative mode the document directory is prefixed with no separator added.
                // Otherwise a '/' is appended, e.g. "/data/sess" becomes "/data/sess/".
                if (sessionDir == null)
                    sessionDir = getBasePath();
                else if (getAppCfgBooleanValue("UseRelativeApplicationSessionDirectory"))  {
                    sessionDir = getDocumentDirectory() + sessionDir;
                }
                else 
                    sessionDir = sessionDir + '/';

		return sessionDir;
	}

	/**
	* Retrieves the physical location of where session files are written out to disk by combining document directory and
	* data directory in an application path.
	* @return The base path of the application's runtime directory and the data directory, or an empty string on error
	*/ 
	public String getBasePath()
	{
		try {
                    // The two parts are joined with no separator in between. Any exception yields
                    // "" rather than propagating.
                    return getDocumentDirectory() + getDataDirectory();
		}
		catch (Exception ex) {
                        return "";
		}
	}


	public String getClientPath()
	{
		try {
			// An empty base path still yields "/" followed by the client name.
			return getBasePath() + "/" + getClient();
		}
		catch (Exception ex) {
			return "";
		}
	}
	/**
	* Returns the application private directory from the application configuration,
	* or "\www_ecomm3" if none is set.
	*/
	public String getDocumentDirectory()
	{
		String docDir = getAppCfg().getApplicationPrivateDirectory();
                if (docDir == null)
                    docDir = "\\www_ecomm3";

		return docDir;
	}

	/**
	* Returns the data directory from the application configuration.
	*/
	public String getDataDirectory()
	{
		return getAppCfg().getDataDirectory();
	}

	/**
	* Retrieves the CZ value for a client.
	* @return A String representing the index of the corresponding client's cfg file located in 
	*         the client configuration file directory, or "cz_not_found".
	*/
	public String getCZ()
	{
		String cz = data.getCZValue();
		if (cz == null)
		{
			cz = "cz_not_found";
		}
		return cz;
	}

	/**
	* Retrieves the Session ID from an incoming request
	* @return The currently running session's TIDX value
	*/
	public String getTIDX()
	{
		// Lookup order is the cached session's id, then the "tidx" form value, then the cookie
		// when cookie tidx is enabled. An empty string from any of these counts as missing. Only
		// after that is the HttpSession attribute consulted.
		String tidx = null;
		if (e3Sess!=null) {
		  tidx = e3Sess.getId();
		}		
		if (tidx == null) {	
		  tidx = (String)data.getFormData().get("tidx");
        }
		if(tidx==null && useCookieTidx()) {
			tidx=getTIDXCookie();
		}
        if (tidx!=null && tidx.length()==0) {
		  tidx = null;
        }
		
		// Look at the HTTP Servlet Session to get the TIDX attribute if it was specified.
		if (tidx==null && ECommLoader.getAppConfigBooleanValue(ATTACH_HTTPSESSION_KEY)) {
			// Passing false avoids creating an HttpSession just to look for the attribute.
			HttpSession session = req.getSession(false);
			if(session != null) {
				String theTidx = (String)session.getAttribute("##EC_TIDX##");
				if(theTidx != null) 
					tidx = theTidx;
			}				
		}

		return tidx;
	}

	private String getTIDXCookie(){
		String tidx=null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
		  String serviceName = this.getAppCfgParameter("ServiceName");
		  for (int i = 0; i < cookies.length; i++) {
			// The cookie name is "tidx_" + ServiceName + "_" + CZ, e.g. service "shop" and cz "12"
			// give "tidx_shop_12". deleteTidxCookie builds the same name, so the two must stay in
			// step.
			if (cookies[i].getName().equals("tidx_"+serviceName+"_"+this.getCZ())) {
				String value=cookies[i].getValue();
				// A value spelled "null" is treated as no tidx. The loop stops at the first cookie
				// with the matching name even then.
				if ((value != null)&& !value.equals("null")) {
					tidx=value;
				}
			break;
		 	 }	
          	}
	 	 }
		return tidx;
	}

	/**
	* Retrieve the value of a parameter in a multipart request.
	* @param  key   The name of the parameter
	* @return       The value of the parameter, or <code>null</code> if none
	*               exists.
	*/
	public Object getMultipartFormData(String key)
	{
		return data.getFormData().get(key);
	}
	
	/**
	* Retrieve the value of a parameter in a multipart request as an input stream
	* @param  key       The name of the parameter
	* @return           The value of the parameter as a binary byte stream
	*/
	public ByteArrayInputStream getMultipartFormStream(String key)
	{
		// Only valid for keys that hold an uploaded ByteArrayBuff. A missing key or a plain field
		// value throws.
		return ((ECommMultipartRequest.ByteArrayBuff) data.getFormData().get(key)).getByteArrayInputStream();
	}
	
	/**
	* Retrieves an InputStream to the data of the specified file.  
	* (The base name of the file should be used, i.e. <code>"foo.txt"</code>.)
	* @param  fileName  The name of the uploaded file
	* @return           The value of the file's binary data as an InputStream,
	*                    or <code>null</code> if the file wasn't found.
	*/
	public InputStream getMultipartFormInputStream(String fileName)
	{
		return data.getMultipartFormInputStream(fileName);
	}
	
	/**
	* Returns an enumeration of the keys of the form data.
	*
	* @return   Enumeration of all data element names. The
	*           value of the parameters can be retrieved with {@link #getMultipartFormData(String) getMultipartFormData}.<br/>
	*/
	public Enumeration getMultipartParameterNames()
	{
		return data.getFormData().keys();
	}	
	
	/**
	* Retrieves the setting for the URL Hashmark for the current Controller instance used in the MasterServlet URL.
	* @return A String Representation for the URL hashmark
	*/
	public String getTxDir()
	{
		boolean useHttpSession = ECommLoader.getAppConfigBooleanValue("UseHttpSession");
		boolean urlRewrite	= true;
		if (useHttpSession) {
			// URLRewriteTXDIR is only read when UseHttpSession is on. Boolean.valueOf ignores
			// case, so "TRUE" keeps rewriting on.
			String ue = ECommResources.getAppCfg().getValue("URLRewriteTXDIR");
			//Rewriting stays on unless URLRewriteTXDIR is set in the app cfg;
			//then any value other than true turns it off.
			if (ue != null) {
		    	ue = ue.trim();
		    	urlRewrite = Boolean.valueOf(ue).booleanValue();
				}
			}
		// E.g. java "cgi" and service "shop" give "/cgi/shop". encodeURL may add the container's
		// session id to it.
		String url = "/" + getClientCfg().getJava() + "/" + getAppCfg().getServiceName();
		if (useHttpSession && urlRewrite) {
			return ECommResources.getHttpServletResponse().encodeURL(url);
			}
		else {
			return url;
			}
    	}
	
	/**
	 * rewriteURL rewrites the specified URL, if necessary.
	 * 
	 * @param url the url to be rewritten (if necessary)
	 * @return the rewritten url (if necessary)
	 */
	public String rewriteURL(String url) {
		return data.rewriteURL(url);
		}
	
	public String getClient()
	{
		return client;
	}

	/**
	* Retrieves the application configuration parameters from the server based on a hash key that is passed 
	*/
	public String getAppCfgParameter(String key)
	{
		return getAppCfg().getValue(key);
	}

	public boolean getAppCfgBooleanValue(String key) {
		return getAppCfg().getBooleanValue(key);
			} 

	/**
	* An AppCfg object is available for use in the Application Controller Classes.
	* @return A AppCfg object that contains all values from the application configuration file.
	*/
	public AppCfg getAppCfg() 
	{
		return ECommResources.getAppCfg();
	}
	
	/**
	* Retrieves values for a client's configuration based on a hash key that is passed 
	*/
	public String getClientCfgData(String key)
	{
		try	{
			// Any exception, a missing client config included, is turned into null.
			return getClientCfg().getCfgData(key);
		}	catch (Exception e)	{
			return null;
		}
	}

	/**
	* Constructs a URL for an ECommService based on the prefix and suffix provided
	* @param prefix The first part of the URL.
	* @param suffix The last part of the URL.<br/>
	* @return A constructed URL.
	*/
	public String buildURL(String prefix, String suffix)
	{
		return data.buildURL(prefix, suffix);
	}
	
	/**
	* Sends mail based whether the recipient's address matches one the in list of qualified domains
	* passed as types parameters.  The sender, recipient, subject and message are taken
	* from the request attributes.
	* @param  server                 A String representation of the machine from which mail messages will be sent
	* @param  port                   A String representation of the port number of the mail server
	* @param  qualifiedDomains       A vector of all the domains in which the messages are supposed to be sent
	* @return A response code
	*          <li>The result of sending the message, if the recipient is allowed</li>
	*          <li>5: The recipient is not in one of the qualified domains</li>
	*          <li>5555: Exception caught instead of mail being sent.</li>
	*
	*
	*/
	public int sendMail(String server, String port, Vector qualifiedDomains)
	{
		// 5555 is returned only when an IOException is caught. A non-numeric port throws
		// NumberFormatException, which is not caught here.
		int response = 5555;
		boolean allowed =false;
		String temp=null;
		try {
			int mailport = Integer.parseInt(port);
			String sender = (String)req.getAttribute("sender");
			String recipient = (String)req.getAttribute("recipient");
			String subject = (String)req.getAttribute("subject");
			String messageBody = (String)req.getAttribute("message");

			// The loop does not stop at a match, and any one match allows sending. An empty domain
			// list always yields 5.
			for (int i=0; i<qualifiedDomains.size();i++)	{
				temp = qualifiedDomains.elementAt(i).toString();
				temp = temp.toLowerCase();
				// Both sides are lower-cased, so the domain match ignores case.
				recipient = recipient.toLowerCase();
				if (isInDomain(recipient, temp))
					{
					allowed=true;
					}
				}

			if (allowed) {
				SMTP mail = new SMTP(server, mailport, recipient, sender);
			
				mail.setSubject(subject);
				mail.setMessage(messageBody);
				response = mail.send();
				data.getMessageManager().addFreeFormMessage("INFO", "Mail message sent from " + sender + " to " + recipient);
				} else if (!allowed) {
				response = 5;
				}
		} catch (IOException e) {
			data.getMessageManager().addFreeFormMessage("ERR", e.getMessage());
		}
		return response;
	}

	private static boolean isInDomain(String address, String domain)
	{
		int at = address.indexOf('@');
		if (at < 0 || at != address.lastIndexOf('@'))
			return false;
		String host = address.substring(at + 1).trim();
		String d = domain.trim();
		if (d.startsWith("@"))
			d = d.substring(1);
		if (d.length() == 0)
			return false;
		if (d.startsWith("."))
			return host.endsWith(d);
		return host.equals(d) || host.endsWith("." + d);
	}

    
	public void inform(String msg)
	{
		data.inform(msg);
	}
	
	/**
	* The logMessage method should be used to log messages which
	* either require short term attention or need long term review.
	* This logger is intended to catch informational messages which
	* are not critical to the execution of the application.
	* @param messageCode A short code representing the message
	* @param messageText A longer description of the message
	* @see #getECommLogger
	*/
	public void logMessage(String messageCode, String messageText)
	{
		data.log(messageCode, messageText);
	}


	/**
	* Returns the logger used for error logging in the client framework.
	* The object provides methods
	* to write error messages out to a file.
	* @return a <code>ECommLogger</code> object.
	* @see FrameworkLogger
	*/
	public ECommLogger getECommLogger()
  	{
		return ECommLoader.getECommLogger();
	}
	
	/**
	* Determines whether or not a String contains Script characters:
	* <li>Angle brackets (&lt; &gt;)</li>
	* <li>Single and Double quotes (&quot; &#039;)</li>
	* <li>Percent (&#037;) and Question marks (?)</li>
	* <li>Slash (/)</li>
	* <li>Tilde (~)</li>
	* <li>Equals (=)</li>
	* <li>Plus (&#043;) and Asterisk (*)</li>
	* <li>Backslash (\)</li>
	* <li>Caret (^)</li>
	*              
	* @param str String to be examined for Script characters
	* @return true if <code>str</code> contains Script characters
	*/
	public boolean containScriptChars(String str) 
  	{
		return ECommKeywords.containsScriptChars(str);
	}

	/**
	* Returns a String with the Script characters filtered out. (Script characters are
    * defined by <code>containsScriptChars()</code> and anything following and including 
    * these characters will be trimmed)  Useful for filtering data to be used in 
    * a parse/xslParse/renderPDF method call.
	* @param str String to be filtered
    * @return String with offending characters and those following removed
    */
	public String filterScriptChars(String str)
  	{
		return ECommKeywords.filterScriptChars(str);
	}

	/**
	* Returns a session object created for a new ECommController. If the tidx parameter is missing 
	* from the MasterServlet URL, a new session is created using a tidx value
	* generated by the the framework. If a value for the TIDX parameter exists, then
	* the same session is retrieved from the session queue based on the TIDX value retrieved from the URL.
	* The same session is returned if it has already been retrieved for this request.
	* Uses the "tidx" form parameter or cookie as the TIDX value from the session.
	* @return An EComm3Session Object.
	*/
	public EComm3Session getSession() throws Exception, ECommError  {
	
		// Once a session is cached, getTIDX returns its id, so a repeated call reuses it instead
		// of creating a new one.
		boolean newSession = (getTIDX() == null);
		return getSession(newSession);
		
		}

	/**
	* Returns a session object. If the parameter passed is false, then
	* the same session is retrieved from the service. 
	* The same session is returned if it has already been retrieved for this
	* request.
	* Uses the "tidx" form parameter or cookie as the TIDX value from the session.
	* @param	newSession		Get existing session (false) or create new one (true)
	* @return An EComm3Session Object.
	*/

	public EComm3Session getSession(boolean newSession) throws Exception, ECommError  {
		
    	// Only the first call in a request creates the session. Afterwards the flag is ignored and
    	// the cached session is returned whatever its mode, locked or read-only included.
    	if (e3Sess == null) {	
			data.getMessageManager().getStatLine().setStartOfAppLoadSession();                
			// The stat line brackets only the factory call. The keywords get the CGI session so
			// that templates can see it.
			e3Sess = EComm3SessionFactory.getSession(this, newSession);
			keywords.setGgiSession(e3Sess.getCgiSession());
			data.getMessageManager().getStatLine().setEndOfAppLoadSession();                
			}

    	return (EComm3Session) e3Sess;
    	}

	/**
	* Returns a session object with the sessionID specified. The tidx parameter must not be null;
	* the session is retrieved from the session queue based on this TIDX value.
	* The same session is returned if it has already been retrieved for this
	* request.
	* @return An EComm3Session Object.
	*/

	public EComm3Session getSession(String tidx) throws Exception, ECommError  {

    	if (e3Sess == null) {

			// The tidx is written into the shared form data so that getTIDX and the factory pick
			// it up. When a session is already cached, the argument is ignored and is never
			// checked for null.
			setTIDX(tidx);
			return getSession(false);
			}
	    else {
	    	return e3Sess;
			}

    	}


	/**
	* Returns a session that obtains a lock on the session queue entry for the remainder of the transaction.
	* Otherwise, the same as getSession.<p>
	* @return An EComm3Session Object.
	* @see #getSession()
	*/
	public EComm3Session getLockedSession() 
    	throws Exception, ECommError  {

    	boolean newSession = (getTIDX() == null);
    	return getLockedSession(newSession);
    	
    	}

    /**
    * Returns a session that obtains a lock on the session queue entry for the requested tidx for the remainder 
    * of the transaction.  Otherwise, the same as getSession.
    * The same session is returned if it has already been retrieved for this request.<p>
    * @return An EComm3Session Object.
    * @see #getSession()
    */
	public EComm3Session getLockedSession(boolean newSession) 
    	throws Exception, ECommError  {

    	// A cached locked session is reused. Any other cached mode throws rather than silently
    	// upgrading to a lock.
    	if (e3Sess != null) {
	    	if(e3Sess.isLocked())
				return e3Sess;
			if(e3Sess.isReadOnly())
				throw new Exception("A read-only session was already created for this transaction. Use one of the getReadOnlySession methods");
			throw new Exception("A non-locking session was already created for this transaction. Use one of the getSession methods");
			}
		else {
			data.getMessageManager().getStatLine().setStartOfAppLoadSession();                
			e3Sess = EComm3SessionFactory.getLockedSession(this, newSession);
			keywords.setGgiSession(e3Sess.getCgiSession());
			data.getMessageManager().getStatLine().setEndOfAppLoadSession();                
			}

		return (EComm3Session) e3Sess;
		
		}
	
	/**
    * Returns a session that obtains a lock on the session queue entry for the requested tidx for the remainder 
    * of the transaction.  Otherwise, the same as getSession.
    * The same session is returned if it has already been retrieved for this request.<p>
     * @return An EComm3Session Object.
    * @see #getSession()
	 */
	public EComm3Session getLockedSession(String tidx)
		throws Exception, ECommError {

		if (e3Sess == null) {
			setTIDX(tidx);
			return getLockedSession(false);
			}
		else 
			return e3Sess;
			
		}
		
	/**
	* Returns a session that is to be used in the Read Only mode, that is, none of the session 
	* data is persisted.  If there are any calls to set/save any data then an exception occurs.
	* Otherwise, the same as getSession.<p>
	* @return An EComm3Session Object.
	* @see #getSession()
	*/
	public EComm3Session getReadOnlySession()
		throws Exception, ECommError {

		// isReadOnly is tested first, so a cached read-only session is always returned as is.
		if (e3Sess != null) {
			if(e3Sess.isReadOnly()) 
				return e3Sess;
			if(e3Sess.isLocked())    
				throw new Exception("A locking session was already created for this transaction. Use one of the getLockedSession methods");
			throw new Exception("A read-write session was already created for this transaction. Use one of the getSession methods");
			}
		else {
			data.getMessageManager().getStatLine().setStartOfAppLoadSession();                
			e3Sess = EComm3SessionFactory.getReadOnlySession(this);
			keywords.setGgiSession(e3Sess.getCgiSession());
			data.getMessageManager().getStatLine().setEndOfAppLoadSession();                
			}

		return (EComm3Session) e3Sess;
		
		}
	
	/**
	* Returns a session that is to be used in the Read Only mode, that is, none of the session 
	* data is persisted.  If there are any calls to set/save any data then an exception occurs.
	* Otherwise, the same as getSession.<p>
	* @return An EComm3Session Object.
	* @see #getSession()
	*/
	public EComm3Session getReadOnlySession(String tidx)
		throws Exception, ECommError {

		if (e3Sess == null) {
			setTIDX(tidx);
			// The read-only factory is given no new-session flag, so this path only reaches an
			// existing session by the stored tidx.
			return getReadOnlySession();
			}
		else 
			return e3Sess;
			
		}
		
	/**
	* Gets a value from the client configuration file or the application configuration file
	* The order is as follows:
	*		1.  Check the client configuration file for the key
	*		2.  Check the application configuration file for the key
	* @return Returns true if cookies are enabled, false otherwise.
	*/
	public boolean useCookieTidx()
	{
		String value = null;
		boolean useCookieTidx;

		try{
			// A client config value overrides the application config. Any Throwable while reading
			// it counts as unset. A set value is true only when it equals "true" in any case.
			value = getClientCfg().getCfgData("UseCookieTidx");
		}catch (Throwable t){
			value = null;
		}
		if (value == null)
			useCookieTidx = this.getAppCfgBooleanValue("UseCookieTidx");
		else
			useCookieTidx = Boolean.valueOf(value.trim()).booleanValue();

		return useCookieTidx;
	}

	private void setTIDX(final String tidx) throws Exception
		{
		if (tidx == null) {
			throw(new Exception("The tidx parameter must not be null."));
			}	
        
        // This changes the request's form data, so later getTIDX calls and
        // getMultipartFormData("tidx") see the new value.
        getFormData().put("tidx", tidx);
			
		}
		
	/**
	* Reloads the entire e3 file into memory for this transaction.
	* Normally, this is called after the session has been newly created, but
	* additional changes have been made or need to be made to the session
	* data on disc, and the information needs to be reloaded.
	*/
	public void reloadSession() throws Exception, ECommError {
	
		// Nothing is reloaded when there is no session or it was created in this request.
		if (e3Sess == null || e3Sess.isNew()) return;
		
		// The reload keeps the mode of the cached session: locked, read-only or read-write.
		if(e3Sess.isLocked()) 
			e3Sess = EComm3SessionFactory.getLockedSession(this, false);
		
		else if (e3Sess.isReadOnly()) 
			e3Sess = EComm3SessionFactory.getReadOnlySession(this);

		else
			e3Sess = EComm3SessionFactory.getSession(this, false);

			// Runs after every branch so that the keywords always hold the reloaded session's CGI
			// session.
			keywords.setGgiSession(e3Sess.getCgiSession());
			return;
		}

	public boolean deleteSession() throws Exception, ECommError {

		// With nothing cached there is nothing to delete, and this reports success.
		if(e3Sess == null) return true;

		boolean del = e3Sess.deleteSession();		
		
		// Clears the browser cookie, the form tidx and the cache so the deleted id is not reused
		// in this request. The incoming request cookie and any HttpSession attribute are left as
		// they are, so getTIDX can still return them.
		this.deleteTidxCookie();  
		this.getFormData().remove("tidx");
		e3Sess = null;
		keywords.setGgiSession(null);

		return del;
		
		}

	public void deleteTidxCookie(){
		if(this.useCookieTidx())
		{
			Cookie cookie ;
			String serviceName = this.getAppCfgParameter("ServiceName");
			cookie = new Cookie ("tidx_"+serviceName+"_"+this.getCZ(),null);
			// Path "/" and max age 0 make the browser expire the cookie. The Secure flag follows
			// whether buildURL reports an https URL.
			cookie.setPath("/");
			cookie.setMaxAge(0);
			if ((this.buildURL("","")).startsWith("https"))
				cookie.setSecure(true);
			else
				cookie.setSecure(false);
			Utilities.addSetCookieHeader(res,cookie,true);
		}
	}
		
	/**
	* Sets the public encryption key that will be used to encrypt data when
	*     an &lt;ENC&gt; element is used.  The public key is registered using
	*     this method.  When an &lt;ENC&gt; element is encountered, the encryption
	*     is then performed and the value replaces the &lt;ENC&gt; element.
	*/
	public void setEncryptionKey(PublicKey pk)
		{
		keywords.setEncryptionKey(pk);
		return;
		}
		
		
	/**
	* Sets the private key that will be used to sign data when
	*     an &lt;SIG&gt; element is used.  The private key is registered using
	*     this method.  When an &lt;SIG&gt; element is encountered, the digital signature
	*     is then performed and the original value is replaced with this value.
	*     The client will then be able to validate this value.
	*/	
	public void setSignatureKey(PrivateKey pk)
		{
		keywords.setSignatureKey(pk);
		return;
		}


	/**
	* This method returns the name to be used for the EComm Keywords server object when 
	* the page returned includes a JavaServer Page.  The user scripts should be unaware 
	* of what JSP/Bean ID names are being used.
	*/
	public String getJSPUseBeanID()
		{
		return keywords.getJSPUseBeanID();
		}

        public void setCacheControlNoCache()
        	{
        	keywords.setCacheControlNoCache();
        	}	
        	
        public void setCacheControlMustRevalidate()
        	{
        	keywords.setCacheControlMustRevalidate();
        	}	
        	
        public void setCacheControlMaxAge(int delta_seconds)
        	{
        	keywords.setCacheControlMaxAge( delta_seconds);
        	}	
		                                                           	
	/**
	* Registers a repeat loop with a Keyword object.
	* @param repeater an Object that implements the IRepeatSequence interface.
	*/
	public void setRepeatSequence(IRepeatSequence repeater)
		{
		keywords.setRepeatSequence(repeater);
		return;
		}


	//Use this after processing is done to get values of keywords
	public String getKeywordValue(String key)
		{
		return keywords.getValue(key);
		}

	public IRepeatSequence getRepeatSequence()
		{
		return keywords.getRepeatSequence();
		}
		
		
	/***
	 * This method allows generic exceptions to be converted into an ECommError.  
	 * @param e The exception which sets the ECommError, if null, the value is simply reset.
	 */
	public void setECommError(ECommError e) {
		keywords.setECommError(e);
		return;
		}
		
	/***
	 * This method allows applications to return an ECommError code to the keyword
	 * object which will be utilized to cause specific error messages to be returned.
	 * @return The stored application error object.
	 */
	public ECommError getECommError() {
		return keywords.getECommError();
		}	

	/**
	* This method allows applications to register temporary TP Objects for
	* insertion into a page.  For example, other Bean or business objects that might want
	* to return information during template processing can be registered by this method. 
	* Null objects are ignored.
	* 
	* @param	tp			A reference to a temporary template processing object.
	* @see com.milavik.ecomm.web.TemplateProcessing
	*/
	public void registerTPObject(TemplateProcessing tp)
		{
		if (tp != null)
			keywords.addTPObject(tp);
		}

		
	/**
	* This method switches to buffered output and returns the PrintWriter of the
	* buffered output, which can be used to write data into it.
	*/
	public PrintWriter getBufferedWriter()
		{
		// Buffering is switched on before the writer is handed out, so everything written to it
		// goes to the buffer.
		data.setUseBufferedOut(true);
		return data.getOut();
		}

	/**
	* This method switches to buffered output and returns the ByteArrayOutputStream of the
	* internal buffer which will be transmitted to the client. The ByteArrayOutputStream can be used to write
	* binary and character data.
	*
	* @return	The output stream associated with this application.			
	* @see com.milavik.ecomm.util.EComm3OutputStream
	*/
	public ByteArrayOutputStream getBufferedOutputStream()
		{
		// Buffering is switched on before the stream is handed out, so the caller writes into the
		// buffer that is later sent.
		data.setUseBufferedOut(true);
		return data.getStreamBuf();
		}

	/**
	 * parse the indicated script using the internal parser.
	 
	 * @param	scr The file to be parsed
	 * @param	out The destination (to be sent back to the user agent).
	 * @param setMimeType Flag to indicate to wipe out any prior session and mime settings.  
	 * 				   'true' says discard all prior settings and use this to set 
	 *                 the mime type.
	 * 
	 * @see com.milavik.ecomm.web.TemplateProcessing
	 **/
	public void parse(String scr, PrintWriter out, boolean setMimeType)
	throws Exception
	{
		keywords.parse(scr, out, setMimeType);
	}
	
	/**
	* This method provides an interface to transform the xml input stream
	* with the xsl file contained in the script path named input.
	*
	*@param			scr A file reference to the XSL file to be included in the output.
	*@param			out
	*@param			xmlIn
	*@param			setMimeType Flag to indicate to wipe out any prior session and mime settings.  
	* 				   'true' says discard all prior settings and use this to set 
	*                 the mime type.
	*@see			javax.xml.transform.Transformer
	*
	*/
	public void xslParse(String scr, PrintWriter out, InputStream xmlIn, boolean setMimeType)
	throws Exception
		{
		keywords.xslParse(scr, out, xmlIn, setMimeType);
		}
	
	/**
	* This method provides an interface to transform the xml input stream
	* with the xsl file contained in the script path named input.
	*
	*@param			scr A file reference to the XSL file to be included in the output.
	*@param			out
	*@param			xmlIn
	*@param			setMimeType Flag to indicate to wipe out any prior session and mime settings.  
	* 				   'true' says discard all prior settings and use this to set 
	*                 the mime type.
	*
	*/
	public void xslParse2(String scr, PrintWriter out, InputStream xmlIn, boolean setMimeType)
	throws Exception
		{
		keywords.xslParse2(scr, out, xmlIn, setMimeType);
		}
	
	public void renderPDF(File foFile, OutputStream out)
	throws Exception
		{
		keywords.renderPDF(foFile, out);
		}

	/**
	 * 
	* This method provides an interface to transform the xml input stream
	* with an XSL stream into PDF output.
	*@param			br The BufferedReader to an XSL stream to be incorporated as the Formatting Output stage.
	*@param			xmlIn - XML data to be interpreted by the FO layer
	*@param			outStream - where to place the binary PDF data
	*@param			bufferSize - the buffer size used when writing to the output stream.
	*@see			javax.xml.transform.Transformer
	*/
	public void renderPDF(BufferedReader br, InputStream xmlIn, OutputStream outStream, int bufferSize)
	throws Exception
		{
		keywords.renderPDF(br, xmlIn, outStream, bufferSize);
		}

	/**
	* This method translates an XML document with the named XSLT document into PDF output.
	*<p>
	*@param				scr The name of the file to be used as the XSLT document
	*@param				outStream is the stream where the PDF is written to in a binary mode.
	*@param				xmlIn is the input XML stream to be translated.
 	*@param				bufferSize - the buffer size used when writing to the output stream.
	*/
	public void renderParsedPDF(String scr, OutputStream outStream, InputStream xmlIn, int bufferSize)
	throws Exception
		{
		keywords.renderParsedPDF(scr, outStream, xmlIn, bufferSize);
		}

	/***
	 * Call when the page is successfully generated.  (keyword manager then properly
	 * clears its error object.)
	 */
	public void conditionResolved() {
		keywords.conditionResolved();
		return;	
		}
	void saveSessionInfo()
		{
		data.getMessageManager().getStatLine().setStartOfAppSaveSession();
		try {
	             // Failures are logged and swallowed so that the end of the save timing is always
	             // recorded.
	             if (e3Sess != null) e3Sess.saveSessInfo();
				 } 
		catch (Exception e) {
			// error return to the main request log, but we have to do something
			FrameworkLogger.println("ECommUtil - Error saving the session: ");
               
			e.printStackTrace();
			}
		data.getMessageManager().getStatLine().setEndOfAppSaveSession();
		}
		
	void setSessionTimeout()
		{
		keywords.setSessionTimeout();
		}

	void setSessionMissing()
		{
		keywords.setSessionMissing();
		}
		
	String getRequestParameter(String key)
		{
		return req.getParameter(key);
		}
		
	void setRequestAttribute(String key, String value)
		{
		req.setAttribute(key, value);
		}		
		
	void jspForward( )
	throws Exception
		{
		// The request attributes must be set before forwarding, or the page would not find the
		// keywords and session beans.
		setJSPRequestAttrs();
		
		ctx.getRequestDispatcher( data.pageFileName ).forward(req, res);
		
		}

	void setJSPRequestAttrs()
		{
		// so we can get the request and session into the "default" page.
		req.setAttribute( keywords.getJSPKeywordsBeanID(), keywords );
                
                // A null attribute would not be stored, so a dummy session stands in when no
                // session was loaded.
                if (e3Sess != null)
                    req.setAttribute( keywords.getJSPSessionBeanID(), e3Sess );
                else //cannot pass in null so passing in a dummy session
                    req.setAttribute( keywords.getJSPSessionBeanID(), new EComm3DummySession() );

		}

	public Hashtable getFormData()
    {
        return data.getFormData();
    }

	public final void setRequestLocale(String locale)
	{
		// The whole string becomes the language, so "en_US" is not split into language and
		// country.
		setRequestLocale(new Locale(locale));
	}

	public final void setRequestLocale(Locale locale)
	{
		// The locale is set through a static ECommData method, not on this instance.
		ECommData.setRequestLocale(locale);
	}

	public final Locale getRequestLocale()
	{
		return ECommData.getRequestLocale();
	}

	/**
	 * getRegisteredKeywords returns the same object, typed as TemplateProcessing.
	 */
	ECommKeywords getKeywords()
	{
		return keywords;
	}

        public final TemplateProcessing getRegisteredKeywords()
	{
		return keywords;
	}

}
