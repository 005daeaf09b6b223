package com.milavik.ecomm.util;

/**
 * Installs the caching transformer factory as the JAXP TransformerFactory.
 */
public class XSLTCachingAppInitObject {
	public static final String Header = "%PID%";

/**
 * This sets a JVM-wide system property, so later TransformerFactory.newInstance() lookups get the
 * caching factory; factories created earlier are unaffected.
 */
public XSLTCachingAppInitObject() {
	super();

    // Set the system property to use our specialized caching transformer factory instance.
    System.setProperty("javax.xml.transform.TransformerFactory",  
                "com.milavik.ecomm.util.CachingTransformerFactory");

}
}
