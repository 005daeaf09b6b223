/*
 * Evaluates the keyword attribute as a condition against the request's template bean and prints
 * the result as the literal text true or false. ConditionTag compares its trimmed body with
 * exactly that text, so this tag's output can drive an enclosing condition tag.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateParser;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag has boolean identified value of a template parameter
 *  @see TemplateProcessing
 **/

public class ConditionIsTrueTag extends TagSupport {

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
       boolean b = TemplateParser.evaluateConditional(keyword,template);
       pageContext.getOut().write(String.valueOf(b));
     }
     catch(Exception e) {
       // On any error nothing is written, so an enclosing condition tag sees an empty body and
       // sets its condition to false.
       FrameworkLogger.println("Error in conditionIsTrue tag: "+e);
     }
     return SKIP_BODY;
   }

}
