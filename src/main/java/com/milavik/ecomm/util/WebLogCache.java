/*
 * Holds one process-wide pool of logging clients. initLogClientPool builds the pool only when
 * UseLogServer is "true" (in any case), creating both the init object and the client class by name
 * through reflection. openLogConnection borrows a client, which is returned with releasePoolObj,
 * and reapConnections passes through to the pool. initLogClientPool must succeed before the other
 * static methods are called.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;

public final class WebLogCache {

    //
    // Simple header detection.
    //
    public static final String Header = "%PID%";
    /**
     * Stays null until the first initialization succeeds; a null value makes openLogConnection
     * return null.
     */
    private static PoolCtrlr logPool;
    /**
     * Stored before any value is read, because the helper methods read through it; it is kept even
     * if initialization fails.
     */
    private static AppCfg webLogCfg = null;

    private WebLogCache () {
    } //end of constructor

    /**
     * A repeat call returns true and ignores the new configuration. The method returns false when
     * UseLogServer is absent or not "true", and when a reflective step fails.
     */
    public static boolean initLogClientPool (AppCfg webLogConfiguration) {
        if (logPool != null) {
            System.out.println ("WebLogCache: Double initialization requested, using first initialization");
            System.out.println ("WebLogCache: PoolSize = " + logPool.getPoolSize());
            return true;
        } //end of if
        else {
            PoolCtrlr tempPoolCtrlr = null;
            webLogCfg = webLogConfiguration;
            // These are the defaults used when the matching ECommLogPool* keys are absent.
            int poolSize = 100, poolGrowSize=20, poolMaxSize=1000;
            boolean rval = false;
            String lsFlag = getwebLogCfgValue ("UseLogServer");
            if (lsFlag != null && lsFlag.equalsIgnoreCase("true")) {
                // This is null if its class could not be loaded or created, and it is still passed
                // on to createPool.
                ILogPoolInitObject lpInit = initLogPoolInitObject ();
                String logClientClassName = getwebLogCfgValue ("IECommLogging_Class");
                if (logClientClassName == null) {
                    logClientClassName = "com.milavik.ecomm.util.WebLogClient";
                }
                String s = getwebLogCfgValue ("ECommLogPoolSize");
                if (s != null) {
                    // A non-numeric size makes parseInt throw NumberFormatException, which none of
                    // the catches below handle, so it reaches the caller.
                    poolSize = Integer.parseInt(s);
                }
                s = getwebLogCfgValue ("ECommLogPoolGrowSize");
                if (s != null) {
                    poolGrowSize = Integer.parseInt(s);
                }
                s = getwebLogCfgValue ("ECommLogPoolMaxSize");
                if (s != null) {
                    poolMaxSize = Integer.parseInt(s);
                }
                try {
                    // Defaults to WebLogClient; the named class must be on the classpath.
                    Class clientClass=Class.forName(logClientClassName);
                    tempPoolCtrlr = new PoolCtrlr ();
                    tempPoolCtrlr.createPool (clientClass, poolSize, poolGrowSize, poolMaxSize, lpInit);
                    // The pool is stored only if it is still unset, so the first stored pool is
                    // never replaced.
                    if (logPool == null) {
                        logPool = tempPoolCtrlr;
                        System.out.println("WebLogCache: Log Pool created with the following:");
                        System.out.println("WebLogCache: IECommLogging class: " + logClientClassName);
                        System.out.println("WebLogCache: PoolSize = " + poolSize);
                        System.out.println("WebLogCache: PoolGrowSize = " + poolGrowSize);
                        System.out.println("WebLogCache: PoolMaxSize = " + poolMaxSize);
                    } //end of if
                    // This is set after createPool returns, whether or not this call's pool was
                    // the one stored.
                    rval = true;
                }
                catch (ClassNotFoundException ex) {
                    FrameworkLogger.println ("WebLogCache - Invalid log client class: " + logClientClassName);
                    System.out.println(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
                catch (InstantiationException ex) {
                    FrameworkLogger.println ("WebLogCache - Error instantiating pooled log client class.");
                    System.out.println(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
                catch (ClassCastException ex) {
                    FrameworkLogger.println("WebLogCache - Error in class cast of log client pool object.  Make sure IECommLogging and PoolObj interfaces are implemented.");
                    System.out.println(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
                catch (IllegalAccessException ex) {
                    FrameworkLogger.println ("WebLogCache - IllegalAccesException while creating the log pool.");
                    System.out.println(ex.getMessage());
                    ex.printStackTrace(System.out);
                }

            return rval;
            } //end of if
            else {
                return false;
            }// end of else
        } //end of else
    } //end of method initLogClientPool

        /**
         * Relies on webLogCfg being assigned first, as initLogClientPool does before any call.
         */
        private static String getwebLogCfgValue (String tag) {
            return webLogCfg.getValue(tag);
        } //end of getwebLogCfgValue

        /**
         * Returns null when reflection fails. If initialize returns false, the object is still
         * returned and the result is only logged.
         */
        private static ILogPoolInitObject initLogPoolInitObject () {
            ILogPoolInitObject lpInit = null;
            String logInitObjClassName = getwebLogCfgValue ("ILogPoolInitObject_Class");
            if (logInitObjClassName == null) {
                logInitObjClassName = "com.milavik.ecomm.util.WLCInitObj";
            } //end of if
            try {
                Class initObjClass=Class.forName(logInitObjClassName);
                // newInstance needs a public no-argument constructor, which both WLCInitObj and
                // WLCDB2InitObj provide.
                lpInit = (ILogPoolInitObject) initObjClass.newInstance();
                if (!lpInit.initialize (webLogCfg)) {
                    FrameworkLogger.println("WebLogCache - Log Pool Initialization for class: " + logInitObjClassName + " returned false");
                }
            }
            catch (ClassNotFoundException ex) {
                FrameworkLogger.println ("WebLogCache - Invalid log pool Initialization class: " + logInitObjClassName);
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            catch (InstantiationException ex) {
                FrameworkLogger.println ("WebLogCache - Error instantiating log pool initialization class: " + logInitObjClassName);
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            catch (ClassCastException ex) {
                FrameworkLogger.println("WebLogCache - Error in class cast of log pool Initialization class.  Make sure ILogPoolInitObject interface is implemented.");
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            catch (IllegalAccessException ex) {
                FrameworkLogger.println ("WebLogCache - IllegalAccesException while creating the log pool.");
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            return lpInit;
        } //end of method initLogPoolInitObject

        /**
         * Returns null when the pool was never built or when getPoolObj throws, so callers must
         * check for null.
         */
        public static IECommLogging openLogConnection () {
            IECommLogging webLog = null;
            try {
                if (logPool == null) {
                    return webLog;
                } //end of if
                webLog = (IECommLogging)(logPool.getPoolObj()) ;
            }
            catch (Exception ex) {
                FrameworkLogger.println ("WebLogCache - Exception during getPoolObj inside openLogConnection");
                System.out.println(ex.getMessage());
            }

            return webLog;
        } //end of method openLogConnection

        public static void releasePoolObj (PoolObj webLog) throws Exception {
            // Throws NullPointerException if the pool was never initialized; the same applies to
            // reapConnections.
            logPool.releasePoolObj (webLog);
        } //end of method releasePoolObj

        public static void reapConnections () throws Exception {
            logPool.reapConnections ();
        } //end of method reapConnections

} //end of class WebLogCache
