/*
 * Writes the result of a FORMAT expression to the page. The expression is built from the bean
 * value and the format string and evaluated by the TemplateProcessing object that is stored in
 * request scope under the name held in the ECOMM_BEAN attribute.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class FormatTag extends TagSupport
{
   private static final String Header = "%PID%";

   protected String beanValue;
   protected String beanFormat;

   public void setBeanValue(String beanValue)
   {
      this.beanValue = beanValue;
   }
   
   /**
    * Stores the format argument, but the JSP attribute that reaches it is named trimChar, so pages
    * pass the format under that name.
    */
   public void setTrimChar( String beanFormat)
   {
     this.beanFormat = beanFormat;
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
          // For beanValue price and format 0.00, the expression evaluated is FORMAT(price,0.00). A
          // null result is written as an empty string.
          String val = tp.getValue("FORMAT("+this.beanValue+","+this.beanFormat+")");
          if( val == null)
             val = "";
          pageContext.getOut().write( val);
		  }
		  catch( Exception e)
		  {
		    FrameworkLogger.println( "Error in format tag: " + e);
      }
      return SKIP_BODY;
   }
}
