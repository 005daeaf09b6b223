package com.milavik.ecomm;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.AccessChecker;
import com.milavik.ecomm.util.AccessCheckerFactory;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ClientCfgFactory;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;
import com.milavik.ecomm.util.ECommDebug;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.LoadableConfigFileCache;
import com.milavik.ecomm.util.LoginChecker;
import com.milavik.ecomm.util.WLCInitObj;
import com.milavik.ecomm.util.WebLogCache;
import com.milavik.ecomm.util.XMLConfigFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *
 * FrameworkFilter provides E-Comm framework support for application filters.
 *
 */
public class FrameworkFilter implements Filter, IFrameworkResourcesManager  {

    public static final String HEADER = "%PID%";
    protected AppCfg appConfig;
    protected XMLConfigFile xmlConfigFile;
	/**
	 * The servlet context.
	 */

    protected ServletContext ctx;
	/**
	 * The init-param and context attribute name of the application configuration
	 */

    static final String APP_CONFIG_ATTR = "applicationConfig";
	/**
	 * The IFrameworkResources interface implementation class name.
	 */

    private static final String IFRAMEWORK_RESOURCES_NONECOMM_IMPL = "com.milavik.ecomm.NonECommFrameworkResourcesImpl";

	/**
	* Flag to show on the statline the needed memory data
	*/
	static int memoryLogField;
	/**
	* flag to so when to send the next memory alert
	*/
	static long sendNextMemoryAlert;
	/**
	* The amount of time to wait before sending another memory alert in milliseconds
	*/
	static long memoryAlertSleep;
	/**
	* Memory alert threshold
	*/
	static long memoryAlertThresh;
	/**
	* Used to know if the memory alert should be sent.
	*/
	static boolean memoryAlertActive;
	private static final Object MEMORY_ALERT_LOCK = new Object();

	/**
 	* The Log connection (WLC)client object to be shared with multiple threads.
  	*/
	protected WLCInitObj wlcInitObj;

	/**
  	 * boolean used to determine which logger to use;
  	 * true use WebLogCache
  	 * false, use OLD
 	*/
	protected boolean isPoolWeblogClient;

	/**
	* Thread tracker class used to track how long a thread running when performing heavy processing
	*/
	protected ECommThreadTracker tTracker;
	/**
	* Flag used to start the Timing infinite loop tracking thread.  This is needed when running heavy processing.
	*/
	protected boolean isThreadTracking;
	/**
	* MainTimer thread used to track how long a thread running when performing heavy processing
	*/
 	protected Thread mainLongRunningTrackerThread;
	/**
	* Class used to track how long a thread running when performing heavy processing
	*/
 	protected ECommTimeTrackerThread ecommTimeTrackerThread;

  	 /**
  	 * the instance value for checking to see if the messaging classes are in the class path.
  	 * Checking occurs only once, on the init method.
  	 */
	protected boolean messagingIsPresent = true;

    /**
     * Initialize the FrameworkFilter.  This does the following all in one thread when the context is initialized:
     *
     * <ol>
     * <li> Load application configuration based on the applicationConfig init-param
     * <li> Create the application configuration object
     * <li> If Weblog server is active, Instantiate the weblog object (lf_client)
     * <li> Check to see if infinite loop threads should be monitored
     * <li> load application specific initialization objects
     * </ol>
     *
     * @param config the <code>FilterConfig</code> object.
     */

    public void init(FilterConfig config) throws ServletException {
        // The filter configuration is printed before the resources are attached, so it is printed
        // even if initialization later fails.
        printFilterConfig(config);

        try {
            // note: the FM is used because we will eventually need some of this stuff and we don't know which thread we
            // will be in.
            FrameworkResourcesManager.attachFrameworkResourcesToCurrentThread(this);
            // Resources are attached because initialization code may look them up from the current
            // container thread. The finally block below always detaches them, even when init
            // throws.
            ctx = config.getServletContext();
            // load getProperties so matter how we get the configuration file, we can set the debug flag
            JVMGlobalProperties.getProperties();
            // Both debug flags come from the JVM global properties, before any application
            // configuration is read.
            ECommDebug.setDebug(JVMGlobalProperties.isDebug());
            FrameworkLogger.setDebug(JVMGlobalProperties.isDebug());
            FrameworkLogger.debugPrintln("FrameworkFilter: Starting initialization...");

            // we display the environment more on the system-out than the FrameworkLogger
            displayEnvironmentInfo();

            String cfgFileName = config.getInitParameter(APP_CONFIG_ATTR);

            // load the application configuration
            appConfig = AppCfgFactory.loadAppCfg(cfgFileName, ctx);

            // The configuration is published under the same name as the init-param, so other
            // components in the context can find it.
            ctx.setAttribute(APP_CONFIG_ATTR, appConfig);

            // Existing entries are kept, so a filter configured earlier on the thread keeps its
            // own configuration and context.
            IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();

            // Find appcfg. We need to add it in case this is being used
            // with a third party servlet-filter.
            if (resources.getAppCfg() == null) {
                resources.addAppCfg(appConfig);
            }

            // add context, just in case someone configures us further downstream
            if (resources.getContext() == null) {
                resources.addContext(ctx);
            }

            // initialize the Weblog connection object
            isPoolWeblogClient = appConfig.getBooleanValue("PoolWeblogClient");
            if (isPoolWeblogClient) {
                if (!WebLogCache.initLogClientPool(appConfig)) {
                    FrameworkLogger.println(
                        "FrameworkFilter - WebLog Init Object failed. Check the configuration file entries. "
                            + "Web log server option is set to false");
                }
            } else {
                // if we aren't running the new Pool logger, initialize the OLD one.
                initWLCInitObj();
            }
            // The memory, messaging and thread-tracking setup comes before the application init
            // objects, so their constructors run with it already in place.
            initMemoryLoggingVars();
            checkForMessaging();
            initInfiniteLoopTracking();

            // create application initialization objects
            loadApplicationInitObjects();

        } finally {
            FrameworkResourcesManager.detachFrameworkResourcesFromCurrentThread();
        }
        FrameworkLogger.debugPrintln("FrameworkFilter: Initialization complete.");
    }



    /**
     * displays the filter configuration settings
     *
     *  @param filterCfg FilterConfiguration object containing the filter initialization parameters.
     */

    private void printFilterConfig(final FilterConfig filterCfg) {
        FrameworkLogger.println("<filter>");
        FrameworkLogger.println("   <filter-name>" + filterCfg.getFilterName() + "</filter-name>");
        FrameworkLogger.println("   <filter-class>" + this.getClass().getName() + "</filter-class>");

        Enumeration parms = filterCfg.getInitParameterNames();
        while (parms.hasMoreElements()) {
            FrameworkLogger.println("   <init-param>");
            String name = (String) parms.nextElement();
            Object value = filterCfg.getInitParameter(name);
            FrameworkLogger.println("      <param-name>" + name + "</param-name>");
            FrameworkLogger.println("      <param-value>" + value + "</param-value>");
            FrameworkLogger.println("   </init-param>");
        }

        FrameworkLogger.println("</filter>");
    }

    /**
     * initializes the weblog client
     */
    private void initWLCInitObj() {
        wlcInitObj = new WLCInitObj();
        try {
            if (!wlcInitObj.initialize(appConfig)) {
                FrameworkLogger.println(
                    "FrameworkFilter - WebLog Init Object failed. Check the configuration file entries. "
                        + "Web log server option is set to false");
            }
        } catch (Exception e) {
            FrameworkLogger.println(
                "FrameworkFilter - WebLog Init Object failed. Check the configuration file entries. "
                    + "Web log server option is set to false");
            FrameworkLogger.println("FrameworkFilter - Connection to weblog failure reason: " + e.getMessage());
        }
    }

    /**
     * Instantiate the initialization objects configured for the application.  If the
     * <code>AppInitObject.x</code> settings are configured in the application configuration
     * (where x is a consecutive integer starting at 1) the configured class is instantiated.  The
     * constructor for this class is expected to invoke any necessary methods to preload resources.
     */

    private void loadApplicationInitObjects() {
        String key = appConfig.getValue("AppInitObject.1");
        int counter = 1;

        // Loading stops at the first missing number. With AppInitObject.1, .2 and .4 configured,
        // .4 is never instantiated. A failing class is logged and the loop moves on.
        while (key != null) {
            instantiateInitObject(key);
            counter++;

            key = appConfig.getValue("AppInitObject." + counter);
        }
    }

    /**
     * Instantiate an application initialization object by name.
     *
     * @param name the application initialization object name.
     */

    private void instantiateInitObject(String name) {
        try {
            // The class needs an accessible no-argument constructor, because the object is created
            // only for its constructor's side effects. Exceptions are logged and swallowed, but an
            // Error thrown here propagates out of init.
            Class<?> c = Class.forName(name);
            FrameworkLogger.println("FrameworkFilter - Begin Instanstiating Application Init Object: " + name);
            c.newInstance();
            FrameworkLogger.println("FrameworkFilter - Completed Instanstiating Application Init Object: " + name);

        } catch (ClassNotFoundException ex) {
            FrameworkLogger.println("FrameworkFilter - Invalid Application Init Object specified: " + name);
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);

        } catch (InstantiationException ex) {
            FrameworkLogger.println("FrameworkFilter - Error instantiating Application Init object: " + name);
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);

        } catch (ClassCastException ex) {
            FrameworkLogger.println("FrameworkFilter - Error in class cast of Application Init Object: " + name);
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);

        } catch (IllegalAccessException ex) {
            FrameworkLogger.println(
                "FrameworkFilter - IllegalAccesException while creating application Init object: " + name);
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);

        } catch (Exception ex) {
            FrameworkLogger.println(
                "FrameworkFilter - Exception caught while creating application Init object: " + name);
            System.out.println(ex.toString());
            ex.printStackTrace(System.out);
        }
    }

    /**
    * init the memory logging variables.
    */
    private void initMemoryLoggingVars() {
        // if the user did not set the memory logging field - the default is off
        String temp = JVMGlobalProperties.getProperty("MemoryLogField");
        // Only "1" and "2" select the first or second application-specific stat field. Any other
        // non-null value, including an empty one, selects the third, and only an absent property
        // turns memory logging off.
        if (temp == null) {
            memoryLogField = 0;
        } else {
            temp = temp.trim();
            if (temp.equals("1")) {
                memoryLogField = 1;
            } else if (temp.equals("2")) {
                memoryLogField = 2;
            } else {
                memoryLogField = 3;
            }
        }

        // Set up for the alert threshold, a fraction of the usable heap given
        // by the MemoryAlertThresh JVMGP. Without a valid value the threshold
        // is set above the heap size, so no alerts are sent.
        temp = JVMGlobalProperties.getProperty("MemoryAlertThresh");
        // The usable heap is the JVM maximum less 64 MiB (67108864 bytes). Example: a 1024 MiB
        // maximum gives 960 MiB. A MemoryAlertThresh of 0.8 then gives a threshold of about 768
        // MiB of used memory.
        long heapSize = Runtime.getRuntime().maxMemory() - 67108864L;
        if (temp == null) {
            memoryAlertThresh = 10L * heapSize;
        } else {
            try {
                // multiply the fraction entered by the usable heap size.
                memoryAlertThresh = ((long) (Double.parseDouble(temp) * heapSize));
            } catch (Throwable t) {
                FrameworkLogger.println(
                    "FrameworkFilter - MemoryAlertThresh value is invalid : " + temp + ". Alerts will not be sent out.");
                // Ten times the usable heap can never be reached by used memory, so an absent or
                // unparsable fraction turns alerts off without a separate flag.
                memoryAlertThresh = 10L * heapSize;
            }
        }

        // Set up for the memory alert sleep which represents how long to wait before sending out another
        // alert.  This is in millis; the default is 30 seconds
        if (memoryAlertSleep < 1) {
            // memoryAlertSleep is static and is read only while it is below 1. The first filter
            // instance that sets it fixes it for every later instance in the same class loader. A
            // configured value of 0 or less is read again on the next init.
            temp = JVMGlobalProperties.getProperty("MemoryAlertSleep");
            if (temp == null) {
                memoryAlertSleep = 30000;
            } else {
                try {
                    memoryAlertSleep = Long.parseLong(temp);
                } catch (Throwable t) {
                    // use the default
                    FrameworkLogger.println(
                        "FrameworkFilter - MemoryAlertSleep value is invalid : " + temp + ". Value set to 30000(ms).");
                    memoryAlertSleep = 30000;
                }
            }
        }
    }

    /**
    * checks if messaging is present (they will be in the class path)
    */
    private void checkForMessaging() {
        // check for the existence of the messaging classes so they
        // are only checked once.
        try {
            // Any Throwable, including a missing class, marks messaging absent for the lifetime of
            // this filter. Messaging is then neither set up nor cleaned up per request.
            Class.forName("com.milavik.ecomm.EMFResourcesImpl").newInstance();
        } catch (Throwable t) {
            messagingIsPresent = false;
        }
    }

    /**
  	* Init infinite loop tracking
  	*/
  	private void initInfiniteLoopTracking() {
    	// see if we should track the long running threads
    	isThreadTracking = appConfig.getBooleanValue("TrackECommInfiniteLoopThread");

    	if (isThreadTracking) {
            // Thread tracking - keep tracks of ecomm threads
            tTracker = new ECommThreadTracker(appConfig);
            ecommTimeTrackerThread = new ECommTimeTrackerThread(tTracker);
            mainLongRunningTrackerThread = new Thread(ecommTimeTrackerThread);
            // The tracker thread runs until destroy sets its end flag.
            mainLongRunningTrackerThread.start();
        }
    }

    /**
     * displays environment info to system.out
     * (This is used instead of FrameworkLogger as an extra visual debug helper) 
     */
    private void displayEnvironmentInfo() {

        System.out.println("***********Start of FrameworkFilter environment information***********");

        System.out.println("FrameworkFilter: Total Memory is: " + Runtime.getRuntime().totalMemory());

        displayJarVersion("frc_version.txt", "FrameworkCore");
        displayJarVersion("ecc_version.txt", "ECommCore");
        displayJarVersion("jsfe_version.txt", "ECommJSFExtensions");
        displayJarVersion("jsfa_version.txt", "ECommJSFAdapter");
        displayJarVersion("ela_version.txt", "ECommLoopAlert");

        if (JVMGlobalProperties.isDebug()) {
            // display everything in the system properties
            Properties properties = System.getProperties();

            // Get all the properties names.
            for (Enumeration<Object> enums = properties.keys(); enums.hasMoreElements();) {
                String name = (String) enums.nextElement();
                String value = (String) properties.get(name);

                System.out.println("FrameworkFilter: System Property: " + name + " Value: " + value);
            }
        } else {
            System.out.println("FrameworkFilter: Java Vendor: " + System.getProperty("java.vendor"));
            System.out.println("FrameworkFilter: Java Home: " + System.getProperty("java.home"));
            System.out.println("FrameworkFilter: Java version: " + System.getProperty("java.version"));
            System.out.println("FrameworkFilter: Java class path: " + System.getProperty("java.class.path"));
            System.out.println(
                "FrameworkFilter: Sun boot class path: " + System.getProperty("sun.boot.class.path"));
        }

        System.out.println("***********End of FrameworkFilter environment information***********");
    }

    /**
     * Display Jar version to system.out
     * (This is used instead of FrameworkLogger as an extra visual debug helper) 
     *
     * @param versionFile name of version file
     * @param displayName display name for the version
     */
    private void displayJarVersion(final String versionFile, final String displayName) {
        BufferedReader br = null;
        try {
            // gets a version file if possible
            URL versionFileURL = this.getClass().getClassLoader().getResource(versionFile);

            if (versionFileURL != null) {
                URLConnection con = versionFileURL.openConnection();
                // Only the first line of the version file is printed.
                br = new BufferedReader(new InputStreamReader(con.getInputStream()), 25);
                System.out.println(
                    "FrameworkFilter: " + displayName + " Version from: " + versionFileURL.toString() + " : "
                        + br.readLine());
            } else {
                // Only the FrameworkCore version file is reported without "(optional)". A missing
                // file is logged and never fails init.
                boolean optional = !displayName.equals("FrameworkCore");

                FrameworkLogger.println(
                    displayName + " Version file (" + versionFile + ") not found"
                        + (optional ? " (optional)." : "."));
            }
        } catch (Exception e) {
            FrameworkLogger.println(
                "FrameworkFilter - Exception occurred while trying to determine the " + displayName + " version.");
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called when a HTTP Request is received.
     *
     * @param req request object
     * @param res response object
     * @param chain FilterChain object
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException {

        // The ping is answered before any framework resources are attached or logged. It therefore
        // bypasses the counter, the IP check and the stat line.
        if (req.getParameter("__ecommPing") != null) {
            respondWithPingPage((HttpServletResponse) res);
            return;
        }

        try {
            // A counter on the request tells whether this filter has already
            // attached the framework resources (nested passes through the filter).
            Integer intObj = (Integer) req.getAttribute("##EC_FrameworkFilterCounter##");
            if (intObj == null) {
                FrameworkResourcesManager.attachFrameworkResourcesToCurrentThread(this);

                IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();
                if (resources.getAppCfg() == null) {
                    resources.addAppCfg(appConfig);
                }
                // add context, just in case someone configures us further downstream
                if (resources.getContext() == null) {
                    resources.addContext(ctx);
                }

                // first time through the filter
                req.setAttribute("##EC_FrameworkFilterCounter##", 1);

                // The counter was already set to 1 above. Even when the IP check stops the
                // request, the finally block brings it back to 0 and detaches.
                FrameworkLogger.debugPrintln("FrameworkFilter: Executing pre-servlet actions...");
                boolean ipOK = preServletActions(req, res);
                FrameworkLogger.debugPrintln("FrameworkFilter: Finished executing pre-servlet actions.");

                FrameworkLogger.debugPrintln("FrameworkFilter: Calling servlet chain...");
                // A blocked request never reaches the chain or postServletActions. Its messages
                // were already logged inside preServletActions.
                if (ipOK) {
                    try {
                        chain.doFilter(req, res);
                        FrameworkLogger.debugPrintln("FrameworkFilter: Servlet chain completed.");
                    } finally {
                        FrameworkLogger.debugPrintln("FrameworkFilter: Executing post-servlet actions...");
                        postServletActions(req);
                        FrameworkLogger.debugPrintln("FrameworkFilter: Post-servlet actions complete.");
                    }
                }
            } else {
                // A nested pass through this filter on the same request skips the pre- and
                // post-servlet actions. It only raises the counter, so the thread keeps the
                // resources attached by the outermost pass.
                req.setAttribute("##EC_FrameworkFilterCounter##", intObj.intValue() + 1);
                chain.doFilter(req, res);
            }
        } finally {
            Integer intObj = (Integer) req.getAttribute("##EC_FrameworkFilterCounter##");
            // Worked count for one nested dispatch: the first pass sets 1 and a nested pass raises
            // it to 2. The nested finally lowers it to 1 and the outer finally lowers it to 0, so
            // the resources are detached exactly once, by the outermost pass. A missing attribute
            // also counts as 0 and detaches.
            int count = intObj == null ? 0 : intObj.intValue() - 1;
            req.setAttribute("##EC_FrameworkFilterCounter##", count);
            if (count == 0) {
                FrameworkResourcesManager.detachFrameworkResourcesFromCurrentThread();
            }
        }
    }

	/**
	 * Responds to a ping request to ECommFramework.  This method
	 * is invoked in the Filter.doFilter method when the request
	 * contains a parameter named '__ecommPing'.  Its purpose is
	 * to provide an easy way to verify that the framework is
	 * up and running.
	 * 
	 * @param  res  the http response.
	 */
	private void respondWithPingPage(HttpServletResponse res) {
		res.setContentType("text/html");
		try {
			PrintWriter out = res.getWriter();
			out.println("<html><head><title>Online Ping Transaction");
			out.println("</title></head>");
			out.println(
				"<body><center><h1>Online Ping Transaction</h1><hr><h3>");
			out.println("__ECommPing Run [$$PingOK$$]");
			out.println("<p><hr><center>");
			out.println(
				"<p>Copyright &copy; 2001 Acme. All rights Reserved. </body></html>");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    
    
    /**
     * set up session context, resource classes<br>
     * get client configuration object
     *
     * @param req request object passed in from servlet
     * @param res response object passed in from servlet
     *
     * @invisible
     *
     * @return true if successful, false otherwise.
     */
    protected boolean preServletActions(ServletRequest req, ServletResponse res) {
        // Put necessary objects on thread resources
        IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();

        resources.addAppCfg(appConfig);
        resources.addContext(ctx);

        HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpRes = (HttpServletResponse) res;

        resources.addRequest(req);

        resources.addResponse(res);

        // Set up initial logging
        ECommLogMessageManager messageManager = new ECommLogMessageManager(httpReq);

        // check to see if the weblog client is Pool logging (which can be turned off an on)
        // or the WLC (which is just on) if the useLogServer om the configation is false, the
        // message manager will use the standard log
        if (isPoolWeblogClient) {
            messageManager.setPoolWeblogClientFlag(isPoolWeblogClient);
        } else {
            messageManager.setWLCInitObject(wlcInitObj);
        }
        messageManager.setWLCConnectionFlag(appConfig.getUseLogServer());
        messageManager.setServiceName(appConfig.getServiceName());
        // The request URI is the default class name. URI-based cz parsing below may replace it
        // with the part after the cz segment.
        messageManager.setClassName(httpReq.getRequestURI());
        // for XML (SOAP) posts, set the screenName in the logs.
        setScreenName(messageManager, httpReq);
        resources.addLogMessageManager(messageManager);

        // The access check runs after the message manager is attached, so a blocked request can
        // still be logged.
        if (isBlockedByIP(httpReq, httpRes)) {
            String code = "ECOMMBLOCK";
            String text = "Request was blocked because of access restrictions.  " + req.getRemoteAddr();
            messageManager.addFreeFormMessage(code, text);
            messageManager.logMessages();
            FrameworkLogger.println(
                "FrameworkFilter - IP address " + req.getRemoteAddr() + " is blocked. Execution terminated.");
            return false;
        }

        // since messages are being created for the wlc in the ISubSysRouteFilter and
        // the EventModelFactory, they should be instantiated here.
        if (messagingIsPresent) {
            // Every request gets its own EMF resources instance, set up for the same weblog mode
            // as the message manager.
            IEMFResources emfRes = null;

            try {
                emfRes = (IEMFResources) Class.forName("com.milavik.ecomm.EMFResourcesImpl").newInstance();

                emfRes.setDebug(JVMGlobalProperties.isDebug());

                // check to see if the weblog client is Pool logging (which can be turned off an on)
                // or the WLC (which is just on) if the useLogServer om the configation is false, the
                // message manager will use the standard log
                if (isPoolWeblogClient) {
                    emfRes.setPoolWeblogClientFlag(isPoolWeblogClient);
                } else {
                    emfRes.setWLCInitObj(wlcInitObj);
                }

                emfRes.setWLCConnectionFlag(appConfig.getUseLogServer());
            } catch (Exception e) {
                FrameworkLogger.println("FrameworkFilter - unable to instantiate EMF resources.");
                e.printStackTrace();
            }

            // When EMF setup fails, emfRes is still null and null is what gets added to the
            // resources.
            resources.addEMFResources(emfRes);
        }

        // instantiate the JDBC connection manager container
        resources.addJDBCContainer(new DSTJDBCManagerContainer());

        // DefaultCZ is used only when the request has no cz parameter. URI parsing is tried only
        // when neither is present.
        String cz = httpReq.getParameter("cz");

        if ((cz == null) && (appConfig.getValue("DefaultCZ") != null)) {

            cz = appConfig.getValue("DefaultCZ");
            httpReq.setAttribute("cz", cz);

        }

        // if the cz is null, they didn't pass in a cz - see if they
        // framework can figure one out
        if (cz == null) {
            String servletMapping = appConfig.getValue("ServletMapping");
            String prefix;
            if (servletMapping != null && servletMapping.length() > 0) {
                prefix = appConfig.getValue("ServiceName") + servletMapping + appConfig.getValue("DataDirectory");
            } else {
                prefix = appConfig.getValue("ServiceName") + appConfig.getValue("DataDirectory");
            }
            // The cz is the path segment that directly follows the prefix. Example: with
            // ServiceName "svc" and DataDirectory "/data/", the prefix is "svc/data/". For URI
            // "/svc/data/abc/page.jsp" the search starts at index 1 and finds the prefix at 1, so
            // idx1 = 1 + 9 - 1 = 9, the prefix's last '/'. The next '/' is at 13, so "abc" is
            // encrypted into the cz and "/page.jsp" becomes the class name. The prefix must end
            // with '/' for the segment to start right after it.
            String uri = httpReq.getRequestURI();

            //get index, find cz, check to see we have something
            int idx1 = uri.indexOf(prefix, 1) + prefix.length() - 1;
            int idx2 = uri.indexOf('/', idx1 + 1);

            // The segment is taken only when another '/' follows the prefix. Otherwise cz stays
            // null and no client configuration is loaded.
            if (idx2 != -1 || idx2 > idx1) {
                cz = new DirEncryption().encrypt(uri.substring(idx1 + 1, idx2));

                messageManager.setClassName(uri.substring(idx2));
            }
        }

        // just because we have a cz doesn't mean it is real -
        // we have to make one more check
        if (cz != null) {
            try {
                // A cz taken from the parameter, from DefaultCZ or from the URI is kept only if a
                // client configuration loads for it. Otherwise it is dropped in the catch below.
                ClientCfg cfg = ClientCfgFactory.loadClientCfg(cz);
                // (cz != null) and client config load has no problem - set object onto resources
                resources.addClientCfg(cfg);
                httpReq.setAttribute("cz", cz);

                /*
                 * if we have a session, store the cz so we can get a
                 * potential timeout redirect
                 */
                HttpSession sess = httpReq.getSession(false);
                // No session is created here (getSession(false)). If the session already carries a
                // different cz, the whole session is invalidated rather than switched to the new
                // one.
                if (sess != null) {
                    Object currentCZ = sess.getAttribute("cz");
                    if (currentCZ == null) {
                        // this means that they are still using the session,
                        // but the http session filter is not loaded
                        // so we can put the cz on the session
                        sess.setAttribute("cz", cz);
                    } else if (!cz.equals(currentCZ)) {
                        // this means that someone went back in the history or
                        // switched org in 2 different windows 
                        sess.invalidate();
                    }
                }
            } catch (DSTException e) {
                // the cz could not be translated to a client configuration;
                // we can't trust this cz - discard it.
                FrameworkLogger.debugPrintln("Info: Unable to determine cz value; this could be a"
                    + "Web" + "Service request.");
                // The attribute may have been set from DefaultCZ or just above. It is removed so
                // nothing downstream sees an unverified cz.
                cz = null;
                httpReq.removeAttribute("cz");

            }
        }

        ECommStatisticLine statLine = messageManager.getStatLine();

        logMemoryStat(httpReq, messageManager);
        if (isThreadTracking) {
            tTracker.saveThreadInfo(new ECommThreadWrapper(appConfig, httpReq, messageManager));
        }

        setInitialStatTimes(statLine);

        // set up the login checker used for duplicate login checks.
        if (cz != null && appConfig.getBooleanValue("checkForDuplicateLogin")) {
            // The duplicate-login directory is ApplicationPrivateDirectory + DataDirectory + "/" +
            // decrypted cz + "/loginChecker". It is built only when a verified cz exists.
            DirEncryption dir = new DirEncryption();
            String dupDirPath =
                appConfig.getValue("ApplicationPrivateDirectory") + appConfig.getDataDirectory() + "/"
                    + dir.decrypt(cz) + "/" + "loginChecker";
            resources.addLoginChecker(new LoginChecker(dupDirPath, dir.decrypt(cz), httpReq.getCookies()));
        }
        return true;
    }

    /**
    * Set start times for appInit and appRun, end times for ecComInit and ecomAppRun
    *
    * @param statLine the ECommstatistics line
    */
    private void setInitialStatTimes(ECommStatisticLine statLine) {
        // All four marks are taken at the same moment, so this filter records no time of its own
        // for app init.
        statLine.setEndOfECommInit();
        statLine.setStartOfAppInit();
        statLine.setEndOfAppInit();
        statLine.setStartOfAppRun();

    }

	/**
	 * Determines whether or not the request is 
	 * blocked because of access restrictions.
	 *
	 * @return true if request should not be processed, false otherwise.
	 */
	private boolean isBlockedByIP(HttpServletRequest req, HttpServletResponse res) {

		String fileName = appConfig.getValue("AccessCheckerConfig");
		// With no AccessCheckerConfig configured, every request is allowed.
		if (fileName == null || fileName.trim().length() < 1) {
			return false;
		}
		AccessChecker checker =
			AccessCheckerFactory.createAccessChecker(fileName);
		try {
			// On refusal the checker's own message is written to the response. A failure to write
			// it does not change the outcome.
			if (checker.allowed(req.getRemoteAddr())) {
				return false;
			} else {
				try {
					res.getWriter().write(checker.getResponseMessage());
				} catch (Exception e) {
					// error occurred writting response, just log it.
					FrameworkLogger.println(
						"FrameworkFilter - Error writting response when blocking by IP."
							+ e.getMessage());
					e.printStackTrace();
				}
				return true;
			}
		} catch (Exception e) {
			FrameworkLogger.println(
				"FrameworkFilter - Error checking access for blocking by IP."
					+ e.getMessage());
			e.printStackTrace();
			// An error while checking access lets the request through. Only an explicit refusal
			// blocks it.
			return false;
		}
	}

    /**
    * logs the memory statline data
    * @param req the request object
    * @param messageManager the message manager
    */
    private void logMemoryStat(HttpServletRequest req, ECommLogMessageManager messageManager) {

        // Memory alerts are checked only when memory logging is on. With MemoryLogField unset, no
        // alert is ever sent, whatever the threshold.
        if (memoryLogField == 0) {
            return;
        }

        ECommStatisticLine statLine = messageManager.getStatLine();
        Runtime rt = Runtime.getRuntime();
        long tm = rt.totalMemory();
        long fm = rt.freeMemory();

        switch (memoryLogField) {
            case 1 :
                statLine.setApplicationSpecificId1(fm + "/" + tm);
                break;
            case 2 :
                statLine.setApplicationSpecificId2(fm + "/" + tm);
                break;
            default :
                statLine.setApplicationSpecificId3(fm + "/" + tm);
                break;
        }

        // From here on we will be setting up to send out an
        // alert if one is needed.

        long time = System.currentTimeMillis();

        // see if the sleep time has expired
        if (sendNextMemoryAlert < time) {

            // The state behind this check is shared by all threads and all filter instances. One
            // alert, or one cleared notice, is sent at most once per memoryAlertSleep
            // milliseconds. Example: with the default 30000 ms, an alert sent at time T suppresses
            // the next one until after T + 30000.
            String processTimestamp = messageManager.getProcessTimestamp();
            String applicationName = appConfig.getServiceName();

	    // if the used memory is below the threshold, clear any active alert
            if (tm - fm < memoryAlertThresh) {
                // A cleared notice is sent only on the transition from active to inactive. While
                // memory stays below the threshold, nothing is sent and the sleep window is not
                // renewed.
                synchronized (MEMORY_ALERT_LOCK) {
		    //if a memory alert is active, disable it and send out a cleared.
                    if (memoryAlertActive) {
                        sendNextMemoryAlert = time + memoryAlertSleep;
                        memoryAlertActive = false;
                        MemoryAlert alert =
                            new MemoryAlert(applicationName, processTimestamp, fm, tm, memoryAlertThresh);

                        alert.setCleared();
                        new Thread(alert).start();

                        FrameworkLogger.println(
                            "FrameworkFilter - Memory alert cleared sent. Memory alert thresh = " + memoryAlertThresh);
                    }
                }
            } else {
		// send out a memory alert for future pick up by the weblog.
                synchronized (MEMORY_ALERT_LOCK) {
                    {
                        // While used memory (total minus free) stays at or above the threshold, a
                        // new alert goes out every sleep period, not just once. Each alert is sent
                        // on its own thread so the request is not delayed.
                        sendNextMemoryAlert = time + memoryAlertSleep;
                        memoryAlertActive = true;
                        MemoryAlert alert =
                            new MemoryAlert(applicationName, processTimestamp, fm, tm, memoryAlertThresh);

                        new Thread(alert).start();
                        FrameworkLogger.println(
                            "FrameworkFilter - Memory alert sent. Memory alert thresh = " + memoryAlertThresh);
                    }
                }
            }
        }
    }

    /**
     * log all messages; add statistics to message after app run time
     * called by <code>doFilter</code> after the servlet chain returns.
     *
     * @invisible
     *
     * @param req request object passed in from servlet
     */
    protected void postServletActions(ServletRequest req) {
        IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();
        ECommLogMessageManager messageManager = resources.getLogMessageManager();
        ECommStatisticLine statLine = messageManager.getStatLine();
        // The end of the app run and the start of cleanup are recorded only if not already set, so
        // times marked earlier in the request are kept.
        HttpServletRequest httpReq = (HttpServletRequest) req;

        // App run has now completed - capture end time
        if (statLine.getEndOfAppRun() == 0) {
            statLine.setEndOfAppRun();
        }

        if (statLine.getStartOfECommCleanUp() == 0) {
            statLine.setStartOfECommCleanUp();
        }

        if (isThreadTracking) {
            tTracker.removeSavedThreadInfo(httpReq);
        }

        // JDBC connections and JMS sessions are closed before the cleanup end time is recorded, so
        // their cost is counted in cleanup.
        try {
            resources.getJDBCContainer().close();
        } catch (Throwable t) {
            FrameworkLogger.println("FrameworkFilter - Throwable occured when closing JDBCContainer");
            t.printStackTrace();
        }

        if (messagingIsPresent) {
            try {
                IEMFResources emfRes = FrameworkResourcesManager.getFrameworkResources().getEMFResources();
                emfRes.stopJMSMessageSessions();
            } catch (Throwable t) {
                FrameworkLogger.println("FrameworkFilter - Throwable occured when closing MessageSessionContainer");
                t.printStackTrace();
            }
        }

        statLine.setEndOfECommCleanUp();

        // Setting the DoNotLog request attribute suppresses both the JMS and the standard log
        // output for the request. Cleanup still runs.
        if (req.getAttribute("DoNotLog") == null) {
            if (messagingIsPresent) {
                IEMFResources emfRes = FrameworkResourcesManager.getFrameworkResources().getEMFResources();
                // add the log linking id and process timestamp to the JMS logs for linking
                emfRes.addLogLinkingToJMSLog(messageManager.getLogLinkingId(), messageManager.getProcessTimestamp());

                emfRes.logJMSMessages();
            }

            messageManager.logMessages();
            FrameworkLogger.debugPrintln("FrameworkFilter: Messages logged.");
        }

        // keep the login checker alive for the next request
        if (resources.getAppCfg().getBooleanValue("checkForDuplicateLogin")
            && ((HttpServletRequest) resources.getRequest()).getAttribute("##EC_HttpSessionFilterLoaded##")
                != null) {
            try {
                resources.getLoginChecker().touch();
            } catch (Exception e) {
                // if it is not there or broken, it doesn't matter because
                // we are finishing anyway.
            }
        }
    }

    /**
     * Displays the HTTP request URL and parameters.
     *
     * @param httpReq the HttpServletRequest to be logged.
     */
    private void displayURLAndParams(final HttpServletRequest httpReq) {
        if (!JVMGlobalProperties.isDebug()) {
            return;
        }

        StringBuffer url = httpReq.getRequestURL();
        Enumeration<String> enu = httpReq.getParameterNames();
        int n = 0;

        while (enu.hasMoreElements()) {
            String name = enu.nextElement();
            String value = httpReq.getParameter(name);

            // Parameters are joined as "?a=1&b=2". An empty value still appears as "name=".
            if (n == 0) {
                url.append("?");
            } else {
                url.append("&");
            }

            url.append(name);
            url.append("=");

            if ((value != null) && (value.length() > 0)) {
                url.append(value);
            }

            n++;
        }

        FrameworkLogger.println("FrameworkFilter - Request URL: " + url.toString());
        FrameworkLogger.println("FrameworkFilter - BEGIN Request Headers ****");

        enu = httpReq.getHeaderNames();
        n = 0;

        while (enu.hasMoreElements()) {
            String name = enu.nextElement();
            String value = httpReq.getHeader(name);

            System.out.println("    " + name + "=" + value);
        }

        FrameworkLogger.println("FrameworkFilter - END Request Headers ****");
    }

    /**
     * For XML POST requests, sets the screen name from the first element
     * inside the SOAP body.
     *
     * @param elmm the log message manager receiving the screen name
     * @param httpReq the request to inspect
     * @invisible
     */
    private void setScreenName(ECommLogMessageManager elmm, HttpServletRequest httpReq) {
        try {
            String reqMethod = httpReq.getMethod();
            if (reqMethod == null || !reqMethod.equalsIgnoreCase("POST")) {
                return;
            }

            String mimeType = httpReq.getContentType();
            // Only POST requests whose content type contains "text/xml" and whose Content-Length
            // is positive are inspected.
            if (mimeType == null || mimeType.indexOf("text/xml") == -1) {
                return;
            }
            int len = httpReq.getContentLength();
            if (len < 1) {
                return;
            }

            ServletInputStream sis = httpReq.getInputStream();

            if (!sis.markSupported()) {
                return;
            }

            // The body is read through mark and reset so the servlet can still read it from the
            // start. The method returns early when the stream cannot mark, and Content-Length sets
            // both the mark limit and the buffer size.
            sis.mark(len);
            byte[] buffer = new byte[len];
            sis.read(buffer, 0, len);
            sis.reset();

            // The bytes are decoded with the platform default charset.
            String body = new String(buffer);

            int b1 = body.indexOf(":Body");
            if (b1 == -1) {
                return;
            }

            int m1 = body.indexOf("<", b1);
            if (m1 == -1) {
                return;
            }

            // The screen name is the first element after ":Body" and must be followed by a space.
            // Example: "<soapenv:Body><ns1:getQuote xmlns:ns1=..." yields "ns1:getQuote", and the
            // namespace prefix is then stripped to "getQuote".
            int m2 = body.indexOf(" ", m1 + 1);
            if (m2 == -1) {
                return;
            }

            String method = body.substring(m1 + 1, m2);

            int ns1 = method.indexOf(":");
            if (ns1 > -1) {
                method = method.substring(ns1 + 1);
            }
            // Any failure while parsing is logged and the screen name is left unset. The request
            // itself continues.
            elmm.setScreenName(method);

        } catch (Exception e) {
            FrameworkLogger.println("FrameworkFilter - Exception occurred while setting screen name");
            e.printStackTrace();
        }
    }

    /**
     * Returns the fully qualified class name of the
     * IFrameworkResources interface to instantiate
     * (aka. ResourcesImpl class).  This method is used
     * by the Framework Resources Manager to obtain
     * an implementation class that is appropriate for
     * the subclass.  For FrameworkFilter,
     * this method returns
     * "com.milavik.ecomm.NonECommFrameworkResourcesImpl".
     *
     * @return The name of the IFrameworkResources impl class.
     */
    public String getFrameworkResourcesImpl() {
        // Subclasses override this to choose a different resources implementation for the thread.
        return IFRAMEWORK_RESOURCES_NONECOMM_IMPL;
    }

    /**
     * Called when a Filter is taken out of service.
     */
    public void destroy() {
        // The log pool is reaped only when a connection can still be opened from it.
        if (isPoolWeblogClient) {
            try {
                // empty the pool;
                if (WebLogCache.openLogConnection() != null) {
                    WebLogCache.reapConnections();
                }
            } catch (java.lang.Exception ee) {
                FrameworkLogger.println("FrameworkFilter - Unable to remove the Web Log Pool threads. ");
                ee.printStackTrace();
            }
        }

        // stop long running thread tracker thread
        if ((mainLongRunningTrackerThread != null) && mainLongRunningTrackerThread.isAlive()) {
            // The tracker thread is asked to stop through its flag, not interrupted, so it may run
            // briefly after destroy returns.
            ecommTimeTrackerThread.setEndOfThread(true);
            mainLongRunningTrackerThread = null;
        }
        // clear the loadableConfig files cache
        LoadableConfigFileCache.resetLoadableConfigFileCache();

    }

}
