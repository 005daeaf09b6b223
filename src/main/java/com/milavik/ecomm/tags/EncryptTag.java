/*
 * Replaces its body with the value the template bean returns for RSAENC: followed by the body
 * text, writing that value to the enclosing writer so the raw body does not appear.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *        <P>
 *        This template tag represents the encryption a section of text
 *  @see TemplateProcessing
 **/

public class EncryptTag extends BodyTagSupport {

  private static final String Header =
    "%PID%";

   public int doAfterBody() throws JspTagException {
     String beanName = (String)pageContext.getAttribute(EcommBeanTag.ECOMM_BEAN,PageContext.REQUEST_SCOPE);
     if (beanName == null)
       throw new JspTagException(EcommBeanTag.ECOMM_BEAN_ERROR);
     try {
       TemplateProcessing template = (TemplateProcessing)pageContext.getAttribute(beanName,PageContext.REQUEST_SCOPE);
       BodyContent bc = getBodyContent();
       // Unlike the encrypt-and-sign tag, the body is not trimmed, so leading and trailing
       // whitespace and newlines are part of the key.
       String val = template.getValue("RSAENC:"+bc.getString());
       if (val == null)
         val = "";
       bc.getEnclosingWriter().write(val);
     }
     catch(Exception e) {
       // On failure nothing is written, so the body's place in the page is left empty.
       FrameworkLogger.println("Error in encrypt tag: "+e);
     }
     return SKIP_BODY;
   }

}
