/*
 * Wraps one servlet request and its response, together with the parsed form data Hashtable, the
 * application config and a log message manager, so page and transaction code can read headers,
 * parameters, cookies and config, and write headers, cookies and status, through one object. Most
 * methods pass straight through to the request, response, config or message manager, and every
 * log, inform and reportCatastrophe overload ends in the message manager. The form data is shared
 * state: getTXValue may store a default tx in it, and getApplicationFullName builds a class name
 * from that value. Objects made with the shorter constructor have no loader, writer or buffer
 * until the setters are called.
 */
package com.milavik.ecomm.web;

import com.milavik.ecomm.AppCfg;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.FanWebCgi;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.Utilities;
import com.milavik.ecomm.persist.PersistenceUtils;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.URLConfigFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ECommData {

	private ECommLoader loader;
	private Hashtable formData;
	private AppCfg appCfg;
	private PrintWriter out;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ByteArrayOutputStream streamBuf;
	private String uniqueID;
	/**
	 * Gates flushBuffer; when false, flushBuffer does nothing.
	 */
	private boolean writeHot;
	private ECommLogMessageManager messageManager;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean useBufferedOut; //default is false
	private ServletContext ctx;
	public static final String Header = "%PID%";
	/**
	 * Starts at 0, so isPageType(PAGE_TYPE_HTML) is true until setPageType is called.
	 */
	private int pageType; 
	public static final int PAGE_TYPE_HTML = 0;
	public static final int PAGE_TYPE_JSP = 1;
	public static final int PAGE_TYPE_JSP_EC3 = 2;
	public String pageFileName;
	
	
	public ECommData(ECommLoader loader, Hashtable formData, AppCfg appCfg, PrintWriter out, 
						  HttpServletRequest req, HttpServletResponse res, ByteArrayOutputStream streamBuf,
						  boolean writeHotToBrowser, ECommLogMessageManager messageManager, ServletContext ctx){

		this.loader = loader;
		this.formData = formData;
		this.appCfg = appCfg;
		this.out = out;
		this.request = req;
		this.response = res;
		this.streamBuf = streamBuf;
		this.writeHot = writeHotToBrowser;
		this.setMessageManager(messageManager);
		this.ctx = ctx;
	}


	/**
	 * Leaves loader, out and streamBuf null and writeHot false, so getLoader, getOut and
	 * getStreamBuf return null until the matching setters run.
	 */
	public ECommData(Hashtable formData, AppCfg appCfg, HttpServletRequest req, HttpServletResponse res, 
						  ECommLogMessageManager messageManager, ServletContext ctx){

		this.formData = formData;
		this.appCfg = appCfg;
		this.request = req;
		this.response = res;
		this.setMessageManager(messageManager);
		this.ctx = ctx;
		
		writeHot = false;
		out = null;
		streamBuf = null;
		loader = null;
	}


	public void setWriteHotToBrowser(boolean writeHot){
		this.writeHot = writeHot;
	}
	
	public void setOut(PrintWriter out){
		this.out = out;
	}
	
	public void setStreamBuf(ByteArrayOutputStream streamBuf){
		this.streamBuf = streamBuf;
	}
	
	public void setLoader(ECommLoader loader){
		this.loader = loader;
	}
	
	public void setFormData( Hashtable formData ) {
		this.formData = formData;
	}

	public Hashtable getFormData() {
		return formData;
	}

	public PrintWriter getOut(){
		return out;
	}

	public ByteArrayOutputStream getStreamBuf(){
		return streamBuf;
	}

	public ECommLoader getLoader(){
		return loader;
	}

	/**
	 * Generated on first call and cached, so every later call on the same instance returns the
	 * same id.
	 */
	public String getUniqueID(){

		if(uniqueID == null){
			uniqueID = FanWebCgi.generateTIDX();
		}
		return uniqueID;
	}

	/**
	 * Never returns null: a missing "Referer" header comes back as the text "Unknown Referer".
	 */
	public String getHeader(String hdr){

		String ret = request.getHeader(hdr);

		if ( ret == null )
			return "Unknown " + hdr;
		else
			return ret;
	}
	
	public void setHeader(String hdr, String value){
	
		response.setHeader(hdr, value);
	}

	public void setDateHeader(String hdr, long value){
	
		response.setDateHeader(hdr, value);
	}

	public void setIntHeader(String hdr, int value){
		response.setIntHeader(hdr, value);
	}
	

	public void addHeader(String hdr, String value){
	
		response.addHeader(hdr, value);
	}

	public void addDateHeader(String hdr, long value){
	
		response.addDateHeader(hdr, value);
	}

	public void addIntHeader(String hdr, int value){
		response.addIntHeader(hdr, value);
	}
	

	public boolean containsResponseHeader(String hdr){
	
		return response.containsHeader(hdr);
	}

	public Object getAttribute (String name) {
		return request.getAttribute(name);
	}

	/**
	 * Reads a request attribute, not a header, and casts it to String, so a non-String attribute
	 * throws ClassCastException; a missing one yields "Unknown " plus the name.
	 */
	public String getRequestInformation(String rqst) {

		String res = (String) getAttribute(rqst);
		if (res == null)
			return "Unknown " + rqst;
		else
			return res;
	}


	public String getClientAddress(){
		return getRemoteAddr();
	}


	public String getRemoteAddr() {
		
		return request.getRemoteAddr();
	}


	public String getRemoteHost() {
		
		return request.getRemoteHost();
	}
	


	public String getParameter(String name) {
		return request.getParameter(name);
	}


	public Enumeration getParameterNames() {
		return request.getParameterNames();
	}


	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}


	/**
	 * All logging overloads, inform and reportCatastrophe end here, so a null message manager
	 * makes each of them throw NullPointerException.
	 */
	public void log(String message){
	
		messageManager.addFreeFormMessage(message);
	}


	public void log(String messageCode, String messageText){
	
		messageManager.addFreeFormMessage(messageCode, messageText);
	}


	/**
	 * Joins the message, a newline and the full stack trace into one string, logged as a single
	 * free-form message.
	 */
	public void log(String message, Throwable thrown){

		StringWriter sbuf = new StringWriter();
		PrintWriter buf = new PrintWriter(sbuf);
		buf.write(message + "\n");
		thrown.printStackTrace(buf);
	
		buf.flush();
		buf.close();
		log(sbuf.getBuffer().toString());
	}

	public void flushBuffer() throws java.io.IOException{
		
		// Without writeHot the output stays in the container's buffer until the response
		// completes.
		if(writeHot == true)
			response.flushBuffer();
	}

	public void inform(String msg){
		log(msg);
	}

	public void inform(String msg, Throwable t){
		log(msg, t);
	}

	public void reportCatastrophe(String msg){
		log(msg);
	}

	public void reportCatastrophe(String msg, Throwable t){
		log(msg, t);
	}

	public String getApplicationPrivateDirectory(){
		return getConfigParameter("ApplicationPrivateDirectory");
	}

	public String getApplicationPublicDirectory(){
		return getConfigParameter("ApplicationPublicDirectory");
	}

	public String getSessionsDirectory(){
		// Sessions share the private application directory; there is no separate setting.
		return getApplicationPrivateDirectory();
	}

	public String getConfigParameter(String name){
		
		return appCfg.getValue(name);

	}


	public String buildURL(String prefix, String suffix){

		StringBuffer temp = request.getRequestURL();
		String scheme = request.getScheme();
		
		/* If the 'normal' scheme is http, because URLConfigFile figured the Servlet Container
		    is being accessed using SSL, use an https prefix.
		*/
		if(scheme.equals("http") && URLConfigFile.isServerSSL(request.getServerName())){
			// Overwrites the four characters "http" with "https", turning the request URL into its
			// secure form.
			temp.replace(0,4, "https");
		}
		
		return prefix + extractServerHostPort(temp.toString()) + suffix;

	}


	private String extractServerHostPort(String sUrl){
		
		String url = null;

		try{
			int slashSlash = sUrl.indexOf("//");
			int colon = sUrl.indexOf(":", slashSlash);
			int firstSlash = sUrl.indexOf("/", slashSlash + 2); // +2 -> skip over "//"

			// A port colon wins over the path slash, so a port is never part of the result.
			int endIdx = colon > 0 ? colon : firstSlash;
			url = sUrl.substring(0, endIdx > 0 ? endIdx : sUrl.length());
		}
		catch(Exception e){
			FrameworkLogger.println("ECommData - Exception in extractServerHostPort method: " + e.getMessage());
			e.printStackTrace();
		}
		return url;
	}


	/**
	 * Throws if PackagePath is unset; tx "$FlowController" maps to a fixed class, otherwise
	 * PackagePath "app.tx" with tx "Login" gives "app.tx.Login".
	 */
	public String getApplicationFullName() throws Exception{

		String path = getConfigParameter("PackagePath");
	
		if(path == null)
			throw new Exception("Invalid Package Path Configuration");
	
		if(getTXValue().equals("$FlowController"))
			return "com.milavik.ecomm.flow.FlowController";
		else
			return path + "." + getTXValue();
	}


	/**
	 * Falls back to DefaultTX and stores it back under "tx", so later reads of the form data see
	 * the same value; throws only when neither source has one.
	 */
	public String getTXValue() throws Exception {
		
		String tx = (String) formData.get("tx");
		if (tx == null) {
			tx = appCfg.getValue("DefaultTX");
			if (tx == null) {
				throw new Exception("No tx variable passed and no DefaultTX specified.");
			} else {
				formData.put("tx", tx);
			}
		}
		return tx;
	}


	public String getCZValue() {

		String cz = (String) formData.get("cz");
		// Never returns null; a missing cz becomes the marker "cz_not_found".
		if (cz == null)
			cz = "cz_not_found";
	
		return cz;
	}


	public String getServiceName(){
		return appCfg.getServiceName();
	}

	
	/**
	 * expires is the max age in seconds; per the Servlet API a negative value keeps the cookie for
	 * the browser session and 0 deletes it.
	 */
	public void addCookie(String name, String value, int expires, String domain, String path, boolean secure){

		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(expires);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setSecure(secure);
		response.addCookie(cookie);
	}

	public void addCookie(String name, String value){
		Cookie cookie = new Cookie(name, value);
		response.addCookie(cookie);
	}


	public boolean setCookie(String name, String value, String expires, String domain, String path, boolean secure) {

		int exp;

		try{
			// A non-numeric or null expires string gives -1, a browser-session cookie.
			exp = Integer.parseInt(expires);
		}
		catch(Exception e){
			exp = -1;
		}

		if (domain.trim().length() <= 0){
			domain = getServerName();
			try {
				domain = domain.substring(domain.indexOf('.'));
			}
			catch(Exception e) {
				log("Domain name used in setCookie is " + domain);
			}
		}

		if (path.trim().length() <= 0) {
			// An empty path scopes the cookie to the current request URI.
			path = request.getRequestURI();
		}

		addCookie(name, value, exp, domain, path, secure);
		return true;
	}

	
	/**
	 * Returns the value of the first cookie with that name, or null when none matches or the
	 * request has no cookies.
	 */
	public String getCookie(String name) {
		Cookie [] cookArray = request.getCookies();
		if (cookArray != null) {
			for (int i=0; i<cookArray.length; i++) {
				if (cookArray[i].getName().equals(name))
					return cookArray[i].getValue();
			}
		}
		return null;
	}
	
	
	public String getServerName() {
		return request.getServerName();
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	
	public void setContentType( String contentType ) {
		response.setContentType( contentType );
	}


	/**
	 * IllegalStateException (response already committed) and IOException are printed and
	 * swallowed, so callers never see them.
	 */
	public void sendError(int sc){
		try{
			response.sendError(sc);
		}
		catch(IllegalStateException ise){
			FrameworkLogger.println("ECommData - Exception in sendError method: " + ise.getMessage());
			ise.printStackTrace();
		}
		catch(IOException ioe){
			FrameworkLogger.println("ECommData - Exception in sendError method: " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	
	public void setStatus(int sc){
		response.setStatus(sc);
	}

	
	public ECommLogMessageManager getMessageManager(){
	
		return messageManager;
	}

	private void setMessageManager(ECommLogMessageManager messageManager){
	
		this.messageManager = messageManager;
	}

	public ECommStatisticLine getStatLine(){
	
		return messageManager.getStatLine();
	}

	public boolean getUseBufferedOut(){

		return useBufferedOut;
	}

	public void setUseBufferedOut(boolean f){

		useBufferedOut = f;
	}

	public void setPageType(int pageType){
		this.pageType = pageType;
	}

	public boolean isPageType(int pageType){
		return this.pageType == pageType;
	}
	
	/**
	 * Sets an attribute in the request object
	 * @param key The name of the attribute
	 * @param obj The object to store in the attribute
	 */
	public void setAttribute(String key, Object obj){
		request.setAttribute(key, obj);	
	}

	/**
	 * Rewrite the URL to include the session information as required.
	 * Rewritting may be required due to the Weblogic session id handling.
	 * @param url The URL string to attach the session information to.
	 * @return The rewritten URL, or the same URL if no change is needed
	 */
	public final String rewriteURL(String url) {
		HttpSession ses;
		// When UseHttpSession is false the URL is returned unchanged.
		boolean useHttpSession = appCfg.getBooleanValue("UseHttpSession");
		
		if (useHttpSession) {
			// getSession(false) never creates a session; with none, rewriting is left to the
			// container's encodeURL.
			ses = request.getSession(false);
			if (ses != null) {
				// Servers reporting "weblogic 5" get the id as a query parameter: "/a?x=1" becomes
				// "/a?x=1&WeblogicSessionID=" plus the id.
				if (ctx.getServerInfo().toLowerCase().indexOf("weblogic 5") != -1) {
					if ( url.indexOf("?") == -1 )
						return url + "?WeblogicSessionID=" + ses.getId();
					else
						return url + "&WeblogicSessionID=" + ses.getId();
				} else {
					String path = null;
					String everythingElse = null;
					// The split point is the first '?', or the first '#' if there is no '?':
					// "/cart?x=1#top" becomes "/cart;jsessionid=ID?x=1#top".
					int pathEnd = url.indexOf("?");
					if (pathEnd < 0)
						pathEnd = url.indexOf("#");
					if (pathEnd < 0)
						path = url;
					else {
						path = url.substring(0, pathEnd);
						everythingElse = url.substring(pathEnd);
					}

					StringBuffer sb = new StringBuffer(path);
					sb.append(";jsessionid=");
					sb.append(ses.getId());
					if (everythingElse != null)
						sb.append(everythingElse);
					return sb.toString();

				}
			} else
				return response.encodeURL(url);

		} else
			return url;
	}		



	/**
	 * These static accessors return the request and response held by FrameworkResourcesManager,
	 * not the fields of any ECommData instance.
	 */
	static final HttpServletRequest getHttpServletRequest(){
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		return (HttpServletRequest)fr.getRequest();
	}

	static final HttpServletResponse getHttpServletResponse(){
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		return (HttpServletResponse)fr.getResponse();
	}

	public static final Locale getRequestLocale()
	{
		// Static and delegated, so the locale is not tied to this instance's request.
		return(Utilities.getRequestLocale());
	}

	public static final void setRequestLocale( Locale locale)
	{
		Utilities.setRequestLocale( locale);
	}

/**
 * Returns an input stream for the part of a multipart/form-data form 
 * which is sent as a file.
 * The data is either read from an uploaded temp file or taken from a
 * ByteArrayOutputStream in the formData Hashtable.
 * @param fileName The name of the file in the form.
 * @return InputStream for the file data, or null on failure
 */
public InputStream getMultipartFormInputStream(String fileName) {
	InputStream is=null;
	try {
		// In temp-dir mode the form data holds an id string under the field name.
		// UploadFilesDeleteOnAccess defaults to true when absent, and any value other than "true"
		// (case-insensitive) turns deletion off.
		if (ECommResources.getAppCfg().getBooleanValue("UploadFilesToTempDir")) {
			String uid = (String)getFormData().get(fileName);
			String alias = ECommResources.getAppCfg().getValue("UploadFilesDirAlias");
			String deleteFile = ECommResources.getAppCfg().getValue("UploadFilesDeleteOnAccess");
			boolean del = true;
			if (deleteFile != null)
				del = Boolean.valueOf(deleteFile.trim()).booleanValue();
			is = PersistenceUtils.getResultFileInStream(uid, alias, del);
		} else {
			// Otherwise the form data holds the bytes themselves; a missing field throws
			// NullPointerException, which the catch turns into a null result.
			ByteArrayOutputStream baos = (ByteArrayOutputStream)getFormData().get(fileName);
			is = new ByteArrayInputStream(baos.toByteArray(), 0, baos.size());
		}
	} catch(Exception e) {
		// Any failure is printed and null is returned, so callers must check for null.
		e.printStackTrace();
	}
	return is;
}
}
