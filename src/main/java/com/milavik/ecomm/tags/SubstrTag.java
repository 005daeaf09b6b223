/*
 * Builds a SUBSTR expression from a keyword, a start index and an optional end index, evaluates it
 * with TemplateProcessing.getValue and writes the result to the page. The TemplateProcessing
 * object is the request attribute named by "ECOMM_BEAN". Errors are logged instead of thrown.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class SubstrTag  extends TagSupport { 
	protected String keyword;
	protected String startIndex;
	/**
	 * Optional; while it is null, only the start index is passed to the expression.
	 */
	protected String endIndex = null;
	private static final String Header = "%PID%";
	
	public void setKeyword(String keyword) {
		this.keyword  = keyword;
	}

	public void setStartIndex(String startIndex) {
		this.startIndex  = startIndex;
	}

	public void setEndIndex(String endIndex) {
		this.endIndex  = endIndex;
	}
	
	@Override
	public int doStartTag() throws JspTagException {

		String ecb = (String) pageContext.getAttribute("ECOMM_BEAN", PageContext.REQUEST_SCOPE);				
		if (ecb == null) {
			throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
		}
				
		try {
			TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute(ecb, PageContext.REQUEST_SCOPE);
			// Indices stay strings and are copied in as written. For example, NAME with 0 gives
			// "SUBSTR(NAME,0)", and NAME with 0 and 3 gives "SUBSTR(NAME,0,3)".
			String tpKeyword = "SUBSTR(" + keyword + "," + startIndex;

			if (endIndex != null) {
				tpKeyword +=  "," + endIndex;
			}
				
			tpKeyword += ")";
			String val = tp.getValue(tpKeyword);
			if (val == null) val = "";
			pageContext.getOut().write(val);
		}
		catch(Exception e) {
			FrameworkLogger.println("Error in substr tag: " + e);
		}
		return SKIP_BODY;
	}
}
