package com.milavik.ecomm;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.ECommTransactionStatistic;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.IRepeatSequence;
import com.milavik.ecomm.web.CgiBase;
import com.milavik.ecomm.web.CgiSession;
import com.milavik.ecomm.web.SessionMissingException;
import com.milavik.ecomm.web.SessionTimeoutException;
import com.milavik.ecomm.web.TemplateProcessing;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public abstract class FanWebCgi
        extends CgiBase
        implements TemplateProcessing, ECommObject
{
    public static final String Header = "%PID%";
    
    protected String client;
    protected String mode;
    protected String tidx;
    protected CgiSession sess;
    private boolean lockSession;
    private boolean readOnlySession;
    private String tmp;
    private String docDir;
    private String sessionDir;
    private boolean sessionTimeout;
    private boolean sessionMissing;
    private ECommKeywords keywords;
    
    //===============================================================
    // Stopwatch variables
    //===============================================================
    protected long startOfRun;
    protected long endOfRun;
    protected long startOfInit;
    protected long endOfInit;
    protected long startOfParse;
    protected long endOfParse;
    protected long startOfLoadSession;
    protected long endOfLoadSession;
    protected long startOfSaveSession;
    protected long endOfSaveSession;
    protected Vector transactionStats;
    protected boolean isLockDefaulted;
    
    /**
     * We need a constant to look for in the JSP pages to
     * reference the application specific Use bean or class
     */
    public static final String JSP_USEBEAN_TAG = "JSPUseBeanID";
    
    /**
     * This is the primary initialization. It joins an existing session,
     * taking the session lock setting from the "lockSessions" config parameter.
     *
     * @exception Exception if session not found
     */
    public void init()
            throws Exception, ECommError
    {
        // An absent value, or any value other than "true" in any case, gives false.
        // isLockDefaulted lets the client config override this later in init.
        String val = getECommData().getConfigParameter("lockSessions");
        boolean lock = (new Boolean(val)).booleanValue();
        
        this.isLockDefaulted = true;
        init(false, lock);
    }

    /**
     * Initializes the base class for processing. Extracts the session
     * info and initializes the structures for processing. The session lock
     * setting is taken from the "lockSessions" config parameter.
     *
     * @param newSession true if initializing a new session, false
     * if an incomplete session exists and should be joined
     */
    public void init(boolean newSession)
            throws Exception, ECommError
    {
        // Same default as init(): app config "lockSessions", open to a client-config override.
        String val = getECommData().getConfigParameter("lockSessions");
        boolean lock = (new Boolean(val)).booleanValue();
        
        this.isLockDefaulted = true;
        init(newSession, lock);
    }
    
    /**
     * Initializes the session information. A read only session is never locked.
     * @throws java.lang.Exception
     * @throws com.milavik.ecomm.ECommError
     */
    public void init(boolean newSession, boolean lockSession, boolean readOnlySession)
            throws Exception, ECommError
    {
        // Read only applies only when joining an existing session
        if (newSession == false)
        {
            // Read-only is recorded only when joining. For a new session the field keeps its
            // earlier value, false unless set before, and a read-only session is passed on with
            // lockSession false.
            this.readOnlySession = readOnlySession;
        }
        
        if (this.readOnlySession)
        {
            init(newSession, false);
        }
        else
        {
            init(newSession, lockSession);
        }
    }

    /**
     * Initializes the base class for processing by joining the session
     * identified by the given tidx.
     *
     */
    public void init(String tidx, boolean lockSession, boolean readOnlySession)
            throws Exception, ECommError
    {
        if (tidx == null)
        {
            throw new Exception("The tidx parameter must not be null.");
        }
        else
        {
            // The tidx is put into the request fields because init looks there first.
            putField("tidx", tidx);
            this.init(false, lockSession, readOnlySession);
        }
    }
    
    /**
     * Initializes the base class for processing. Extracts the session
     * info and initializes the structures for processing.
     *
     * @param newSession true if initializing a new session, false
     * if an incomplete session exists and should be joined
     * @param lockSession - indicates whether to lock session
     */
    public void init(boolean newSession, boolean lockSession)
            throws Exception, ECommError
    {
        // The client config is loaded first because useCookieTidx, the lock override and the
        // session timeout all read it. The finally block runs even on failure, so templates still
        // get a keywords object and can show a timeout or a missing session.
        try
        {            
            getStatLine().setStartOfAppInit();

            this.lockSession = lockSession;
            try
            {
                if (fcg == null)
                {
                    buildClientCfg();
                }

                // A new session gets a tidx whose session file does not exist yet. The cookie is
                // scoped to path "/" and marked secure when the base URL starts with https;
                // deleteCookieTidx must use the same name and path.
                if (newSession)
                {
                    tidx = generateTIDX(getSessionPath(), client);
                    putField("tidx", tidx);

                    if (useCookieTidx())
                    {
                        Cookie ck = new Cookie("tidx_" + loader.getServiceName() + "_" + data.getCZValue(), tidx);

                        ck.setPath("/");
                        ck.setSecure(data.buildURL("", "").startsWith("https"));
                        Utilities.addSetCookieHeader(ECommLoader.getHttpServletResponse(), ck, true);
                    }
                }
                else
                {
                    // For a joined session the tidx is looked for in order: the request field,
                    // then the cookie tidx_<service>_<cz>, then the HttpSession attribute
                    // "##EC_TIDX##" when AttachToHttpSession is set. A cookie holding the text
                    // "null" and an empty value both count as missing.
                    tidx = getField("tidx");
                    if ((tidx == null) && useCookieTidx())
                    {
                        tidx = data.getCookie("tidx_" + loader.getServiceName() + "_" + data.getCZValue());
                        if ((tidx != null) && tidx.trim().equals("null"))
                        {
                            tidx = null;
                        }
                    }
                    if ((tidx != null) && (tidx.length() == 0))
                    {
                        tidx = null;
                    }

                    if ((tidx == null) && ECommLoader.getAppConfigBooleanValue("AttachToHttpSession"))
                    {
                        HttpSession session = ECommLoader.getHttpServletRequest().getSession(false);
                        if (session != null)
                        {
                            String theTidx = (String)session.getAttribute("##EC_TIDX##");
                            if (theTidx != null)
                            {
                                tidx = theTidx;
                            }
                        }
                    }

                    // When no source gives a tidx, the SessionMissingException is caught below,
                    // which deletes the cookie and raises ECommError 1020.
                    if (null == tidx)
                    {
                        if (ECommLoader.isDebug())
                        {
                            FrameworkLogger.println("FanWebCgi - The tidx parameter is missing.");
                        }
                        
                        throw new SessionMissingException(3, "The tidx parameter is missing.");
                    }
                }

                // Set the tidx for logging //
                String tmpTIDX;
                try
                {
                    // A tidx must contain '$'. The part before it, e.g. "ABC" from "ABC$1", is
                    // both the log linking id and the session file name. Without '$' substring
                    // throws and the request fails with "Invalid tidx value."
                    tmpTIDX = tidx.substring(0, tidx.indexOf("$"));
                }
                catch (Exception ex)
                {
                    FrameworkLogger.println("FanWebCgi - Invalid tidx value: " + tidx);
                    throw new Exception("Invalid tidx value.");
                }
                getMessageManager().setLogLinkingId(tmpTIDX);

                // When the lock setting was defaulted, the client config may override it.
                if (isLockDefaulted)
                {
                    // The client config's "lockSessions" takes effect only when the lock came from
                    // the app config. Only the init overloads that read it set isLockDefaulted,
                    // and this class never sets it back to false.
                    String val = getClientCfg().getData("lockSessions");
                    if (val != null)
                    {
                        this.lockSession = Boolean.valueOf(val.trim()).booleanValue();
                    }
                }
                
                createBrowserLine(newSession, getClientCfg());
                
                getStatLine().setStartOfAppLoadSession();
                sess = getSessionInstance(getSessionPath(), client, tidx, getClientCfg().getSessionTimeout(), newSession);
                getStatLine().setEndOfAppLoadSession();

                // A pmode already stored in the session wins over the request field, so a pmode
                // fixed on an earlier request stays in force. Lookup failures are ignored.
                String pmode = null;
                try
                {
                    pmode = sess.getSessData("pmode");
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    if (pmode == null)
                    {
                        pmode = getField("pmode");
                    }
                }
                if (pmode != null)
                {
                    // Copy the pmode specific settings onto the generic keys
                    String tmp;
                    // Each "<pmode>_" key is copied onto its generic key on its own. A lookup that
                    // throws leaves that generic key as it was.
                    try
                    {
                        tmp = pmode + "_srcsysid";
                        tmp = getClientCfg().getCfgData(tmp);
                        getClientCfg().putCfgData("srcsysid", tmp);
                    }
                    catch (Exception ex)
                    {
                    }

                    try
                    {
                        tmp = pmode + "_fanserv";
                        tmp = getClientCfg().getCfgData(tmp);
                        getClientCfg().putCfgData("fanserv", tmp);
                    }
                    catch (Exception ex)
                    {
                    }

                    try
                    {
                        tmp = pmode + "_fundfamily";
                        tmp = getClientCfg().getCfgData(tmp);
                        getClientCfg().putCfgData("fundfamily", tmp);
                    }
                    catch (Exception ex)
                    {
                    }

                    // Storing pmode makes it the value later requests of this session read first.
                    sess.putSessData("pmode", pmode);
                }

                this.tmp = getField("pgopt");

                if (null != this.tmp)
                {
                    sess.putSessData("pgopt", this.tmp);
                }
            }
            catch (SessionTimeoutException ex)
            {
                // The cookie is removed so the next request doesn't present the same expired tidx
                // again.
                deleteCookieTidx();
                this.sessionTimeout = true;
                throw new ECommError(3, "1019");
            }
            catch (SessionMissingException ex)
            {
                deleteCookieTidx();
                this.sessionMissing = true;
                throw new ECommError(3, "1020");
            }
            catch (DSTException ex)
            {
                throw ex;
            }
        }
        finally
        {
            // Runs even when init failed, so sess may be null here. setCgiSession hands the
            // current session and tidx to a keywords object that may have been built earlier with
            // older values.
            getKeywordsObject();
            this.keywords.setCgiSession(sess, this.tidx);
            
            if (this.sessionTimeout == true)
            {
                this.keywords.setSessionTimeout();
            }
            
            if (this.sessionMissing == true)
            {
                this.keywords.setSessionMissing();
            }
            
            getStatLine().setEndOfAppInit();
        }
    }

    public void deleteCookieTidx()
    {
        // Max age 0 tells the browser to drop the cookie. Name, path and secure flag must match
        // those used when it was set, or the original stays.
        if (useCookieTidx())
        {
            String serviceName = loader.getServiceName();
            Cookie ck = new Cookie("tidx_" + serviceName + "_" + data.getCZValue(), null);

            ck.setPath("/");
            ck.setMaxAge(0);
            ck.setSecure(data.buildURL("", "").startsWith("https"));
            Utilities.addSetCookieHeader(ECommLoader.getHttpServletResponse(), ck, true);
        }
    }

    /**
     * This method will look in the ClientCfg for the key UseCookieTidx, if it is there
     * then its boolean value will be the returned value.  If not then
     * the key is looked for in the App Cfg.  The value in the Client Cfg takes
     * precedence over App Cfg.
     *
     * @return boolean
     */
    protected boolean useCookieTidx()
    {
        String value;

        try
        {
            // Client config wins over app config. Any Throwable from the client-config lookup
            // falls back to the app setting, and a client value is trimmed, with only "true" in
            // any case giving true.
            value = getClientCfg().getCfgData("UseCookieTidx");
        }
        catch (Throwable t)
        {
            value = null;
        }

        boolean useCookieTidx;

        if (value == null)
        {
            useCookieTidx = loader.getAppCfgBooleanValue("UseCookieTidx");
        }
        else
        {
            useCookieTidx = Boolean.valueOf(value.trim()).booleanValue();
        }

        return useCookieTidx;
    }

    /**
     * Checks application configuration settings
     * to determine whether to return the transaction directory
     * string in a url_rewritten form or absolute form.
     */
    private String getTxDir()
    {
        // The URL is "/<java>/<service>", or "//<service>" without a client config. It is passed
        // through encodeURL only when UseHttpSession is on and URLRewriteTXDIR is absent or true.
        boolean useHttpSession = loader.getAppCfgBooleanValue("UseHttpSession");
        boolean urlRewrite = true;

        if (useHttpSession)
        {

            String ue = data.getLoader().getAppCfgValue("URLRewriteTXDIR");

            if (ue != null)
            {
                urlRewrite = Boolean.valueOf(ue.trim()).booleanValue();
            }
        }

        ClientCfg cfg = getClientCfg();
        String url = "/" + ((cfg == null) ? "" : cfg.getJava()) + "/" + loader.getServiceName();

        if (useHttpSession && urlRewrite)
        {
            return ECommResources.getHttpServletResponse().encodeURL(url);
        }
        else
        {
            return url;
        }
    }

    private void loadClientCfg()
            throws DSTException
    {
        fcg = ECommResources.getClientCfg();
        if (fcg == null)
        {
            throw new DSTException(1, "FanWebCgi - Unable to find client config for cz " + getField("cz"));
        }
    }
    
    /**
     * Cleanup any resources attached to this object getting ready to be recycled
     */
    public void dispose()
    {
        super.dispose();
    }

    /**
     * Save any remaining unsaved data before exit
     */
    public void cleanUp()
    {
        if (sess != null)
        {
            // Save failures are logged rather than thrown, and the end-of-save time is recorded
            // either way.
            try
            {
                // Save the session data //
                getStatLine().setStartOfAppSaveSession();
                
                try
                {
                    sess.saveSessInfo();
                }
                catch (Exception ex)
                {
                    logInfoMsg(ex.getMessage());
                }
            }
            finally
            {
                getStatLine().setEndOfAppSaveSession();
            }
        }
    }
    
    /**
     * Allows the application to set an repeat sequence object into the
     * Keywords base object for looping & conditional processing
     */
    public void setRepeatSequence(IRepeatSequence repeater)
    {
        getKeywordsObject().setRepeatSequence(repeater);
    }

    /**
     * Returns the current IRepeatSequence object
     */
    public IRepeatSequence getRepeatSequence()
    {
        return getKeywordsObject().getRepeatSequence();
    }

    /**
     * Returns the ClientCfg object, loading it if needed.
     *
     * @return ClientCfg
     */
    protected ClientCfg getClientCfg()
    {
        // Loading errors are only logged, so this can return null.
        if (fcg == null)
        {
            try
            {
                buildClientCfg();
            }
            catch (DSTException e)
            {
                FrameworkLogger.println("FanWebCgi - Error loading client config file - stack trace:");
                e.printStackTrace();
            }
            catch (ECommError e)
            {
                FrameworkLogger.println("FanWebCgi - Error loading client config file - stack trace:");
                e.printStackTrace();
            }
        }
        return fcg;
    }

    //===============================================================
    // Loads the client config identified by the "cz" URL parameter.
    //===============================================================
    private void buildClientCfg() throws DSTException,ECommError
    {
        // The "cz" parameter arrives encrypted. It is decrypted and stored as the "client" field,
        // and that field is what the later lookups use.
        docDir = getECommData().getConfigParameter("ApplicationPrivateDirectory");
        
        // Get the client id from the request parameters
        client = getField("cz");
        
        // Throw an error in case "cz" was absent in Url.
        if (null == client)
        {
            getStatLine().setRequestUnsuccessful();
            
            ECommError clientMissingError = new ECommError(3, "1040");
            
            setECommError(clientMissingError);
            
            throw clientMissingError;
        }
        
        // The cz value is encrypted
        DirEncryption dirEncrypt = new DirEncryption();
        client = dirEncrypt.decrypt(client);
        putField("client", client);

        client = getField("client");
        loadClientCfg();
    }

    /**
     * Returns the keywords value for the given key
     */
    public String getValue(String key)
    {
        return getKeywordsObject().getBaseValue(key);
    }

    /**
     * Not supported here; always returns null
     */
    public String getRepeatValue(String repeat, String key)
    {
        return null;
    }

    /**
     * Evaluates the given condition through the keywords object
     */
    public boolean conditionIsTrue(String condition)
    {
        return getKeywordsObject().baseConditionIsTrue(condition);
    }
    
    /**
     * Returns the application private directory combined with the data directory
     */
    public String getBasePath()
    {
        // Falls back to "\\www test" when "ApplicationPrivateDirectory" is not configured. The
        // data directory is appended with no separator between them, and any exception yields "".
        if (docDir == null)
        {
            // Get base document path from config file
            docDir = getECommData().getConfigParameter("ApplicationPrivateDirectory");


            // Check for null document path, if present use default
            if (docDir == null)
            {
                docDir = "\\www test";
            }
        }

        try
        {
            return (docDir + getDataDirectory());
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public String getClient()
    {
        try
        {
            return client;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Returns the base path followed by the client
     */
    public String getClientPath()
    {
        try
        {
            return getBasePath() + "/" + getClient();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Writes the given content to the output stream buffer with the
     * mime type configured for the screen.
     *
     * @param scrn  String key of the returned screen
     * @param content  byte[] content to be returned
     */
    public void response(String scrn, byte[] content)
            throws Exception
    {
        // Set the current mode from the requested page //
        mode = scrn.toLowerCase();

        // Set the mime type from the page configuration //
        String mimeType = getClientCfg().getMimeType(mode);
        getECommData().setContentType(mimeType);

        // Write the contents of the page to the output
        // stream buffer//
        getECommData().getStreamBuf().write(content);
    }

    /**
     * Writes the contents of the given file to the output stream buffer with
     * the mime type configured for the screen.
     *
     * @param scrn  String key of the returned screen
     * @param fileName  String file name of the return screen
     */
    public void response(String scrn, String fileName)
            throws Exception
    {
        // Set the current mode from the requested page //
        mode = scrn.toLowerCase();

        // Set the mime type from the page configuration //
        String mimeType = getClientCfg().getMimeType(mode);
        getECommData().setContentType(mimeType);

        // A missing file throws here, before the try, and propagates. Read errors inside are only
        // reported through inform, so part of the file may already be in the output buffer.
        FileInputStream fis = new FileInputStream(fileName);

        try
        {
            int bytesRead = 0;
            byte[] buff = new byte[4 * 1024];

            ByteArrayOutputStream outputStream = getECommData().getStreamBuf();
            while ((bytesRead = fis.read(buff)) != -1)
            {
                // Write the block to the buffer.
                outputStream.write(buff, 0, bytesRead);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace(System.out);
            getECommData().inform("Error reading or writing file: " + fileName + e.getMessage());
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace(System.out);
                getECommData().inform("Error closing file: " + fileName + e.getMessage());
            }
        }
    }

    /**
     * Write the given content to the output stream.
     *
     * @param content  contents to be returned
     */
    public void response(byte[] content)
            throws Exception
    {
        getECommData().getStreamBuf().write(content);
    }

    /**
     * The standard interface to your parse method
     * used by the helper objects to do parsing within themselves
     *
     * @param fc  A TemplateProcessing object
     * @param scrn  The String name of the screen about to be parsed
     */
    public void parse(TemplateProcessing fc, String scrn)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        // Writes to the inherited out writer; the overload below takes the writer as a parameter.
        getKeywordsObject().parse(scrn, out, true);
    }

    /**
     * The standard interface to your parse method
     * used by the helper objects to do parsing within themselves
     *
     * @param fc  A TemplateProcessing object
     * @param scrn  The String name of the screen about to be parsed
     * @param out  The PrintWriter to be written to
     */
    public void parse(TemplateProcessing fc, String scrn, PrintWriter out)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        getKeywordsObject().parse(scrn, out, true);
    }

    public void xslParse(TemplateProcessing fc, String scrn, PrintWriter out, InputStream xmlIn)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        getKeywordsObject().xslParse(scrn, out, xmlIn, true);
    }
    
    public void xslParse(TemplateProcessing fc, String scrn, InputStream xmlIn)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        // Without a writer argument, the inherited out field is used.
        getKeywordsObject().xslParse(scrn, out, xmlIn, true);
    }
    
    public void xslParse2(TemplateProcessing fc, String scrn, PrintWriter out, InputStream xmlIn)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        getKeywordsObject().xslParse2(scrn, out, xmlIn, true);
    }
    
    public void xslParse2(TemplateProcessing fc, String scrn, InputStream xmlIn)
            throws Exception
    {
        getKeywordsObject().addTPObject(fc);
        getKeywordsObject().xslParse2(scrn, out, xmlIn, true);
    }
    
    /**
     * Returns the data directory path to this clients assets
     * @return java.lang.String A String object
     */
    protected String getClientDir()
    {
        // The client name is appended straight after the data directory, with no separator added
        // between them.
        return getDataDirectory() + client + "/";
    }

    /**
     * Set an ECommError object into the object for use if needed
     *
     * @param fwe  An ECommError object
     */
    public void setECommError(ECommError fwe)
    {
        getKeywordsObject().setECommError(fwe);
    }

    /**
     * Returns the current ECommError object
     *
     * @return ECommError
     */
    public ECommError getECommError()
    {
        return getKeywordsObject().getECommError();
    }

    /**
     * This is an abstract method that must be implemented by sub-classes
     * so that application tags can be resolved for the particular application
     * @return java.lang.String A String object
     */
    public abstract String getDataDirectory();

    /**
     * Returns the dollar precision used by the application.
     * @return int An int value
     */
    public abstract int getDollarPrecision();

    /**
     * Returns the share precision used by the application.
     * @return int An int value
     */
    public abstract int getSharePrecision();

    /**
     * Returns a new tidx value.
     * @return java.lang.String A String object
     */
    public static String generateTIDX()
    {
        return Utilities.generateTIDX();
    }

    
    private static String generateTIDX(String basePath, String clientName)
    {
        String tidx;
        File sessFile;
        // Generate a check to ensure the new tidx is unique //
        do
        {
            // Draws tidx values until one has no file at <basePath><client>/sessions/<part before
            // '$'>.ses, the same prefix init uses for logging. basePath is joined directly, so it
            // must end with a separator; getSessionPath adds '/' only to a configured directory.
            tidx = generateTIDX();
            sessFile = new File(basePath + clientName + "/sessions/" + tidx.substring(0,tidx.indexOf("$")) + ".ses");

            // Continue if the the session file already exists
        }
        while (sessFile.exists());

        return tidx;
    }

    public boolean recordIsAvailable(String recordIdentifier)
    {
        // No record is ever available here, and the repeat queries below return 0 or false.
        return (false);
    }

    public int getTotalRepeatCount(String recordIdentifier)
    {
        return 0;
    }

    public int getCurrentRepeatNumber(String recordIdentifier)
    {
        return 0;
    }

    public boolean checkRepeatInterval(String recordIdentifier, int interval)
    {
        return false;
    }

    public String getSessionPath()
    {
        // Cached after the first call. A configured directory gets a trailing '/', otherwise
        // getBasePath() is used as is.
        if (sessionDir == null)
        {
            sessionDir = getECommData().getConfigParameter("ApplicationSessionDirectory");

            if (sessionDir == null)
            {
                sessionDir = getBasePath();
            }
            else
            {
                sessionDir = sessionDir + '/';
            }
        }
        return sessionDir;
    }

    /**
     * This is an abstract method that must be implemented by sub-classes
     * so that a method to create and join a session can be accessed.
     * @return CgiSession A CgiSession object
     */
    public abstract CgiSession getSessionInstance(String path, String client, String tidx, long timeout, boolean newSess) throws Exception;

    protected ECommStatisticLine getStatLine()
    {
        return getECommData().getStatLine();
    }
    
    private ECommLogMessageManager getMessageManager()
    {
        return getECommData().getMessageManager();
    }
    
    public void setStartOfRun()
    {
        if (getECommData() != null)
        {
            getStatLine().setStartOfAppRun();
        }
    }
    
    public void setEndOfRun()
    {
        getStatLine().setEndOfAppRun();
    }
    
    public void setStartOfInit()
    {
        getStatLine().setStartOfAppInit();
    }
    
    public void setEndOfInit()
    {
        getStatLine().setEndOfAppInit();
    }
    
    public void setStartOfParse()
    {
        getStatLine().setStartOfAppParse();
    }
    
    public void setEndOfParse()
    {
        getStatLine().setEndOfAppParse();
    }
    
    public void setStartOfLoadSession()
    {
        getStatLine().setStartOfAppLoadSession();
    }
    
    public void setEndOfLoadSession()
    {
        getStatLine().setEndOfAppLoadSession();
    }
    
    public void setStartOfSaveSession()
    {
        getStatLine().setStartOfAppSaveSession();
    }
    
    public void setEndOfSaveSession()
    {
        getStatLine().setEndOfAppSaveSession();
    }
    
    public void createBrowserLine(boolean newSession, ClientCfg clientCfg)
    {
        getECommData().getMessageManager().createBrowserLine(newSession, clientCfg);
    }

    /**
     * Stopwatch method to add a transaction time statistic
     */
    public void setTransactionTime(String name, long time)
    {
        getStatLine().addTransactionStatistic(name, time);
    }
    
    /**
     * Stopwatch method to return a new ECommTransactionStatistic
     */
    public ECommTransactionStatistic getNewTransactionStatistic(String name)
    {
        return getStatLine().getNewTransactionStatistic(name);
    }
    
    /**
     * Exposes the private variable lockSession.
     */
    protected boolean getLockSession()
    {
        return this.lockSession;
    }
    
    protected boolean getReadOnlySession()
    {
        return this.readOnlySession;
    }
    
    /**
     * Get the ID of the use bean or class to be loaded; never null.
     */
    public String getJSPUseBeanID()
    {
        // Client config first, then app config, then "FanWebCgi", so the result is never null.
        String useBeanId = getClientCfg().getData(FanWebCgi.JSP_USEBEAN_TAG);
        
        if (useBeanId == null)
        {
            useBeanId = getECommData().getConfigParameter(FanWebCgi.JSP_USEBEAN_TAG);
        }

        if (useBeanId == null)
        {            
            return "FanWebCgi";
        }
        else
        {                
            return useBeanId;
        }
       
    }
    
    /**
    * Provides an encryption key; none by default.
    * @return java.security.PublicKey A PublicKey
    * @exception Exception Any exception occuring
    */
    public PublicKey getEncryptionKey() throws Exception
    {
        return null;
    }

    /**
     * Provides a signature key; none by default.
     * @return java.security.PrivateKey A PrivateKey
     * @exception Exception Any exception occuring
     */
    public PrivateKey getSignatureKey() throws Exception
    {
        return null;
    }
    
    /**
     * Sets the cache-control header to "no-cache".
     */
    public final void setCacheControlNoCache()
    {
        getKeywordsObject().setCacheControlNoCache();
    }

    /**
     * Sets the cache-control header to "must-revalidate".
     */
    public final void setCacheControlMustRevalidate()
    {
        getKeywordsObject().setCacheControlMustRevalidate();       
    }
    
    /**
     * "must-revalidate, max-age="delta_seconds
     * 
     * @param delta_seconds   
     */
    public final void setCacheControlMaxAge(int delta_seconds)
    {
        getKeywordsObject().setCacheControlMaxAge(delta_seconds);
    }

    /**
     * Stream the contents of the named FO file rendering the results as a
     * PDF file to the provided OutputStream.
     * @param pdfFoFile  The fo to render.
     */
    public void renderPDF(File pdfFoFile, OutputStream outStream) throws Exception
    {        
        getKeywordsObject().renderPDF(pdfFoFile, outStream);
    }
    
    /**
     * Stream the contents of the given FO reader rendering the results as a
     * PDF file to the provided OutputStream.
     * @param pdfFoReader  The fo to render.
     */
    public void renderPDF(BufferedReader pdfFoReader, InputStream foParamIn, OutputStream outStream, int bufferSize) throws Exception
    {        
        getKeywordsObject().renderPDF(pdfFoReader, foParamIn, outStream, bufferSize);
    }
    
    public void renderParsedPDF(TemplateProcessing tpo, String pdfFoFile, OutputStream pdfStream, InputStream pdfPropIn, int bufferSize)
        throws Exception
    {        
        getKeywordsObject().addTPObject(tpo);
        getKeywordsObject().renderParsedPDF(pdfFoFile, pdfStream, pdfPropIn, bufferSize); 
    }
    
    public void renderParsedPDF(TemplateProcessing tpo, String pdfFoFile, InputStream pdfPropIn, int bufferSize)
        throws Exception
    {
        getKeywordsObject().addTPObject(tpo);
        getKeywordsObject().renderParsedPDF(pdfFoFile, pdfPropIn, bufferSize);
    }
    
    /**
     * Stream the file provided on the OutputStream as a PDF file to the
     * browser in response to an HTTP request.
     * @param pdfFoFile  The fo file to return
     * @exception Exception Any exception occuring
     */
    public void responsePDF(File pdfFoFile) throws Exception
    {
        getKeywordsObject().responsePDF(pdfFoFile);
    }
    
    /**
     * Stream the fo provided on the OutputStream as a PDF file to the
     * browser in response to an HTTP request.
     * @param pdfFoReader  The fo to return
     * @exception Exception Any exception occuring
     */
    public void responsePDF(BufferedReader pdfFoReader, InputStream foParamIn, int bufferSize) throws Exception
    {
        getKeywordsObject().responsePDF(pdfFoReader, foParamIn, bufferSize);
    }
    
    /**
     * return true or false, check if string contains script characters
     */
    public boolean containScriptChars(String str)
    {
        return ECommKeywords.containsScriptChars(str);
    }
    
    /**
     * filter the string and return the string without script characters
     */
    public String filterScriptChars(String str)
    {
        return ECommKeywords.filterScriptChars(str);
    }

    /**
     * Lazily creates the keywords object.
     */
    private ECommKeywords getKeywordsObject()
    {
        // Built once, and the constructor arguments are taken at that first call. A sess or tidx
        // set later reaches it only through setCgiSession in init. When the request carries
        // "##ECOMMLOADERBEAN##", the object is also published as the request attribute
        // "##ELB_KEYWORDS##".
        if (keywords == null)
        {
            keywords = new ECommKeywords(
                            this.sess,
                            this.out,
                            this.data,
                            this.getClientCfg(),
                            this.tidx,
                            this.getTxDir(),
                            this.client,
                            this.getBasePath(),
                            this.getDataDirectory(),
                            this.getSessionPath(),null);
           
            Object isELB = ECommResources.getHttpServletRequest().getAttribute("##ECOMMLOADERBEAN##");

            if ( isELB != null)
            {
                ECommResources.getHttpServletRequest().setAttribute("##ELB_KEYWORDS##",keywords);
            }

        }

        return keywords;
    }
}
