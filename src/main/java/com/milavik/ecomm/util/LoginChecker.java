package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.Utilities;
import com.milavik.ecomm.encryption.AESEncryption;
import com.milavik.ecomm.encryption.ECommMessageDigest;
import com.milavik.ecomm.encryption.RSAEncryption;
import com.milavik.ecomm.persist.PersistenceUtils;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to check the current user name and make sure it is not already logged onto the site.
 * If duplicate logins reside then the logged in user directory will contain a list of files which contain
 * the users logged in information.  If the user is allowed to log in then a file marker in the form of a .ses
 * file will be created.
 * <br>
 * Cookies MUST be turned on in order to log in using the same browser
 * The name of the file comes from two unique identifiers:
 * -- {RSA Encrypted : Hashed userId}
 * -- {UUID}.ses
 * <br>
 * The browser session and the bean session will store the {UUID} for the authenticated user
 * The cookies will store the {UUID} and the {RSA token of the AES Encrypted userId}; {cookieName}_{clientDir}_{counter} as name
 */
public class LoginChecker {

	public static final String Header = "%PID%";

	//Specifies the log file suffix
	private static final String FILESUFFIX = ".ses";

	//Specifies the cookie name;
	public static final String COOKIE_NAME = "uniqueId";
	public static final String COOKIE_USER_ID = "userId";

	//Specifies the relative pathing to store the current user logins.
	public static final String WORKING_DIRECTORY = "loginChecker";

	//Specifies, if found in the application.cfg file, how to respond for duplicate logins
	public static final String APP_CFG_BOOLEAN_KEY = "checkForDuplicateLogin";

	public static final String SESSION_USERID_KEY = "##EC_SessionUserID##";
	public static final String SESSION_UNIQUEID_KEY = "##EC_SessionUniqueID##";


	//Variable containing the unique identifier to use
	private String uniqueId = null;

	//Variable containing an unhashed user id
	private String userId = null;

	//Variable containing the hashed user id
	private String hashUserId = null;

	//Variable pointing to the users login directory to operate against
	private String pathToActiveDirectory = null;

	//Name of the client directory to look for cookie information
	private String clientDir = null;

	//List of cookies that will be used to generate user names
	private Cookie[] cookies = null;

	//Cookie time out variable.
	//Establish cookie time outs to 1 year
	//1 Hour * 8760 Hours in a year
	private static final int COOKIE_TIMEOUT = 3600 * 8760;


	private LoginChecker(){
	}

  //======================================================================
  // This method establishes the key information to be used to scan for
  // duplicate logins.
  //======================================================================
	public LoginChecker(String pathToActiveDirectory, String clientDir, javax.servlet.http.Cookie[] cookies){
		// A trailing '/' is added to the directory so marker names can be appended directly. A
		// null path throws NullPointerException.
		setPathToActiveDirectory(pathToActiveDirectory);
		setClientDir(clientDir);
		setCookies(cookies);
	}

  //======================================================================
  // This method passes an unhashed user ID to the page identifier.  It allows
  // duplicate logins ability to work from a central location.  This is the method
  // that should be run from every page where the logged in user needs to be checked.
  //======================================================================
	public boolean allowLogin(String userId, HttpServletResponse response, HttpServletRequest request) throws Exception{
		return allowLogin(userId, response, request, false);
	}

  //======================================================================
  // This method passes an unhashed user ID to the page identifier.  It allows
  // duplicate logins ability to work from a central location.  This is the method
  // that should be run from every page where the logged in user needs to be checked.
  // <br>
  // In Warn Mode a user who already has a login is still given a login marker,
  // but the method returns false so the caller can decide what to tell the user.
  //======================================================================
	public boolean allowLogin(String userId, HttpServletResponse response, HttpServletRequest request, boolean warnMode) throws Exception {
		setUserId(userId);
		// This browser already has a marker, so the session is refreshed and the marker's modified
		// time is bumped. In warn mode, more than one marker for the user means another login
		// exists.
		if (getUniqueId() != null && checkFileExistence(getHashUserId() + "." + getUniqueId())){
			setSessionData(request);
			touch();
			if (warnMode){
				String[] listOfFiles = checkForUserId(getHashUserId());
				if (listOfFiles.length > 1){
					return false;
				}else{
					return true;
				}
			}else{
				return true;
			}
		}
		// File.list returns null when the directory is missing or unreadable, which is treated the
		// same as no other logins.
		String[] listOfFiles = checkForUserId(getHashUserId());
		if (listOfFiles == null || listOfFiles.length == 0){
			// True is returned even if the marker could not be created; session data and cookies
			// are only written when it was.
			if (createFileMarker(userId)){
				setSessionData(request);
				addCookies(response);
			}
			return true;
		}else{
			// Warn mode still records this login with its own marker and cookies, yet reports
			// false.
			if (warnMode){
				if (createFileMarker(userId)){
					setSessionData(request);
					addCookies(response);
				}
			}
			return false;
		}
	}

	private void setSessionData(HttpServletRequest request) throws Exception{
		// This request attribute selects between the servlet session and the ECommUtil session;
		// the session lookups below use the same test.
		if (request.getAttribute("##EC_HttpSessionFilterLoaded##") != null){
			request.getSession().setAttribute(SESSION_UNIQUEID_KEY, getUniqueId());
			request.getSession().setAttribute(SESSION_USERID_KEY, getUserId());
		}else{
			try {
				ECommResources.getECommUtil().getSession().setSessionData(LoginChecker.SESSION_UNIQUEID_KEY, getUniqueId());
				ECommResources.getECommUtil().getSession().setSessionData(LoginChecker.SESSION_USERID_KEY, getUserId());
			} catch (ECommError err) {
				throw new Exception(err.getCause());
			}
		}
	}

	public boolean touch() throws Exception {
		if (getUniqueId() != null){
			// The marker name is directory + hashed user id + "." + unique id + ".ses", matching
			// createFileMarker and logoff.
			File file = new File(getPathToActiveDirectory() + this.getHashUserId() + "." + this.getUniqueId() + FILESUFFIX);
			if (file.exists()) {
				return file.setLastModified(System.currentTimeMillis());
			}
		}
		return false;
	}

	public boolean logoff(String userId) throws Exception {
		setUserId(userId);
		// Only this browser's marker is removed; other markers for the user stay.
		if (getUniqueId() == null){
			return false;
		}
		File file = new File(getPathToActiveDirectory() + this.getHashUserId() + "." + this.getUniqueId() + FILESUFFIX);
		if (file.exists()){
			return file.delete();
		}
		return false;
	}

	/* Adds cookie information to the current user */
	public void addCookies(HttpServletResponse response) throws Exception{
		int nextIncrement = -1;
		AESEncryption aes = new AESEncryption(ECommResources.getAppCfg().getValue("DuplicateLoginCheckerEncryptionKey"));
		RSAEncryption rsa = new RSAEncryption();
		if (!checkCookieExistence()){
			// A user with no cookie pair yet takes the next slot, one past the count of userId
			// cookies for this client directory. A known user reuses its slot, so both cookies are
			// overwritten. Example: two existing userId cookies give slot 3.
			nextIncrement = getNextIncrement();
		}else{
			nextIncrement = getUserIdCounter(getUserId());
		}
		// The Secure flag is set only when the site's base URL is https.
		boolean secureCookies = Utilities.buildURL("", "").startsWith("https");
		Cookie cookie = new Cookie(COOKIE_NAME + "_" + getClientDir() + "_" + nextIncrement, getUniqueId());
        // 3600 * 8760 = 31,536,000 seconds, which is 365 days.
        cookie.setMaxAge(COOKIE_TIMEOUT);
        cookie.setPath("/");
        cookie.setSecure(secureCookies);
        Utilities.addSetCookieHeader(response, cookie, true);
        // Both cookies share the slot number, so the uniqueId cookie can be found from the slot of
        // the userId cookie that decrypts to this user.
        Cookie userIdCookie = new Cookie(COOKIE_USER_ID  + "_" + getClientDir() + "_" + nextIncrement, rsa.createToken(aes.encrypt(getUserId().getBytes())));
        userIdCookie.setMaxAge(COOKIE_TIMEOUT);
        userIdCookie.setPath("/");
        userIdCookie.setSecure(secureCookies);
        Utilities.addSetCookieHeader(response, userIdCookie, true);
	}

	private boolean checkCookieExistence() throws Exception{
		if (getUserIdCounter(getUserId()) == -1){
			return false;
		}
		return true;
	}

	private String[] checkForUserId(String userId){
		File file = new File(getPathToActiveDirectory());
		return file.list(getFileNameFilter(userId));
	}

	private int getNextIncrement(){
		int counter = 0;
		if (getCookies() != null){
			for (int x=0; x < getCookies().length; x++) {
				if (getCookies()[x].getName().startsWith(COOKIE_USER_ID + "_" + getClientDir())){
					counter++;
				}
			}
		}
		return ++counter;
	}

	private String getUniqueIdFromCookie(String userId) throws Exception{
		int counter = getUserIdCounter(userId);
		if (counter != -1){
			for (int x=0; x < getCookies().length; x++) {
				if (getCookies()[x].getName().startsWith(COOKIE_NAME + "_" + getClientDir() + "_" + String.valueOf(counter))){
					String value = getCookies()[x].getValue();
					// The value becomes part of a file name, so values with path separators or NUL
					// are turned away. In that case null is returned without looking further.
					if (isFileNameComponent(value)){
						return value;
					}
					return null;
				}
			}
		}
		return null;
	}

	private static boolean isFileNameComponent(String value){
		return value != null
			&& value.indexOf('/') < 0
			&& value.indexOf('\\') < 0
			&& value.indexOf(File.separatorChar) < 0
			&& value.indexOf('\0') < 0;
	}

	private int getUserIdCounter(String userId) throws Exception{
		AESEncryption aes = new AESEncryption(ECommResources.getAppCfg().getValue("DuplicateLoginCheckerEncryptionKey"));
		RSAEncryption rsa = new RSAEncryption();
		if (getCookies() != null){
			for (int x=0; x < getCookies().length; x++) {
				if (getCookies()[x].getName().startsWith(COOKIE_USER_ID + "_" + getClientDir())){
					// A cookie that fails to decrypt throws out of this method. The slot is the
					// number after the last '_' of the cookie name.
					if (aes.decryptString(rsa.parseTokenIntoString(getCookies()[x].getValue())).equals(userId)){
						String value = getCookies()[x].getName();
						return Integer.valueOf(value.substring(value.lastIndexOf('_') + 1)).intValue();
					}
				}
			}
		}
		return -1;
	}

	private boolean checkFileExistence(String filePrefix){
		File file = new File(getPathToActiveDirectory() + filePrefix + FILESUFFIX);
		return file.exists();
	}

	private boolean createFileMarker(String userId){
		try {
			// The unique id is replaced before the file is created and stays replaced even if
			// creation fails. createNewFile returns false when the file already exists.
			setUniqueId(PersistenceUtils.createUID());
			File file = new File(getPathToActiveDirectory() + getHashUserId() + "." + getUniqueId() + FILESUFFIX);
			return file.createNewFile();
		} catch (Exception e) {
			FrameworkLogger.println(this.getClass().getName() + ":createFileMarker " + "  Exception occured");
			e.printStackTrace();
		}
		return false;
	}

	private FilenameFilter getFileNameFilter(String userId){
		return new FilenameFilter() {
	    	public boolean accept(File dir, String file){
	    		// Case-insensitive prefix match on the hashed id, so every marker of the user is
	    		// listed, whatever its unique id.
	    		if (file.toUpperCase().startsWith(userId.toUpperCase())){
	    			return true;
	    		}else{
	    			return false;
	    		}
	    	}
		};
	}

	private String getUniqueIdFromSession(){
		String uniqueId = null;
		try {
			if (ECommResources.getHttpServletRequest().getAttribute("##EC_HttpSessionFilterLoaded##") != null){
				uniqueId = (String) ECommResources.getHttpServletRequest().getSession().getAttribute(SESSION_UNIQUEID_KEY);
			}else{
				try {
					uniqueId = (String) ECommResources.getECommUtil().getSession().getSessionData(SESSION_UNIQUEID_KEY);
				} catch (ECommError err) {
					uniqueId = null;
				}
			}
		} catch (Exception e) {
			uniqueId = null;
		}
		return uniqueId;
	}

	//Getters and Setters
	public String getUniqueId() throws Exception{
		// Looked up lazily, cookie first and then session, and kept once found. A null result is
		// looked up again on the next call.
		if (uniqueId == null && getUserId() != null){
			uniqueId = getUniqueIdFromCookie(getUserId());
			if ( uniqueId == null){
				uniqueId = getUniqueIdFromSession();
			}
		}
		return uniqueId;
	}

	private void setUniqueId(String uniqueId){
		this.uniqueId = uniqueId;
	}

	public String getPathToActiveDirectory() {
		return pathToActiveDirectory;
	}

	private void setPathToActiveDirectory(String pathToActiveDirectory) {
		if(!pathToActiveDirectory.endsWith("/")){
			pathToActiveDirectory += "/";
		}
		this.pathToActiveDirectory = pathToActiveDirectory;
	}

	private String getUserIdFromSession(){
		String userObj = null;
		try {
			if (ECommResources.getHttpServletRequest().getAttribute("##EC_HttpSessionFilterLoaded##") != null){
				userObj = (String) ECommResources.getHttpServletRequest().getSession().getAttribute(SESSION_USERID_KEY);
			}else{
				userObj = (String) ECommResources.getECommUtil().getSession().getSessionData(SESSION_USERID_KEY);
			}
			if(userObj != null){
				setHashUserId(userObj);
			}
		} catch (Exception e) {
			userObj = null;
		} catch (ECommError e) {
			userObj = null;
		}
		return userObj;
	}

	public String getUserId(){
		return userId;
	}

	public void setUserId(String userId){
		this.userId = userId;
		setHashUserId(this.userId);
	}

	private Cookie[] getCookies() {
		return cookies;
	}

	private void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}

 	private String getClientDir() {
		return clientDir;
	}

	private void setClientDir(String clientDir) {
		this.clientDir = clientDir;
	}

	private String getHashUserId(){
		if (hashUserId == null){
			setHashUserId(getUserId());
		}
		return hashUserId;
	}

	private void setHashUserId(String userId){
		try {
			RSAEncryption rsa = new RSAEncryption();
			ECommMessageDigest digest = new ECommMessageDigest();
			// The file name prefix is an RSA token of the user id's digest. If hashing fails the
			// plain user id is used instead, and a null user id leaves the hash null.
			hashUserId = rsa.createToken(digest.generateDigest(userId.getBytes()));
		} catch (Exception e) {
			FrameworkLogger.println(this.getClass().getName() + ":setHashUserId " + "   Error occurred hashing userId = " + userId);
			e.printStackTrace();
			hashUserId = userId;
		}
	}

}
