/*
 * Writes the tag's value attribute to the page after ECommKeywords.filterScriptChars processes it.
 * A null result is written as an empty string, and any failure while filtering or writing is
 * logged while the page keeps rendering.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.ECommKeywords;
import com.milavik.ecomm.util.FrameworkLogger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class FilterScriptValueTag extends TagSupport
{
  private static final String HEADER = "%PID%";

  protected String value;

  public void setValue(String value)
  {
    this.value = value;
  }

  public int doStartTag() throws JspTagException
  {
    try
    {
      String val = ECommKeywords.filterScriptChars( value);
      if( val == null)
         val = "";
      pageContext.getOut().write( val);
    }
    catch( Exception e)
    {
      FrameworkLogger.println( "Error in filterScriptValue tag: " + e);
    }
    return SKIP_BODY;
  }
}
