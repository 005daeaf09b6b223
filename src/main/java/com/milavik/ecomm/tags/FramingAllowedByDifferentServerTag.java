/*
 * Writes the FRAMING_ALLOWED_BY_DIFFERENT_SERVER keyword value from the request's
 * TemplateProcessing object. That object is found through the bean name stored in the ECOMM_BEAN
 * request attribute, so an ecommBean tag must run earlier in the request.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class FramingAllowedByDifferentServerTag extends TagSupport
{
	public static final String Header = "%PID%";

	public int doStartTag() throws JspTagException
	{
		String ecb = (String)pageContext.getAttribute("ECOMM_BEAN", PageContext.REQUEST_SCOPE );
		// With no bean name registered, the page fails here instead of logging and continuing.
		if( ecb == null)
		throw new JspTagException("The ecommBean tag must be set before any other ecomm "+
						"tag can be used.");


		try
		{
			TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute( ecb,
												PageContext.REQUEST_SCOPE);
		   pageContext.getOut().write( tp.getValue( "FRAMING_ALLOWED_BY_DIFFERENT_SERVER"));
		}
		catch( Exception e)
		{
			FrameworkLogger.println( "Error in framingAllowedByDifferentServer tag: " + e);
		}
		return SKIP_BODY;
	}
}
