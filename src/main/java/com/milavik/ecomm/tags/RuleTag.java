/*
 * Evaluates a rule lookup through TemplateProcessing.getValue and writes the result to the page.
 * The lookup string is made from the rules file and an optional keyword. The TemplateProcessing
 * object is the request attribute named by "ECOMM_BEAN", and any error is logged instead of
 * thrown.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class RuleTag extends TagSupport { 
	protected String rulesFile;
	/**
	 * Optional; while it is null, the keyword part is left out of the lookup string.
	 */
	protected String keyword = null;

	public void setRulesFile(String rulesFile) {
		this.rulesFile  = rulesFile;
	}

	public void setKeyword(String keyword) {
		this.keyword  = keyword;
	}
	
	@Override
	public int doStartTag() throws JspTagException 
	{
		String ecb = (String) pageContext.getAttribute("ECOMM_BEAN", PageContext.REQUEST_SCOPE);				
		if (ecb == null) {
			throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
		}
				
		try 
		{
			TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute(ecb, PageContext.REQUEST_SCOPE);
			String val = null;
			StringBuffer sb = new StringBuffer();
			
			// With rulesFile r.xml the string is "RULE:r.xml"; if keyword K is also set, it
			// becomes "RULE:r.xml:K".
			sb.append("RULE:").append(rulesFile);
			if (keyword != null) {
				sb.append(":").append(keyword);
			}
			val = tp.getValue(sb.toString());
			if (val == null) val = "";
			pageContext.getOut().write(val);
		}
		catch(Exception e) {
			FrameworkLogger.println("Error in rule tag: " + e);
		}
		return SKIP_BODY;
	}
}
