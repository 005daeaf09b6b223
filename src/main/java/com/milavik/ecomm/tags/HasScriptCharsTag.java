/*
 * Writes the text true or false depending on whether the request's TemplateProcessing bean reports
 * the HAS_SCRIPTCHARS condition for the given keyword. The bean is found through the ECOMM_BEAN
 * request attribute.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class HasScriptCharsTag extends TagSupport
{
   private static final String Header = "%PID%";

   protected String keyword;

   public void setKeyword(String keyword)
   {
      this.keyword = keyword;
   }
   
   public int doStartTag() throws JspTagException
   {
       String ecb = (String)pageContext.getAttribute("ECOMM_BEAN", PageContext.REQUEST_SCOPE );
       if( ecb == null)
       throw new JspTagException("The ecommBean tag must be set before any other ecomm "+
                                    "tag can be used.");


       try
       {
          TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute( ecb,
                                                    PageContext.REQUEST_SCOPE);
          // Prefix and keyword are joined with a colon, so keyword email gives
          // HAS_SCRIPTCHARS:email. String.valueOf then turns the boolean result into the text that
          // is written.
          pageContext.getOut().write( String.valueOf( tp.conditionIsTrue( "HAS_SCRIPTCHARS:"+keyword)));
		}
		catch( Exception e)
		{
		FrameworkLogger.println( "Error in hasScriptChars tag: " + e);
      }
      return SKIP_BODY;
   }
}
