/*
 * Field-backed implementation of IFrameworkResources: each add method stores its argument, each
 * get returns it, and reset nulls all ten fields. FrameworkResourcesManager can create it by class
 * name, keep it in an InheritableThreadLocal and call reset on detach. A thread started from a
 * request thread therefore starts out with the same instance, and a reset from either thread
 * clears it for both; no method synchronizes.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.LoginChecker;

public class NonECommFrameworkResourcesImpl implements IFrameworkResources
{
   public static final String HEADER = "%PID%";
   
   private AppCfg appCfg;
   private ClientCfg clientCfg;
   private Object ctx;
   private Object request;
   private Object response;  
   private DSTJDBCManagerContainer jdbcManager;
   private ECommLogMessageManager logManager;
   private ECommLogger logger;
   private IEMFResources emfResources;
   private LoginChecker loginChecker;
   
   /**
    * A public no-argument constructor is needed because FrameworkResourcesManager creates
    * instances with Class.newInstance.
    */
   public NonECommFrameworkResourcesImpl() 
   {
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addLoginChecker(com.milavik.ecomm.util.LoginChecker)
    */
   public void addLoginChecker(LoginChecker value) 
   {
      // Each add overwrites any earlier value without a check, and null is accepted.
      loginChecker = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addAppCfg(com.milavik.ecomm.AppCfg)
    */
   public void addAppCfg(AppCfg value) 
   {
      appCfg = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addClientCfg(com.milavik.ecomm.util.ClientCfg)
    */
   public void addClientCfg(ClientCfg value) 
   {
      clientCfg = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addContext(java.lang.Object)
    */
   public void addContext(Object value) 
   {
      ctx = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addJDBCContainer(com.milavik.ecomm.util.DSTJDBCManagerContainer)
    */
   public void addJDBCContainer(DSTJDBCManagerContainer value) 
   {
      jdbcManager = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addLogMessageManager(com.milavik.ecomm.util.ECommLogMessageManager)
    */
   public void addLogMessageManager(ECommLogMessageManager value) 
   {
      logManager = value;
      // The logger is rebuilt around whatever manager is passed, null included; until this method
      // runs, getECommLogger returns null.
      logger = new ECommLogger(value);
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addRequest(java.lang.Object)
    */
   public void addRequest(Object value) 
   {
      request = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addResponse(java.lang.Object)
    */
   public void addResponse(Object value) 
   {
      response = value;
   }

   /**
    * @see com.milavik.ecomm.IFrameworkResources#addEMFResources(com.milavik.ecomm.IEMFResources)
    */
   public void addEMFResources(IEMFResources value) 
   {
      emfResources = value;  
   }

   public LoginChecker getLoginChecker() {
      return loginChecker;
   }

   public AppCfg getAppCfg() 
   {
      return appCfg;
   }

   public ClientCfg getClientCfg() 
   {
      return clientCfg;
   }

   public Object getContext() 
   {
      return ctx;
   }

   public ECommLogger getECommLogger() 
   {
      return logger;
   }

   public DSTJDBCManagerContainer getJDBCContainer() 
   {
      return jdbcManager;
   }
   
   public ECommLogMessageManager getLogMessageManager() 
   {
      return logManager;
   }

   public Object getRequest() 
   {
      return request;
   }

   public Object getResponse() 
   {
      return response;
   }

   public IEMFResources getEMFResources() 
   {
      return emfResources;
   }

   /**
    * Dropping every reference lets the objects a request held be collected once the thread-local
    * slot is removed; afterwards each getter returns null until the add methods run again.
    */
   public void reset()
   {
      appCfg = null;
      clientCfg = null;
      ctx = null;
      emfResources = null;
      jdbcManager = null;
      logManager = null;
      logger = null;
      loginChecker = null;
      request = null;
      response = null;
   }

}
