/*
 * Acts as the else branch inside an enclosing if tag. Its body is evaluated into a buffer only
 * when the parent's condition is false, and after that single evaluation the buffer is copied to
 * the enclosing writer.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IfElseTag extends BodyTagSupport
{
	private static final String Header = "%PID";

	IfTag parent = null;

	public int doStartTag() throws JspTagException
	{
		parent = (IfTag)findAncestorWithClass( this, IfTag.class);
		if( parent == null)
		throw new JspTagException("The else tag must be inside an if tag.");

		// The parent must already hold a condition, so the condition tag has to come before this
		// tag inside the if tag.
		if( !parent.hasCondition())
		throw new JspTagException("The condition tag must come before the else tag.");

		if( !parent.getCondition())
		return EVAL_BODY_BUFFERED;
		else
		return SKIP_BODY;
	}

	public int doAfterBody()
	{
		// Uses the parent found in doStartTag. Returning SKIP_BODY afterwards means the body is
		// evaluated only once.
		if( !parent.getCondition())
		{
		try
		{
		BodyContent bc = getBodyContent();
		bc.getEnclosingWriter().write( bc.getString());
		}
		catch( IOException e)
		{
		FrameworkLogger.println( "Error in the else tag: " + e);
		}
		}
		return SKIP_BODY;
	}
}
