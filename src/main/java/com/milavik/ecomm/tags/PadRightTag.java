/*
 * Writes a keyword's value padded on the right to a given length with a given pad value. A
 * PADRIGHT expression is evaluated by the TemplateProcessing bean that is registered under the
 * name in the ECOMM_BEAN request attribute.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class PadRightTag extends TagSupport
{
   private static final String Header = "%PID%";

   protected String keyword;
   /**
    * Kept as text and inserted into the expression as given, so this tag does no numeric parsing.
    */
   protected String padLength;
   protected String padValue;

   public void setKeyword(String keyword)
   {
      this.keyword = keyword;
   }
   
   public void setPadLength( String padLength)
   {
     this.padLength = padLength;
   }
   
   public void setPadValue( String padValue)
   {
     this.padValue = padValue;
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
          // Keyword code, length 10 and pad value X give PADRIGHT(code,10,X). A null result is
          // written as an empty string, and failures are logged.
          String val = tp.getValue("PADRIGHT("+this.keyword+","+this.padLength+","+this.padValue+")");
          if( val == null)
             val = "";
          pageContext.getOut().write( val);
		  }
		  catch( Exception e)
		  {
		    FrameworkLogger.println( "Error in padRight tag: " + e);
		  }
		  return SKIP_BODY;
   }
}
