package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag evaluates to boolean true 
 *        when the parameter contains the value keyword.
 **/

public class ContainsTag extends TagSupport {

    private static final String Header =
        "%PID";//$NON-NLS-1$

  /*
   *   WEB CONTAINER CLASS FIELDS
   */

  protected String keyword;   
  protected String value;

  /*
   * METHODS CALLED BY THE CONTAINER
   */

  public void setKeyword(String keyword)
           { this.keyword = keyword; }

  public void setValue(String value)
          { this.value = value; }

   /**
    * Writes "true" or "false" for whether the parameter named by keyword contains value.
    */
   public int doStartTag() throws JspTagException {
     String beanName = (String)pageContext.getAttribute(EcommBeanTag.ECOMM_BEAN,PageContext.REQUEST_SCOPE);
     // A missing ecommBean tag fails the page; later errors are only logged and write nothing.
     if (beanName == null)
       throw new JspTagException(EcommBeanTag.ECOMM_BEAN_ERROR);
     try {
       TemplateProcessing template = (TemplateProcessing)pageContext.getAttribute(beanName,PageContext.REQUEST_SCOPE);
       // Single quotes become double quotes so a quoted literal can be passed, e.g. keyword "sku",
       // value 'ab' gives CONTAINS(sku,"ab"). A missing value attribute throws here and is only
       // logged.
       pageContext.getOut().write(String.valueOf(template.conditionIsTrue("CONTAINS("+keyword+","+value.replace('\'','"')+")")));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
     }
     catch(Exception e) {
       FrameworkLogger.println("Error in contains tag: "+e);//$NON-NLS-1$
     }
     return SKIP_BODY;
   }


}
