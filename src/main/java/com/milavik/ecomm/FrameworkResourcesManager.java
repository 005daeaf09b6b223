package com.milavik.ecomm;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

// Class used to associate valuable resources with our web server request threads for later access from any
// methods called by the thread.

public class FrameworkResourcesManager 
{
   public static final String HEADER = "%PID%";
   
   private static InheritableThreadLocal tlv = new InheritableThreadLocal();
   
   private static Hashtable classCache = new Hashtable(3);
   
   private FrameworkResourcesManager() {}
   
   public static void attachFrameworkResourcesToCurrentThread(IFrameworkResourcesManager mgr)
   {
      // Detaching first resets and removes anything a previous request left on this thread, so a
      // reused pooled thread never carries old objects into the new request.
      detachFrameworkResourcesFromCurrentThread();
      
      String clazz = mgr.getFrameworkResourcesImpl();
      
      // load the implementation class by name (cached) and instantiate it
      try
      {
         // The cache is keyed by class name. A name is only cached after Class.forName succeeds,
         // so a bad name is retried and fails again each time.
         Class c = (Class)classCache.get(clazz);
         if(c == null)
         {
            c = Class.forName(clazz);
            classCache.put(clazz,c);
         }
         IFrameworkResources resources = (IFrameworkResources)c.newInstance();
         tlv.set(resources);
      }
      catch(Exception e)
      {
        // On any load or instantiation failure the thread is left with no resources, so
        // getFrameworkResources returns null.
        Logger.getAnonymousLogger().log(Level.SEVERE,e.getMessage(),e);
      }
   }
   
   public static void detachFrameworkResourcesFromCurrentThread()
   {
      IFrameworkResources resources = (IFrameworkResources)tlv.get();
      if (resources != null)
      {
         resources.reset();
         tlv.remove();
         resources = null;      
      }
   }
   
   public static IFrameworkResources getFrameworkResources()
   {
      return (IFrameworkResources)tlv.get();
   }
}
