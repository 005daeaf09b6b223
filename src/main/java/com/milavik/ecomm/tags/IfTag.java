/*
 * Holds the boolean that nested then and else tags read through findAncestorWithClass. Setting the
 * condition also marks it as present, and the tag's own body is always included without buffering.
 */
package com.milavik.ecomm.tags;

import javax.servlet.jsp.tagext.TagSupport;

public class IfTag extends TagSupport
{
   private static final String Header = "%PID%";

   private boolean condition;
   private boolean hasCondition = false;

   public void setCondition(boolean flag)
   {
      this.condition = flag;
      this.hasCondition = true;
   }

   public boolean getCondition()
   {
      return this.condition;
   }

   public void setHasCondition( boolean flag)
   {
      this.hasCondition = flag;
   }

   public boolean hasCondition()
   {
      return hasCondition;
   }

   public int doStartTag()
   {
      return EVAL_BODY_INCLUDE;
   }
}
