/*
 * Repeats its body for as long as the TemplateProcessing object reports the given record as
 * available. doStartTag looks up that object through the "ECOMM_BEAN" request attribute and keeps
 * it in tp, which doAfterBody reuses after each pass. Each pass buffers the body, copies it to the
 * enclosing writer, clears the buffer, and asks recordIsAvailable again. The loop ends only when
 * recordIsAvailable returns false.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class RepeatTag  extends BodyTagSupport { 
	protected String recId;
	/**
	 * Holds the result of the latest recordIsAvailable call; doAfterBody only copies the body out
	 * while it is true.
	 */
	private boolean isAvailable;
	private static final String Header = "%PID%";
	private TemplateProcessing tp = null;

	public void setRecordID(String recId) {
		this.recId  = recId;
	}

	@Override
	public int doStartTag() throws JspTagException {

		String ecb = (String) pageContext.getAttribute("ECOMM_BEAN", PageContext.REQUEST_SCOPE);				
		if (ecb == null) {
			throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
		}
				
		// The object is stored in a field because doAfterBody has no other way to reach it.
		tp = (TemplateProcessing)pageContext.getAttribute(ecb, PageContext.REQUEST_SCOPE);

		// The assignment inside the condition both records the result for doAfterBody and decides
		// whether the body is evaluated at all.
		if (isAvailable = tp.recordIsAvailable(recId))  {
			return EVAL_BODY_BUFFERED;
		}				
		else {
			return SKIP_BODY;
		}
	}

	public int doAfterBody() {
		if (isAvailable) 
		{
			BodyContent bc = getBodyContent();
			try {
      			// Buffered body content goes nowhere by itself; without this write, the output of
      			// each pass would be lost.
      			bc.getEnclosingWriter().write(bc.getString());
      	    } 
			catch (Exception e) {
                FrameworkLogger.println("Error in repeat tag: " + e);
			}
      	    // Clearing the buffer stops text from one pass being written again with the next pass.
      	    bc.clearBody();
      	    
      		// EVAL_BODY_BUFFERED has the same int value as EVAL_BODY_AGAIN, so returning it here
      		// makes the container evaluate the body again.
      		if (isAvailable = tp.recordIsAvailable(recId))  {
      			return EVAL_BODY_BUFFERED;
      		}				
      		else {
      			return SKIP_BODY;
      		}
		}
		else
		{
			return SKIP_BODY;
		}
	}
}
