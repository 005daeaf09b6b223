package com.milavik.ecomm.tags;

import javax.servlet.jsp.tagext.TagSupport;

/**
 *        <P>
 *        This template tag represents the ECOMM parameter of the system
 *  @see TemplateProcessing
 **/

public class EcommBeanTag extends TagSupport {

  private static final String Header =
    "$Header:   //vcs.example/archive/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/TAGS/EcommBeanTag.java   1.2   18 Jun 2003 15:15:00   user01  $";
    public static final String ECOMM_BEAN = "ECOMM_BEAN";//$NON-NLS-1$
    public static final String ECOMM_BEAN_ERROR = 
        "The ecommBean tag must be set before any other ecomm tag can be used.";

  /*
   *   WEB CONTAINER CLASS FIELDS
   */

  protected String beanID;

  /*
   * METHODS CALLED BY THE CONTAINER
   */

  public void setBeanID(String beanID)
           { this.beanID = beanID; }

   /**
    * This tag must run before any other ecomm tag in the same request, because they read this
    * attribute to find the bean.
    */
   public int doStartTag() {
     // A null beanID removes the attribute, so later tags throw ECOMM_BEAN_ERROR.
     pageContext.getRequest().setAttribute(ECOMM_BEAN,beanID);
     return SKIP_BODY;
   }


}
