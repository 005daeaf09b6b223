package com.milavik.ecomm;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.error.DSTECommLoaderException;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ClientCfgFactory;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.IECommLogging;
import com.milavik.ecomm.util.PoolCtrlr;
import com.milavik.ecomm.util.PooledByteArrayOutputStream;
import com.milavik.ecomm.util.XMLConfigFile;
import com.milavik.ecomm.web.CgiSession;
import com.milavik.ecomm.web.ECommData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This object is the main object in the e.Commerce server.  It is a servlet,
 * which is invoked by the web server when the client browser issues an url
 * from the web.
 * <p>
 * The servlet extends the javax.servlet.http.HttpServlet library.</p>
 */
public class ECommLoader extends HttpServlet
{
    public static final String Header="%PID%";

    //Platform Filesystem Line Seperator
    private static final String NL = System.getProperty("line.separator", "\n");

    // Provides a pool of reusable PooledByteArrayOutputStream objects.
    protected PoolCtrlr printWriterPool = null;

    protected AppCfg appConfig;

    // This hashtable holds the loaded transaction class objects.
    protected Hashtable classCache;

    // This flag will cause the ec3 and ecomm2 framework code to output the
    // page data to the browser when the page is being built instead of at
    // the end of the request. This eliminates having a large buffer in memory.
    protected boolean appConfigWriteHotToBrowser = false;

    /**
     * This initializes the servlet parameters on startup.
     *
     * @param servletCfg Servlet configuration data.
     * @throws  ServletException Servlet based Exception.
     */
    @Override
    public void init( ServletConfig servletCfg ) throws ServletException
    {
        FrameworkLogger.debugPrintln("ECommLoader - Initializing...");
        printServletConfig(servletCfg);

        // Create the hashtable that caches the loaded transaction class objects.
        classCache = new Hashtable();

        // Try to get the name of the application configuration file from the
        // initialization parameter in the web.xml file.
        String cfgFileName = servletCfg.getInitParameter( "applicationConfig" );
        // Without the init parameter, the configuration must come from the "applicationConfig"
        // context attribute. If neither exists, init fails.
        if (cfgFileName == null)
        {
            printServletConfigWarning(servletCfg.getServletName());

            // Try to get the application configuration from the servlet context
            // instead of loading it from the file system.
            ServletContext ctx = servletCfg.getServletContext();
            appConfig = (AppCfg)ctx.getAttribute("applicationConfig");
        }
        else
        {
            // Load the application configuration from the file system.
            appConfig = AppCfgFactory.loadAppCfg(cfgFileName);
        }

        // This must run before getAppCfgBooleanValue and getE2PooledPrintWriterSize, which both
        // use appConfig without a null check.
        validateApplicationConfig(appConfig);

        // Does the application want the ec3 and ecomm2 framework code to output
        // the page data to the browser when the page is being built instead of
        // at the end of the request?
        appConfigWriteHotToBrowser = getAppCfgBooleanValue("WriteHotToBrowser");

        // Create the pool that holds the reusable pooled e.Comm 2 PrintWriter
        // objects.
        try
        {
            printWriterPool = new PoolCtrlr();
            // The per-buffer size is 0 or 131072 bytes, from getE2PooledPrintWriterSize. It is
            // fixed for the life of this servlet instance.
            printWriterPool.createPool(PooledByteArrayOutputStream.class, 10, 10, 2000, getE2PooledPrintWriterSize());
        }
        catch (InstantiationException ex)
        {
            // Pool creation failures are only printed. Init still completes without a working
            // pool.
            FrameworkLogger.println("ECommLoader - Error instantiating PooledByteArrayOutputStream");
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
        }
        catch (IllegalAccessException ex)
        {
            FrameworkLogger.println("ECommLoader - IllegalAccesException while PooledByteArrayOutputStream.");
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
        }

        // super.init is called last. If validation throws, the servlet never stores its config.
        super.init( servletCfg );
        FrameworkLogger.debugPrintln("ECommLoader - Initialization complete...");
    }

    /**
     * Prints a warning about servlet configuration initialization parameters.
     *
     * @param servletName The name of the servlet.
     */
    private void printServletConfigWarning( String servletName )
    {
        FrameworkLogger.println("Servlet \"" + servletName + "\" initialization parameter \"applicationConfig\" " +
                                "is missing in the web.xml file.");

        FrameworkLogger.println("This could cause problems if all of the following are true.");
        FrameworkLogger.println("  - There is more than one filter that derives from FrameworkFilter.");
        FrameworkLogger.println("  - These filters load different application configuration files.");
        FrameworkLogger.println("  - The \"WriteHotToBrowser\" or \"DoNotUseEComm2PrintBuffers\" " +
                                "option is different between two of the application configuration files.");
    }

    /**
     * Prints all of the servlet configuration information.
     *
     * @param servletCfg - Servlet configuration data.
     */
    private void printServletConfig( ServletConfig servletCfg )
    {
        FrameworkLogger.println("<servlet>");

        // Write the servlet name.
        FrameworkLogger.println( "   <servlet-name>" + servletCfg.getServletName() + "</servlet-name>" );

        // Write the servlet class name.
        FrameworkLogger.println( "   <servlet-class>" + this.getClass().getName() + "</servlet-class>" );

        // Write all of the init parameters.
        Enumeration parms = servletCfg.getInitParameterNames();
        while (parms.hasMoreElements())
        {
            FrameworkLogger.println( "   <init-param>" );
            // Values are printed as given in the servlet configuration.
            String name = (String)parms.nextElement();
            Object value = servletCfg.getInitParameter(name) ;
            FrameworkLogger.println( "      <param-name>" + name + "</param-name>" );
            FrameworkLogger.println( "      <param-value>" + value + "</param-value>" );
            FrameworkLogger.println( "   </init-param>" );
        }

        FrameworkLogger.println("</servlet>");
    }

    /**
     * This method validates the application configuration.
     *
     * @param appConfig Application configuration data.
     *
     * @throws ServletException Servlet based Exception.
     */
    private void validateApplicationConfig( AppCfg appConfig ) throws ServletException
    {
        if (appConfig == null)
        {
            String message = "ECommLoader - The application configuration is not available." + NL +
                    "The application configuration file is loaded by the init method of " +
                    FrameworkFilter.class.getName() + " or a subclass (e.g. " +
                    ECommFilter.class.getName() + ")." + NL +
                    "The following steps may help diagnose the problem:" + NL +
                    "    1. Check that the web.xml has a filter that uses one of the filter classes mentioned above." + NL +
                    "    2. Check that this filter is mapped to the correct servlet." + NL +
                    "    3. Check that " + this.getClass().getName() + " and the filter class are from the same release." + NL +
                    "       The way that the filter passes AppCfg to ECommLoader changed in V5.5.1." + NL +
                    "       A pre-V5.5.1 copy of the filter will not work with a V5.5.1 or later copy of ECommLoader." + NL +
                    "       The reverse will not work either.";

            throw new ServletException(message);
        }
    }
    
    /**
     * Get the HttpServletRequest from the TLV.
     *
     * @return the HttpServletRequest
     */
    public static HttpServletRequest getHttpServletRequest()
    {
        return ECommResources.getHttpServletRequest();
    }

    /**
     * Get the HttpServletResponse from the TLV.
     *
     * @return the HttpServletResponse
     */
    public static HttpServletResponse getHttpServletResponse()
    {
        return ECommResources.getHttpServletResponse();
    }

    /**
     * Gets the ServletContext from the TLV.
     *
     * @return The servlet context.
     */
    public static ServletContext getServletCOntext()
    {
        return ECommResources.getServletContext();
    }

    /**
     * Gets the ServletContext from the TLV.
     *
     * @return The servlet context.
     */
    public static ServletContext getAppServletContext()
    {
        return ECommResources.getServletContext();
    }


    /**
     * This gets a string describing the server object transactions are running in.
     *
     * @return A string identifying the type of object processing transactions. (i.e., "ECommLoader Servlet Driver").
     */
    public String getServiceInfo( )
    {
        return "ECommLoader Servlet Driver";
    }

    /**
     * This gets the service name of the service running object.
     *
     * @return The name of the service the web server is to run.
     */
    public String getServiceName( )
    {
        return appConfig.getServiceName();
    }

    /**
     * Fetches the corresponding application configuration
     * value for the given tag.
     *
     * @param tag The name of the tag that is being retrieved.
     * @return The value of the tag that was found in the application configuration file (a null value if not found).
     */
    public String getAppCfgValue( String tag )
    {
        return appConfig.getValue(tag);
    }

    /**
     * Fetches the corresponding application configuration
     * value for the given tag.
     *
     * @param tag The name of the tag that is being retrieved.
     * @return The value of the tag that was found in the application configuration file (a null value if not found).
     */
    public static String getAppConfigValue( String tag )
    {
        // The static variants read the AppCfg held by ECommResources, not this servlet's appConfig
        // field.
        return ECommResources.getAppCfg().getValue(tag);
    }

    /**
     * Fetches the corresponding application configuration
     * value for the given tag.
     *
     * @param tag The name of the tag that is being retrieved.
     * @return The boolean value of the tag that was found in the application configuration file (false if not found or no=false).
     */
    public static boolean getAppConfigBooleanValue( String tag )
    {
        return ECommResources.getAppCfg().getBooleanValue(tag);
    }

    /**
     * Fetches the corresponding application configuration
     * value for the given tag.
     *
     * @param tag The name of the tag that is being retrieved.
     * @return The boolean value of the tag that was found in the application configuration file (false if not found or no=false).
     */
    public boolean getAppCfgBooleanValue( String tag )
    {
        return appConfig.getBooleanValue(tag);
    }

    /**
     * Get an instance of the XMLConfigFile from this servlet's
     * application configuration.
     *
     * @return The XMLConfigFile object.
     */
    public XMLConfigFile getAppCfgXMLConfigFile()
    {
        return appConfig.getAppCfgXMLConfigFile();
    }

    /**
     * Get an instance of the XMLConfigFile. This method is available
     * anywhere in the framework code. 
     *
     * @return The XMLConfigFile object.
     */
    public static XMLConfigFile getAppConfigXMLConfigFile()
    {
        return ECommResources.getAppCfg().getAppCfgXMLConfigFile();
    }

    /**
     * This checks to see if a script tag is allowed or not.
     *
     * @param keyword The tag name that is being checked.
     * @return True if allowed, false if not.
     */
    public static boolean isScriptAllowed( String keyword )
    {
        ArrayList al = (ArrayList)ECommResources.getAppCfg().getObject("scriptKeys");
        // The match is exact and case sensitive, using ArrayList.contains.
        return al.contains( keyword );
    }


    /**
     * This checks to see if a script tag allows a pattern. Both wild card
     * matching on the beginning and end are possible. No wildcards in the middle.
     *
     * @param keyword String being checked for validity.
     * @return True if allowed, false if not.
     */
    public static boolean isScriptPatternAllowed( String keyword )
    {
        // A null keyword never matches.
        if ( keyword == null ) return false;

        String WILDCARD="*";

        ArrayList scriptPatternKeys = (ArrayList)ECommResources.getAppCfg().getObject("scriptPatternKeys");

        // For each accepted pattern that we might have check to see if the current
        // keyword matches that value.
        for ( int i=0; i<scriptPatternKeys.size(); i++ )
        {
            String pattern = (String)(scriptPatternKeys.get(i));
            // "*Id" matches any keyword ending in "Id", and "cust*" matches any keyword starting
            // with "cust". A lone "*" matches every keyword, because the remaining text is empty.
            // A pattern with no "*" never matches. A pattern starting and ending with "*" is
            // tested as a suffix and as a prefix with one "*" still inside, never as a contains
            // test.
            if ( pattern.startsWith( WILDCARD ) && keyword.endsWith( pattern.substring(1) ) ) return true;
            if ( pattern.endsWith( WILDCARD ) && keyword.startsWith( pattern.substring(0,pattern.length()-1) ) ) return true;
        }
        return false;
    }


    /**
     * This method determines whether GET method calls are allowed,
     * based on transaction and client configuration parameters.
     *
     * @param tx The transaction name.
     *
     * @return true if GET is blocked, false if GET is allowed
     */
    private boolean isBlockGet( String tx )
    {
        // A client configuration overrides the application settings only when it defines BlockGet,
        // and then its allowed transactions are used. BlockGet "true" blocks, "debug" only logs a
        // warning, and any other value allows. A null tx is never blocked.
        boolean result=false;
        if (tx!=null)
        {
           String blockGet=null;
           Set set=null;
           ClientCfg ccfg=ECommResources.getClientCfg();

           if (ccfg!=null)
           {
              blockGet=ccfg.getData("BlockGet");
              if (blockGet!=null)
                 set=ccfg.getAllowedTransactions();
           }
           if (blockGet==null)
           {
              blockGet=appConfig.getValue("BlockGet");
              set=(Set)appConfig.getObject("AllowGetForTransactions");
           }

           if (blockGet!=null)
           {
              // Transactions in the allowed set are always allowed, whatever BlockGet says.
              if (!set.contains(tx))
              {
                 if (blockGet.equalsIgnoreCase("true"))
                     result=true;
                 else if (blockGet.equalsIgnoreCase("debug"))
                     FrameworkLogger.println("WARNING:  Method GET is not allowed for transaction " + tx + ".");
              }
           }
        }
        return result;
    }
 
    /**
     * This method accepts input and output stream data from the CGI interface
     * and calls for the evaluation of these streams and begins the core servlet
     * data transaction process.
     * <p>
     * Standalone servlet engine interface operates much like the CGI interface used
     * for Command line CGI interface.  Data can be accepted both from post and from
     * an arg format that is passed from the web server.
     *
     *
     * @param req The HttpServletRequest for this request.
     * @param res The HttpServletResponse for this request.
     *
     * @throws ServletException Catches any servlet engine exceptions during the loading, processing. (i.e. Exception when looking up the class based on the object).
     * @throws IOException When communication to the socket is lost (typically due to the user pressing the Stop page load button on the browser).
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        // This servlet is being run, put this in the TLV so we know when it is
        // and when its not being run at any given time.
        ECommResources.addIsECommLoaderToTLV(Boolean.TRUE);

        ECommLogMessageManager messageManager = ECommResources.getLogMessageManager();
        // doService takes its statistic line from the message manager before its try block, so a
        // missing manager has to be rejected here.
        validateMessageManager(messageManager);

        // Set before any getWriter call, because the writer's character encoding is fixed once it
        // has been obtained.
        res.setContentType("text/html");

        doService( req, res, messageManager );
    }

    private void validateMessageManager( ECommLogMessageManager messageManager ) throws ServletException
    {
        if (messageManager == null)
        {
            String message = "ECommLoader - The message manager is not available." + NL +
                    "The message manager is created by the preServletActions method of " +
                    FrameworkFilter.class.getName() + " or a subclass (e.g. " +
                    ECommFilter.class.getName() + ")." + NL +
                    "The following steps may help diagnose the problem:" + NL +
                    "    1. Check that the web.xml has a filter that uses one of the filter classes mentioned above." + NL +
                    "    2. Check that this filter is mapped to the correct servlet.";

            throw new ServletException(message);
        }
    }

    /**
     * This method accepts input and output stream data from the CGI interface
     * and calls for the evaluation of these streams and begins the core servlet
     * data transaction process.
     * <p>
     * Standalone servlet engine interface operates much like the CGI interface used
     * for Command line CGI interface.  Data can be accepted both from post and from
     * an arg format that is passed from the web server.
     *
     *
     * @param req The HttpServletRequest for this request.
     * @param res The HttpServletResponse for this request.
     * @param messageManager The messageManager that holds all the log messages.
     *
     * @throws ServletException Catches any servlet engine exceptions during the loading, processing. (i.e. Exception when looking up the class based on the object).
     * @throws IOException When communication to the socket is lost (typically due to the user pressing the Stop page load button on the browser).
     */
    private void doService( HttpServletRequest req, HttpServletResponse res, ECommLogMessageManager messageManager ) throws ServletException, IOException
    {
        ECommData data = null;
        Hashtable formData = null;

        ECommStatisticLine statLine = null;

        // ecommObject used for cleanUp() function executed after the transaction.
        TransactionObject ecommObject = null;

        // We need to make this variable to hold our returned object so we
        // can return it to the pool when we are done with it.
        PooledByteArrayOutputStream pooledBuff = null;

        // Use this print writer if we are streaming directly to the browser or
        // the print writer in the object pulled from the pooled byte array output
        // stream.
        PrintWriter outBuf = null;

        // This is the byte array output stream that gets pulled out of pooled
        // byte array output stream (contains everything written to the outBuf
        // print writer). It is null if we are directly streaming to the browser.
        ByteArrayOutputStream streamBuf = null;

        // statLine is used in the finally block, so it is obtained before the try.
        statLine = messageManager.getStatLine();

        if ( isDebug() )
        {
            FrameworkLogger.debugPrintln("ECommLoader - Starting service - " + appConfig.getServiceName() );
            FrameworkLogger.debugPrintln("ECommLoader - Web hit memory available: " + Runtime.getRuntime().totalMemory() + " bytes" );
            messageManager.setDebugOn();
        }

        // Find out how long the unknown startup portion took....
        try
        {
            // Put the startup time (i.e. the time the servlet thinks it is
            // spending in doService but before this func is implicitly
            // called) into the data object.
            statLine.setEndOfECommInit();

            formData = buildFormTable( req );
            if (formData == null)
            {
                // The writer is taken before throwing so the error page has somewhere to go. With
                // formData null, getWriteHotToBrowser returns true, so the catch skips respond and
                // the page goes out through this writer.
                outBuf = res.getWriter();
                throw new Exception ( "FormData hash table or http request data was null." );
            }

            // If cz is not specified then take from  config file
            if ( formData.get("cz") == null && getAppConfigValue( "DefaultCZ" ) != null )
            {
                // DefaultCZ only fills in when the request gave no cz.
                formData.put("cz", getAppConfigValue( "DefaultCZ" ) );
            }

            if ( isDebug() )
            {
              FrameworkLogger.println("ECommLoader - FormData has been parsed.  tx=" +
                formData.get("tx") + " scr= " + formData.get("scr"));
            }

            // This is decided per request. A __ecommwhtb form parameter overrides the
            // WriteHotToBrowser setting.
            if ( getWriteHotToBrowser( formData ) )
            {
                // We are going to stream the output directly to the browser.
                // This happens automatically because we don't have a pooled
                // object handling the buffering of the data.
                outBuf = res.getWriter();
            }
            else
            {
                // Pull an object out of the pooled byte array output stream.
                pooledBuff = getPooledOutputStream();

                // pooledBuff is kept in a local variable so the finally block can return it to the
                // pool whatever happens.
                outBuf = pooledBuff.getPrintWriter();
                streamBuf = pooledBuff.getByteArrayOutputStream();
            }

            // This checks that tidx values from encrypted values
            // __etidx are supplied correctly.
            checkEtidx(formData);

            ClientCfg ccfg=ECommResources.getClientCfg();

            // A client configuration is loaded from cz only if the TLV has none yet. A cz with no
            // configuration is ignored, and isBlockGet then falls back to the application
            // settings.
            if (ccfg==null)
            {
               String cz=(String)formData.get("cz");
               if (cz!=null)
               {
                  try
                  {
                     ClientCfg cfg=ClientCfgFactory.loadClientCfg(cz);
                     ECommResources.addClientCfgToTLV(cfg);
                  }
                  catch (DSTException dstex)
                  {
                     // No client config found
                  }
               }
            }

            // Find out how long it took to build the CZ into the data object.
            try
            {
                statLine.setStartOfECommData();
                
                // cz is replaced by its validated value before ECommData reads the form.
                // Validation errors with the CZ messages are logged without a stack trace.
                formData.put("cz",DirEncryption.validateCZ((String)formData.get("cz")));
                data = ECommResources.getECommData();
                data.setFormData(formData);
                data.setLoader(this);
                data.setOut(outBuf);
                data.setStreamBuf(streamBuf);
                data.setWriteHotToBrowser( getWriteHotToBrowser( formData ) );

                String tx;
                try
                {
                   tx=data.getTXValue();
                }
                catch (Exception ex1)
                {
                   // If getTXValue throws, tx holds the exception's message. The GET check and the
                   // message manager then see that text instead of a transaction name.
                   tx=ex1.getMessage();
                }

                // Only GET is ever blocked. The check runs after the client configuration has been
                // loaded into the TLV, so isBlockGet can see it.
                if (req.getMethod().equalsIgnoreCase("GET") && isBlockGet(tx))
                     throw new Exception("Method GET is not allowed for transaction " + tx + ".");

                messageManager.setECommDataVariables( data.getCZValue(),
                                                      tx);
            }
            finally
            {
                // Recorded even when setup throws, so the start and end marks stay paired.
                statLine.setEndOfECommData();
            }
            // This runs after checkEtidx and after cz validation, so a tidx decrypted from __etidx
            // and the validated cz are both checked for script characters.
            checkECommParmsForScript( formData );
            ecommObject = processRequest( data, req, res, messageManager );
        }
        catch ( DSTECommLoaderException ecommLoaderException )
        {
            // The exception carries the transaction object so cleanUp can still run in the finally
            // block. It may be null when creation itself failed.
            Exception e = ecommLoaderException.getException();
            ecommObject = ecommLoaderException.getTransactionObject();
            // In buffered mode, the error page is appended after whatever the transaction had
            // already written to the buffer, and both are sent together by respond.
            this.displaySevereErrorPage(outBuf, e);

            // try to send the HTML back to the client
            try
            {
                res.setContentType("text/html");
                // In hot mode, the error page has already gone out through the response writer, so
                // nothing more is sent.
                if ( !getWriteHotToBrowser( formData ) )
                {
                    respond(outBuf, streamBuf, res);
                }
            }
            catch (IOException ex)
            {
                messageManager.addCoreExceptionMessage( "HTML response failed: " + ex.getMessage() );
            }
        }
        catch (Exception e)
        {
            FrameworkLogger.debugPrintln("ECommLoader - Catching unspecified exception: " + e);
            this.displaySevereErrorPage(outBuf, e);

            // try to send the HTML back to the client
            try
            {
                res.setContentType("text/html");
                if ( !getWriteHotToBrowser( formData ) )
                {
                    respond(outBuf, streamBuf, res);
                }
            }
            catch (IOException ex)
            {
                messageManager.addCoreExceptionMessage( "HTML response failed: " + ex.getMessage() );
            }
        }
        finally
        {
            statLine.setEndOfECommStartResponse();
            statLine.setStartOfECommCleanUp();

            // Find out if we need to check the stream buffer or not.
            boolean ec3UseBuffer = false;
            if ( data != null ) ec3UseBuffer = data.getUseBufferedOut();

            // Read the buffer size before freeThreadResources resets the pooled buffer further
            // down, or the statistic would always be 0. The size is 0 when streaming hot without
            // an ec3 buffer, or when no stream buffer was taken. Otherwise it is the buffered byte
            // count, e.g. 5000 bytes written gives 5000.
            int streamBuffSize = ( ( getWriteHotToBrowser( formData ) && !ec3UseBuffer ) || streamBuf == null ) ? 0 : streamBuf.size();

            statLine.setOutputBufferLength( streamBuffSize );

            // cleanUp errors are swallowed so the pooled buffer is still released. Their stack
            // trace is printed only in debug mode.
            if ( ecommObject != null )
            {
                try
                {
                    // This is so that the developer can free up any resources they had
                    // during processing before the associated object is dropped.
                    ecommObject.cleanUp();
                }
                catch (Throwable t)
                {
                    // If an exception is thrown, log it for debugging purposes
                    if (isDebug())
                        t.printStackTrace();
                }
            }

            if ( isDebug() )
            {
                FrameworkLogger.println("ECommLoader - Stop | " + messageManager.getDebugLine() );
                FrameworkLogger.println("ECommLoader - Service ending, logging messages");
            }

            // Clean up our resources.
            freeThreadResources( pooledBuff, req );
        }
    }

    private void checkEtidx( Hashtable formData ) throws Exception
    {
        /* This method decrypts and injects the value of __etidx to tidx
         * if tidx is not passed in.
         * */
        String tidx=(String)formData.get("tidx");
        // A non-empty tidx always wins. __etidx is decrypted only when tidx is missing or empty,
        // using the EtidxEncryptionKey setting.
        if (tidx!=null && tidx.length()>0)
            return;
        String etidx=(String)formData.get("__etidx");
        if (etidx!=null && etidx.length()>0)
        {
            String etidxKey=ECommLoader.getAppConfigValue("EtidxEncryptionKey");
            tidx=CgiSession.decryptEtidx(etidx, etidxKey);
            formData.put("tidx",tidx);
        }
    }
    
    private void checkECommParmsForScript( Hashtable formData ) throws Exception
    {
        /* This method checks some e.Comm specific parameters for script chars
         * to avoid issues with them. An exception will be thrown if
         * any of these parameters have script chars in them.
         * */
        String tx = (String)formData.get( "tx" );
        String cz = (String)formData.get( "cz" );
        String tidx = (String)formData.get( "tidx" );
        String etidx = (String)formData.get( "__etidx" );
        if ( ECommKeywords.containsScriptChars( tx ) ) throw new Exception( "The tx parameter is invalid - it contains script characters. tx: " + tx );
        if ( ECommKeywords.containsScriptChars( cz ) ) throw new Exception( "The cz parameter is invalid - it contains script characters. cz: " + cz );
        if ( ECommKeywords.containsScriptChars( tidx ) ) throw new Exception( "The tidx parameter is invalid - it contains script characters. tidx: " + tidx );
        if ( ECommKeywords.containsScriptChars( etidx ) ) throw new Exception( "The __etidx parameter is invalid - it contains script characters. __etidx: " + etidx );
    }

    /**
     * This method will take the data contained in the ECommData object and
     * transmit the data back out the browser through the provided output writer.
     * <p>
     * The output stream data that had been buffered up through the processing
     * will be transmitted through the socket connection at this point.
     *
     *
     * @param outBuf The printwriter used.
     * @param streamBuf The ByteArrayOutputStream that contains the output data.
     * @param res The HttpServletResponse for this request.
     *
     * @return Time of completion of the transmission.
     *
     * @throws IOException When communication to the socket is lost (typically due to the user pressing the Stop page load button on the browser).
     */
    private long respond( PrintWriter outBuf, ByteArrayOutputStream streamBuf, HttpServletResponse res ) throws IOException
    {
        OutputStream out;
        try
        {
            // This works in buffered mode because outBuf is the pooled writer and res.getWriter()
            // was never called for this response. The servlet API does not allow both getWriter
            // and getOutputStream on one response.
            out = res.getOutputStream();
        }
        catch (IOException e)
        {
            log("Failed to get response writer.", e);
            throw e;
        }

        try
        {
            // Flush the pooled writer first so everything it holds has reached streamBuf before
            // its size and bytes are read.
            outBuf.flush( );

            // If the ByteArrayOutputStream has some data to send back, then put
            // the size into the header. If the page's size is 0 the content
            // length is not set.
            if (streamBuf.size() > 0) res.setContentLength( streamBuf.size() );

            // Send all the data back to the client.
            out.write( streamBuf.toByteArray() );

            out.flush( );
        }
        catch ( Exception ex )
        {
            // The match is on the exact class name. A plain SocketException, typically a client
            // that went away, is silent, but subclasses of it are still printed.
            if ( !ex.getClass().getName().equals( SocketException.class.getName() ) )
                ex.printStackTrace( System.err );
        }
        finally
        {
          // Make sure we close the output stream.
          out.close();
        }
        return System.currentTimeMillis();
    }

    /**
     * This displays a page that fits typical page formatting in the event of a
     * bad error.
     *
     * @param out Text output stream.
     * @param ex The enclosing exception that will include the error details.
     */
    public void displaySevereErrorPage(PrintWriter out, Exception ex)
    {
        try
        {
            // What do we call our error page?
            String applicationTransactionErrorTitle =
                getAppConfigValue("applicationTransactionErrorTitle");

            // These defaults are used when the configuration has no title or body.
            if ( applicationTransactionErrorTitle == null )
                applicationTransactionErrorTitle = "Online Transaction Error";

            // What do we say in our error page?
            String applicationTransactionErrorBody =
                getAppConfigValue("applicationTransactionErrorBody");

            if ( applicationTransactionErrorBody == null )
                applicationTransactionErrorBody = "A fatal error has occurred. Check nohup for error details.";

            FrameworkLogger.debugPrintln("Displaying Severe Error Page in ECommLoader ");

            out.println("<html><head><title>" + applicationTransactionErrorTitle);
            out.println("</title></head>");
            out.println("<body><center><h1>" + applicationTransactionErrorTitle + "</h1><hr><h3>");
            out.println("<p><p>" + applicationTransactionErrorBody);
            out.println("<p><hr><center></body></html>");

            // Write the exception and its stack trace to the log.
            log( ex.toString(), ex );
        }
        catch (Exception ex2)
        {
            log("HTML response failed in displaySevereErrorPage function.", ex);
        }
    }

    /**
     * This routine will take care of init data transfers, callbacks to
     * application functions, and completion data transfers of data.
     *
     * @param data The ECommData object to pass to the transaction classes.
     * @param req The HttpServletRequest for this request.
     * @param res The HttpServletResponse for this request.
     * @param messageManager The messageManager that holds all the log messages.
     *
     * @return The TransactionObject used for this request.
     *
     * @throws Exception Catches any servlet engine exceptions during the loading, processing. (i.e. Exception when looking up the class based on the object).
     * @throws DSTECommLoaderException if the transaction object could not be created.
     *
     */
    private TransactionObject processRequest( ECommData data, HttpServletRequest req, HttpServletResponse res, ECommLogMessageManager messageManager ) throws Exception, DSTECommLoaderException
    {
        TransactionObject txObj;
        ECommStatisticLine statLine = data.getStatLine();

        PrintWriter outBuf = data.getOut();
        ByteArrayOutputStream streamBuf = data.getStreamBuf();
        try
        {
            // Mark the start time of the application.
            statLine.setStartOfAppRun();

            if ( isDebug() )
            {
                FrameworkLogger.println("ECommLoader - Start | " + messageManager.getDebugLine() );
            }

            // Create and load the transaction handler. Its classes need to
            // extend ECommBase and are taken from the class cache or, in debug
            // mode, loaded each time.
            txObj = createTransactionObject( data, isDebug(), classCache, req, res );

            // Handle the transaction.
            txObj.processTransaction();
        }
        finally
        {
            // Recorded even when the transaction throws.
            statLine.setEndOfAppRun();
        }

        // After the application has run, the transaction specific code is finished.
        // Now the framework code handles the response.
        statLine.setStartOfECommStartResponse();

        // If the bean is invoked then we can immediately return.
        Object isELB = ECommResources.getHttpServletRequest().getAttribute("##ECOMMLOADERBEAN##");
        // When a request carries the ##ECOMMLOADERBEAN## attribute, nothing is sent from here.
        if (isELB != null) return txObj;

        // Should we send the page back through a JSP? (page type 1)
        if ( data.isPageType( 1 ) )
        {
            statLine.setJSPRequest();
            try
            {
                // Issue a jsp request. This jsp request will not run in this thread
                // but some thread external to us.
                ECommLoader.getServletCOntext().getRequestDispatcher( data.pageFileName ).forward( req, res );
            }
            catch (Exception ex)
            {
                Exception jspFailedException = new Exception( "Java Server Page forward failed: " + ex.getMessage() );
                messageManager.addCoreExceptionMessage( jspFailedException.getMessage() );
                throw jspFailedException;
            }
        }
        else if ( (txObj instanceof FanWebCgiTransaction ) ||
                  ( data.getUseBufferedOut() && data.isPageType( 0 ) ) )
        {
            // This would be the typical HTML page request (page type 0)
            // OR a fan-cgi call was made
            try
            {
                // If we ARE NOT streaming hot to the browser then send the
                // content to the browser. Otherwise the data has already been
                // sent and nothing is sent back here.
                if ( !getWriteHotToBrowser( data.getFormData() ) )
                {
                    // FanWebCgi transactions always respond here. EComm3 transactions respond only
                    // when buffered and page type 0. In hot mode the data has already been sent.
                    respond(outBuf, streamBuf, res);
                }
            }
            catch (IOException e)
            {
                Exception htmlFailedException = new Exception( "HTML response failed: " + e.getMessage() );
                messageManager.addCoreExceptionMessage( htmlFailedException.getMessage() );
                throw htmlFailedException;
            }
        }

        return txObj;
    }

    protected TransactionObject createTransactionObject( ECommData data, boolean debug, Hashtable classCache, HttpServletRequest req, HttpServletResponse res ) throws Exception, DSTECommLoaderException
    {
        String fullname = null;
        ECommBase ecommObject = null;
        try
        {
            fullname = data.getApplicationFullName();
        }
        catch ( Exception e )
        {
            data.getMessageManager().addCoreExceptionMessage( e.getMessage() );
            throw e;
        }

        Class c = null;
        // The cache is keyed by full class name and is filled only outside debug mode. Hashtable
        // is synchronized, so two threads loading the same class at once just put the same Class
        // twice.
        c = (Class)classCache.get( fullname );
        if ( c == null )
        {
            try
            {
                // The class is not in the cache, so load it with the normal
                // class loader from the classpath.
                c = Class.forName ( fullname );
                if ( c == null )
                {
                    Exception nullClassException = new Exception ( "Transaction class definition was null." );
                    FrameworkLogger.println("ECommLoader - Transaction class " + fullname + " definition was null." );
                    data.getMessageManager().addCoreExceptionMessage ( nullClassException.getMessage () );
                    throw nullClassException;
                }

                // If we are not debugging then cache the classes.
                if ( !isDebug() ) classCache.put(fullname, c);
            }
            catch ( java.lang.ClassNotFoundException ex )
            {
                Exception classNotFoundException = new Exception( "Transaction class was not found.");
                FrameworkLogger.println("ECommLoader - Transaction class " + fullname + " was not found." );
                data.getMessageManager().addCoreExceptionMessage( classNotFoundException.getMessage() );
                throw classNotFoundException;
            }
            catch ( Throwable thrown)
            {
                Exception classNewInstanceThrowable = new Exception ( "Class.forName() for transaction class failed due to error thrown: " + thrown );
                FrameworkLogger.println("ECommLoader - Class.forName() for " + fullname + " failed due to throwable: " + thrown );
                thrown.printStackTrace( );
                data.getMessageManager().addCoreExceptionMessage( classNewInstanceThrowable.getMessage() );
                throw classNewInstanceThrowable;
            }
        }

        try
        {
            // This is a check to show we can make an instance of this type
            Class p = ECommBase.class;
            // The ECommBase check comes before newInstance. A class that fails it throws
            // ClassCastException, which the Throwable catch below turns into a
            // DSTECommLoaderException.
            if ( !p.isAssignableFrom ( c ) )
                throw new ClassCastException(p + " is not assignable from " + c + ".");

            // The class needs an accessible no-argument constructor. A non-public constructor
            // gives IllegalAccessException, and an abstract class gives InstantiationException.
            ecommObject = (ECommBase)c.newInstance();

            if ( ecommObject == null)
            {
                Exception classNewInstanceException = new Exception ( "Could not create an instance of the transaction class." );
                FrameworkLogger.println("ECommLoader - Class.newInstance() for " + fullname + " failed" );
                data.getMessageManager().addCoreExceptionMessage( classNewInstanceException.getMessage() );
                throw classNewInstanceException;
            }
        }
        catch ( java.lang.IllegalAccessException ex)
        {
            Exception illegalAccessException = new Exception( "IllegalAccessException. Transaction class not found." );
            FrameworkLogger.println("ECommLoader - IllegalAccessException. Class " + fullname + " not found.");
            data.getMessageManager().addCoreExceptionMessage( illegalAccessException.getMessage() );
            throw illegalAccessException;
        }
        catch ( java.lang.InstantiationException ex)
        {
            Exception instantiationException = new Exception ( "InstantiationException. Unable to create transaction object" );
            FrameworkLogger.println("ECommLoader- InstantiationException. Unable to create: " + fullname );
            data.getMessageManager().addCoreExceptionMessage( instantiationException.getMessage() );
            throw instantiationException;
        }
        catch (Throwable thrown)
        {
            Exception ex = new Exception ( "The transaction object could not be created due to throwable: " + thrown );
            FrameworkLogger.println("ECommLoader - Throwable caught in ECommLoader while creating instance of class: " + fullname );
            thrown.printStackTrace();
            data.getMessageManager().addCoreExceptionMessage( ex.getMessage() );

            // The transaction object passed here is null, so the catch in doService gets a null
            // ecommObject and no cleanUp runs for a failed creation.
            DSTECommLoaderException el = new DSTECommLoaderException( ex, null );
            throw el;
        }

        // Create the TransactionObject that will run the classes we just loaded.
        if (ecommObject instanceof FanWebCgi)
        {
           // FanWebCgi is tested first, so a class that is both kinds takes the FanWebCgi route.
           return new FanWebCgiTransaction( data, debug, classCache, req, res, getServletCOntext(), ecommObject );
        }
        else if (ecommObject instanceof EComm3Object)
        {
           return new EComm3Transaction( data, debug, classCache, req, res, getServletCOntext(), ecommObject );
        }
        else
        {
           // A class that is neither kind fails here, after an instance has been created.
           throw new Exception("Transaction object is not an FanWebCgi object or an EComm3 object");
        }
    }

    /**
     * This is the finalizer.
     * 
     * @throws java.lang.Throwable thrown by the superclass if an error occurs.
     */
    @Override
    protected void finalize() throws Throwable
    {
        FrameworkLogger.debugPrintln("ECommLoader finalizer running!");
        super.finalize( );
    }

    /**
     * This method determines whether the ec3 and ecomm2 framework code will
     * output the page data to the browser when the page is being built instead
     * of at the end of the request based on the application configuration,
     * the setting of WriteHotToBrowser in the parameter table
     * and whether the __ecommwhtb parameter is coming in from
     * the post.
     * 
     * @param formData - If this is a post from the browser, then the __ecommwhtb will
     * be one of the parms.
     * 
     * @return The writeHotToBrowser flag.
     */
    private boolean getWriteHotToBrowser( Hashtable formData )
    {
        boolean result;
        String writeHotFlag = null;

        // With no form data, output is treated as hot. No pooled buffer is taken, and respond is
        // never called for this request.
        if ( formData == null ) return true;

        // Default to the application configuration file setting.
        result = appConfigWriteHotToBrowser;

        // Now check to see if it is being passed into e.Comm through a post. If
        // that happens then we should use that flag instead of the one in the
        // application configuration file.
        writeHotFlag = (String)formData.get("__ecommwhtb");

        // If nothing is set here then just return whatever was computed above.
        if ( writeHotFlag == null ) return result;

        // If we get here then a post parameter was passed in named __ecommwhtb.
        // So lets determine if it is true or false.
        result = Boolean.valueOf( writeHotFlag.trim() ).booleanValue();
        return result;
    }

    /**
     * Reads an application configuration file into the given hashtable.
     *
     * @param cfgData Hashtable data.
     * @param cfgFileName The filename of the configuration file.
     *
     * @throws DSTException If any errors occur connected to the DST framework.
     */
    public static void readAppCfgFile ( Hashtable cfgData, String cfgFileName ) throws DSTException
    {
        readAppCfgFile( cfgData, cfgFileName, null );
    }


    /**
     * Reads an application configuration file into the given hashtable
     * using the given servlet context.
     *
     * @param cfgData Hashtable data.
     * @param cfgFileName The filename of the configuration file.
     * @param ctx The servlet context.
     *
     * @throws DSTException If any errors occur connected to the DST framework.
     */
    public static void readAppCfgFile ( Hashtable cfgData, String cfgFileName, ServletContext ctx  ) throws DSTException
    {
        AppCfgFactory.readAppCfgFile(cfgData, cfgFileName, ctx);
    }

    /**
     * Gets the FormData Hashtable which is the set of e.Comm parameters.
     * <p>
     * The FormData Hashtable is the selection of parameters that define the
     * actions for e.Comm operation. It is taken from a request attribute.
     *
     * @param req The HttpServeletRequest object that holds the request data.
     *
     * @return The Hashtable containing the form data fields.
     *
     */
    protected Hashtable buildFormTable ( HttpServletRequest req )
    {
        return (Hashtable)req.getAttribute("##EC_FormData##");
    }

    /**
     * Log the message from the application.
     *
     * @param webLog The logging object, or null to use the FrameworkLogger.
     * @param message The message to be logged.
     */
    public void log( IECommLogging webLog, String message )
    {
        // The service name prefix needs appConfig, so this overload only works after a successful
        // init.
        message = getServiceName() + " " + message;
        try
        {
            if ( webLog != null )
            {
                webLog.logMessage( message );
            }
            else
            {
                FrameworkLogger.println( message );
            }
        }
        catch ( Exception e )
        {
            FrameworkLogger.println("ECommLoader - Log Exception occured: ");
            System.out.println(message);
        }
    }

    /**
     * Log the message from the application through the FrameworkLogger.
     *
     * @param message The message to be logged.
     */
    public void log( String message )
    {
        FrameworkLogger.println( message );
    }

    /**
     * Log the error message from the application through the FrameworkLogger.
     *
     * @param message The string message that is printed in the log file.
     * @param thrown   Throwable exception that has been thrown and needs to be logged.
     */
    public void log( String message, Throwable thrown )
    {
        StringWriter sbuf = new StringWriter();

        PrintWriter buf = new PrintWriter( sbuf );
        buf.write(message+"\n");

        // CZ validation errors are logged without a stack trace.
        if ( ( thrown.toString().indexOf( "Invalid CZ value." ) == -1 )
            && (thrown.toString().indexOf( "Non-numeric value in CZ." ) == -1 ))
            thrown.printStackTrace( buf );

        buf.flush();
        buf.close();

        // This class overrides GenericServlet.log, so these messages go to FrameworkLogger rather
        // than to the container log.
        this.log( "ECommLoader Logging: " + sbuf.getBuffer().toString() );
    }


    /**
     * This method will retrieve a PooledByteArrayOutputStream object from the pool of free objects for a CGI transaction.
     *
     * @return Returns the reusable PooledByteArrayOutputStream for the thread running this servlet.
     */
    protected PooledByteArrayOutputStream getPooledOutputStream( )
    {
        return (PooledByteArrayOutputStream)printWriterPool.getPoolObj();
    }


    /**
     * This method will use the ECommFilter method.
     * 
     * @return Boolean value of DebugFlag.
     */
    public static boolean isDebug( )
    {
        // Debug state comes from the static ECommFilter.isDebug, not from this servlet's
        // configuration.
        return ECommFilter.isDebug( );
    }


    /**
     * Get a value of a global runtime parameter as a boolean.
     * <p>
     * This method uses the JVMGlobalProperties object to hold the global properties.
     * @param tag The name of the property to be returned.
     * @return The <code>boolean</code> value of the property.  False is returned if a value is not defined for the parameter or the "no" value is set to "false".
     */
    public static boolean getJVMGlobalBooleanProp( String tag )
    {
        return JVMGlobalProperties.getBoolean(tag);
    }

    /**
     * Get a value of a global runtime parameter.
     * <p>
     * This method uses the JVMGlobalProperties object to hold the global properties.
     * @param tag The name of the property to be returned.
     * @return The <code>String</code> value of the property or null if not found.
     */
    public static String getJVMGlobalProp( String tag )
    {
        return JVMGlobalProperties.getProperty(tag);
    }

    /**
     * Get rid of all of the thread resources.
     *
     * @param pooledBuff The PooledByteArrayOutputStream that the ECommLoader needs to return to the pool.
     * @param req The HttpServletRequest for this request.
     */
    private void freeThreadResources( PooledByteArrayOutputStream pooledBuff, HttpServletRequest req )
    {
        // Clean up the PooledByteArrayOutputStream we allocated and reset the stream buf.
        try
        {
            // pooledBuff is null in hot mode. It is reset before release so the next request
            // starts with an empty buffer. Release failures are only logged.
            if ( pooledBuff != null )
            {
                // Make sure that the data buffer in the pooled byte array output stream is clean.
                pooledBuff.resetBuffer();

                // Finally make sure we return the pooled object.
                printWriterPool.releasePoolObj( pooledBuff );
            }
        }
        catch ( Exception ex )
        {
            this.log( "Error releasing the PooledByteArrayOutputStream back to the pool", ex );
        }
    }

    /**
     * This will return a logger object this can be used by all of the application code.
     *
     * @return Returns the initialized singleton ECommLogger object.
     */
    public static ECommLogger getECommLogger()
    {
        return ECommResources.getECommLogger();
    }

    /**
     * This should only ever be called once (during the init for the ECommLoader).
     * Will store the value of how big the buffer streams in the pool should be.
     *
     * @return The buffer size for the e.Comm 2 pooled print writers
     */
    private int getE2PooledPrintWriterSize( )
    {
        // If the app config value "DoNotUseEComm2PrintBuffers" is true the
        // pooled e.Comm 2 print writers get a buffer of 0 bytes.
        if ( appConfig.getBooleanValue( "DoNotUseEComm2PrintBuffers" ) )
        {
            // The pool is built once per servlet from its own configuration. That is why a
            // different DoNotUseEComm2PrintBuffers value between configuration files is warned
            // about at startup.
            FrameworkLogger.debugPrintln("ECommLoader - Pooled PrintWriter buffer size is 0 bytes");
            return 0;
        }
        else
        {
            // Otherwise each pooled print writer gets a 128 KB buffer.
            FrameworkLogger.debugPrintln("ECommLoader - Pooled PrintWriter buffer size is 131072 bytes");
            // 128 KB, that is 128 * 1024 bytes.
            return 131072;
        }
    }
}
