/*
 * Buffers its body, then hands the enclosing IfTag a flag that is true only when the trimmed body
 * text equals true exactly.
 */
package com.milavik.ecomm.tags;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *        <P>
 *        This template tag is used by the ifTag
 **/

public class ConditionTag extends BodyTagSupport {

  private static final String Header =
    "%PID%";

    private IfTag parent = null;

   public int doStartTag() throws JspTagException {
     parent = (IfTag)findAncestorWithClass(this,IfTag.class);
     if (parent == null) {
       throw new JspTagException("The condition tag must be inside an if tag.");
     }
     // The buffered body text is read below and never copied to the page.
     return EVAL_BODY_BUFFERED;
   }


   public int doAfterBody() {
     String bs = getBodyContent().getString().trim();
     // The comparison is case-sensitive, so True, TRUE, yes or an empty body all set false.
     if (bs.equals("true")) {
       parent.setCondition(true);
     } else {
       parent.setCondition(false);
     }
     return SKIP_BODY;
   }


}
