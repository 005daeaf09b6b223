package com.milavik.ecomm.tags;

import com.milavik.ecomm.ECommKeywords;
import com.milavik.ecomm.util.FrameworkLogger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag writes the script-encoded form of the given value
 **/

public class EncodeScriptValueTag extends TagSupport {

    private static final String HEADER =
        "%PID%";

  /*
   *   WEB CONTAINER CLASS FIELDS
   */

  protected String value;   

  /*
   * METHODS CALLED BY THE CONTAINER
   */

  public void setValue(String value)
           { this.value = value; }

   /**
    * This tag encodes the literal value attribute directly, so unlike the bean-based tags it needs
    * no ecommBean tag.
    */
   public int doStartTag() throws JspTagException {
     try {
       String val = ECommKeywords.encodeScriptChars(value);
       // A null result renders as empty text; any error is only logged.
       if (val == null)
         val = "";
       pageContext.getOut().write(val);
     }
     catch(Exception e) {
       FrameworkLogger.println("Error in encodeScriptValue tag: "+e);
     }
     return SKIP_BODY;
   }


}
