/*
 * Supplies the implementation class name that FrameworkResourcesManager loads and instantiates per
 * thread.
 */
package com.milavik.ecomm;

public interface IFrameworkResourcesManager 
{
   public static final String HEADER = "%PID%";
   
   public abstract String getFrameworkResourcesImpl();   
}
