/*
 * Holds an optional servlet request and a map of loaded beans for subclasses, and offers a static
 * helper that creates objects by class name through reflection.
 */
package com.milavik.ecomm.util;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class BeanBuilder
{
    public static final String Header  = "%PID%";
    protected HttpServletRequest request;
    protected HashMap loadedBeans =  new HashMap();

    public BeanBuilder(HttpServletRequest req)
    {
        request = req;
    }

    public BeanBuilder()
    {
    }


    protected static HashMap noCall = new HashMap();

    /**
     * Trims the class name, loads the class and calls its no-argument constructor. A missing class
     * or a failed construction is rethrown as a RuntimeException naming the class.
     */
    protected static Object getInstance(String className)
    {
        Class classObject;

        try
        {
            classObject = Class.forName(className.trim());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Class " + className + " not found.");
        }

        try
        {
            return classObject.newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Class " + className + " could not be instantiatied.  " +
                                       "Exception:  " + e.toString());
        }
    }



}
