package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag represents the client config value for a configuration
 *        setting for the installed client
 *  @see TemplateProcessing
 **/

public class ClientConfigValueTag extends TagSupport {

    private static final String Header =
        "%PID%";

  /*
   *   WEB CONTAINER CLASS FIELDS
   */

  protected String key;   

  /*
   * METHODS CALLED BY THE CONTAINER
   */

  public void setKey(String key)
           { this.key = key; }

   /**
    * Writes the client config value named by key, or nothing when it is absent or the lookup
    * fails.
    */
   public int doStartTag() throws JspTagException {
     String beanName = (String)pageContext.getAttribute(EcommBeanTag.ECOMM_BEAN,PageContext.REQUEST_SCOPE);
     // This check is outside the try, so a missing ecommBean tag fails the page rather than only
     // being logged.
     if (beanName == null)
       throw new JspTagException(EcommBeanTag.ECOMM_BEAN_ERROR);
     try {
       TemplateProcessing template = (TemplateProcessing)pageContext.getAttribute(beanName,PageContext.REQUEST_SCOPE);
       // For example, key "theme" asks for "CLIENTCFGVAL:theme"; an unset key becomes
       // "CLIENTCFGVAL:null".
       String val = template.getValue("CLIENTCFGVAL:"+key);
       // Writing null would throw, so an absent value writes nothing.
       if (val == null)
         val = "";
       pageContext.getOut().write(val);
     }
     catch(Exception e) {
       FrameworkLogger.println("Error in clientConfigVal tag: "+e);
     }
     return SKIP_BODY;
   }


}
