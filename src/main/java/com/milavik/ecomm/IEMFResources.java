/*
 * Declares the calls a resource object offers for linking a named log to a JMS log, logging and
 * stopping JMS message sessions, and setting debug, init-object and connection flags.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.WLCInitObj;

public interface IEMFResources
{
   public static final String HEADER = "%PID%";
   /**
    * Fully qualified class name of an implementation, held only as a string.
    */
   public static final String EMFRESOURCES_IMPL = "com.milavik.ecomm.EMFResourcesImpl";
   
   public abstract void addLogLinkingToJMSLog(String logFromJMSName, String toLogName);
   public abstract void logJMSMessages();
   public abstract void stopJMSMessageSessions();
   public abstract void setDebug(boolean val);
   public abstract void setWLCInitObj(WLCInitObj wlcInitObj);
   public abstract void setWLCConnectionFlag(boolean wlcConnectionFlag);
   public abstract void setPoolWeblogClientFlag(boolean poolWeblogClientFlag);
}
