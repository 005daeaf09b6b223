/*
 * Builds a ServletConfig from a ServletContext alone: the init parameter lookup, the parameter
 * names and the servlet name all return null, and getServletContext returns the context given to
 * the constructor, which rejects null with IllegalArgumentException.
 */
package com.milavik.ecomm;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/** A ServletConfig that holds only a ServletContext and no init parameters. */
class PartialServletConfig implements ServletConfig {
	private ServletContext servletContext;
		
	public PartialServletConfig(ServletContext servletContext) {
		if (servletContext == null) {
			throw new IllegalArgumentException("Argument \"servletContext\" is null.");
		}
		this.servletContext = servletContext;
	}
		
	public String getInitParameter(String name) {
		return null;
	}
		
	public Enumeration getInitParameterNames() {
		return null;
	}
		
	public ServletContext getServletContext() {
		return servletContext;	
	}
		
	public String getServletName() {
		return null;
	}
}
