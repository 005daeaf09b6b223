/*
 * Prints a template parameter formatted as currency, by asking the request's TemplateProcessing
 * bean for the key CURRENCY(keyword). The bean is located through the name the ecommBean tag
 * stored in request scope, and a null result prints as nothing.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag has currency identified value of a template parameter
 *  @see TemplateProcessing
 **/

public class CurrencyTag extends TagSupport {

    private static final String Header =
        "%PID%";

  /*
   *   WEB CONTAINER CLASS FIELDS
   */

  protected String keyword;   

  /*
   * METHODS CALLED BY THE CONTAINER
   */

  public void setKeyword(String keyword)
           { this.keyword = keyword; }

   public int doStartTag() throws JspTagException {
     String beanName = (String)pageContext.getAttribute(EcommBeanTag.ECOMM_BEAN,PageContext.REQUEST_SCOPE);
     if (beanName == null)
       throw new JspTagException(EcommBeanTag.ECOMM_BEAN_ERROR);
     try {
       TemplateProcessing template = (TemplateProcessing)pageContext.getAttribute(beanName,PageContext.REQUEST_SCOPE);
       // For keyword total the lookup key is CURRENCY(total); any formatting happens inside
       // getValue, and a keyword that was never set gives CURRENCY(null).
       String val = template.getValue("CURRENCY("+keyword+")");
       if (val == null)
         val = "";
       pageContext.getOut().write(val);
     }
     catch(Exception e) {
       FrameworkLogger.println("Error in currency tag: "+e);
     }
     return SKIP_BODY;
   }

}
