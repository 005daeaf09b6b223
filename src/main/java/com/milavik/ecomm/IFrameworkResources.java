/*
 * Per-request container of paired add and get accessors. FrameworkResourcesManager keeps one
 * instance per thread in a thread-local and calls reset before removing it on detach.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.LoginChecker;

public interface IFrameworkResources 
{
   public static final String HEADER = "%PID%";
    
   public abstract AppCfg getAppCfg();
   public abstract void addAppCfg(AppCfg value);
   
   public abstract ClientCfg getClientCfg();
   public abstract void addClientCfg(ClientCfg value);
   
   /**
    * Has no add method, because NonECommFrameworkResourcesImpl builds the logger inside
    * addLogMessageManager from the manager passed there.
    */
   public abstract ECommLogger getECommLogger();
   
   public abstract Object getRequest();
   public abstract void addRequest(Object value);
   
   public abstract Object getResponse();
   public abstract void addResponse(Object value);
   
   public abstract Object getContext();
   public abstract void addContext(Object value);
   
   public abstract ECommLogMessageManager getLogMessageManager();
   public abstract void addLogMessageManager(ECommLogMessageManager value);
   
   public abstract void addLoginChecker(LoginChecker checker);
   public abstract LoginChecker getLoginChecker();

   public abstract DSTJDBCManagerContainer getJDBCContainer();
   public abstract void addJDBCContainer(DSTJDBCManagerContainer value);
      
   public abstract void addEMFResources(IEMFResources value);
   public abstract IEMFResources getEMFResources();
   
   /**
    * Runs during detach, before the thread-local slot is cleared; NonECommFrameworkResourcesImpl
    * nulls every stored reference here.
    */
   public abstract void reset();

   
}
