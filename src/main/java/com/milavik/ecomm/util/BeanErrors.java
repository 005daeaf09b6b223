package com.milavik.ecomm.util;

import com.milavik.ecomm.web.DefaultTemplateProcessing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class performs processing of information for the Error repeat.
 * Any errors added to this class will be output when the Error repeat is called.
 */					
public class BeanErrors extends DefaultTemplateProcessing
{	
	public static final String Header = "%PID%";
	private static final String ERROR_DESC = "ErrorDesc:";
	private static final String ERROR_CODE = "ErrorCode:";

	/**
	 * Maps a property name to its BeanError objects in the order added; every list holds at least
	 * one error.
	 */
	private HashMap errors;
	/**
	* properties used to remember the errors iterated over
	* they are maintained across method calls
	**/
	private String key = null;
	private ArrayList errArr = null;
	private int arrIdx = -1;

	Iterator keyIterator = null;

    public static final String GLOBAL_ERROR = "ERR";

	public BeanErrors()
	{
		super();
		errors = new HashMap();
	}

	public void add( String property, BeanError err )
	{
		ArrayList tempErrArr = (ArrayList)errors.get( property );
		if ( tempErrArr == null ) {
			tempErrArr = new ArrayList();
		}
		tempErrArr.add( err );
		errors.put( property, tempErrArr );
	}//add()

	public void clear()
	{
		errors.clear();
	}//clear()

	/**
	* add support for accessing Errors like repeats
	**/
	public boolean recordIsAvailable( String recordIdentifier )
	{
		try
		{
			// "Error" walks every property; "Error:name" walks only that property, and 6 is the
			// length of "Error:".
			if ( recordIdentifier.equals( "Error" ) )
			{
				return hasNextError();
			}
	
			if ( !recordIdentifier.startsWith( "Error:" ) ) {
				return false;
	        }
	    
			return hasNextError( recordIdentifier.substring( 6 ) );
		}
		catch (Throwable e)
		{
			// Any exception, such as one from a null identifier, ends the repeat with false.
			e.printStackTrace();
		}
		return false;
	}//recordIsAvailable()

	/**
	* this method will determine if any errors are available
	* This version has been modified to iterate all property keys
	* and give an overview of the error iteration object
	**/
	public boolean hasNextError()
	{
		if ( isError() ) 
		{
			/*
			* Start iterating the property keys on the first call
			*/
			if ( keyIterator == null )
			{
				// The key iterator is created on the first call of a loop and cleared when all
				// keys are done, so the next loop starts over.
				keyIterator = errors.keySet().iterator();
				if ( keyIterator.hasNext() )
				{
					key = (String)keyIterator.next();
				}
			}
			
			// key is null once a property's errors are used up; then take the next property, or
			// end the loop and reset.
			if ( key == null )
			{
				if ( !keyIterator.hasNext() ) 
				{
					keyIterator = null;
					key = null;
					return false;
				}
				else
					key = (String)keyIterator.next();
			}
			// Recursion moves to the next property; its depth is bounded by the number of
			// properties.
			if ( hasNextError( key ) )
				return true;
			else
				return hasNextError();
		}
		else
		{
			return false;
		}
	}//hasNextError()

	/**
	* this method will determine if any errors are available for this property
	* this version perserves the old implementation when a property was passed
	* in for iteration
	**/
	public boolean hasNextError( String property )
	{		
		/*
			If we are starting a loop for an errorArr then reset arrIdx since it
			hasn't been done. Then if the property is in error retrieve the errors
		*/
		if ( errArr == null )
		{
			// The property is read only when a loop starts; while errArr is set, later calls
			// continue that list whatever property they pass.
			arrIdx = -1;

			if ( isError( property ) )
			{
				errArr = (ArrayList)errors.get( property );
			}
		}
		
		// Pre-increment leaves arrIdx on the current error, 0 after the first true, for getError
		// to read.
		if ( errArr != null && ++arrIdx < errArr.size() )
		{
			/*
				We have an errArr and we haven't gone beyond the end
			*/
			return true;
		}
		else
		{
			/*
			 * reset the index for next time
			 */
			errArr = null;
			arrIdx = -1;
			// Clearing key tells hasNextError() to move on to the next property.
			key = null;
			return false;
		}
	}//hasNextError()

	/**
	* Method added to support booleans
	**/
	public boolean conditionIsTrue( String condition )
	{
		if ( condition.equals( "Empty" ) )
		{
			return isEmpty();
		}

		if ( condition.equals( "Error" ) )
		{
			return isError();
		}

		// This test cannot match "ErrorCode:" keys, since their sixth character differs.
		if ( condition.startsWith( "Error:" ) )
		{
			return isError( condition.substring( 6 ) );
		}

		if ( condition.startsWith( ERROR_CODE ) )
		{
			return isErrorCode( condition.substring( ERROR_CODE.length() ) );
		}
		
		return false;
	}//conditionIsTrue()

	public boolean isEmpty()
	{
		return errors.isEmpty();
	}//isEmpty();
	
	public boolean isError()
	{
		return !errors.isEmpty();
	}//isError()

	public boolean isError ( String property )
	{
		return errors.containsKey( property );
	}//isError()

	/**
	 * This method will check the errorCode of the BeanError objects stored 
	 * and report back whether one of them matches the requested errorCode 
	 * String. And object BeanError must implement one method: <br> 
	 * public String getErrorCode() 
	 */
	public boolean isErrorCode ( String errorCode )
	{
		boolean errorResourceFound = false;			

		Iterator it = errors.keySet().iterator();
		
		// Stops at the first error whose code equals errorCode; a null errorCode throws
		// NullPointerException.
		while ( it.hasNext() && !errorResourceFound ) {
			ArrayList errorBeans = (ArrayList)errors.get( it.next() );
			Iterator itErrors = errorBeans.iterator();		
			
			while (itErrors.hasNext() && !errorResourceFound ) {
			    BeanError beanError = (BeanError)itErrors.next();
				if ( errorCode.equals( beanError.getErrorCode() ) )
					errorResourceFound = true;
			}
		}	
		
		return errorResourceFound;
	}//isErrorCode()	
	
	/**
	* property should be the property of the requested Error
	**/
	public String getErrorDesc( String property )
	{
		ArrayList al = (ArrayList)errors.get( property );
		if ( al == null )
			return "";
		
		// Only the first error added for the property is used.
		BeanError be = (BeanError)al.get( 0 );
		if ( be == null )
			return "";
		
		try
		{
			return be.getErrorDesc();
		}
		catch (Exception e)
		{
			return "";
		}
	}//getErrorDesc()

	/**
	 * Gets the errorCode associated with the first BeanError object found
	 * that has the requested property String. 
	 *
	 * @param property the String key for requested BeanError.
	 */	
	public String getErrorCode( String property )
	{
		ArrayList al = (ArrayList)errors.get( property );
		if ( al == null )
			return "";
		
		BeanError be = (BeanError)al.get( 0 );
		if ( be == null )
			return "";
		
		return be.getErrorCode();
	}//getErrorCode()
	
	/**
	* add support to get error description
	**/
	public String getValue( String keyword )
	{
		if (keyword.startsWith( ERROR_DESC ))
		{
			return getErrorDesc( keyword.substring( ERROR_DESC.length() ) );
		}
		else if (keyword.startsWith( ERROR_CODE ))
		{
			return getErrorCode( keyword.substring( ERROR_CODE.length() ) );			
		}
		else
		{
			return super.getValue( keyword );
		}
	}//getValue()

	/**
	* method used to get data inside a repeat
	**/
	public String getRepeatValue( String record, String keyword )
	{
		if ( record.equals( "Error" ) || record.startsWith( "Error:" ) )
		{
			// "Code" and "Desc" read the current error of the open Error loop; any other keyword
			// gives null.
			return getError( keyword );
		}

		return null;
	}//getRepeatValue()

	/**
	* This method will be used to retrieve error data.
	* It assumes that hasNextError() has been called to dirty up
	* property values from the error Collections
	**/
	public String getError( String attr )
	{
		try
		{
			if ( attr.equals( "Code" ) )
			{
				return ((BeanError)errArr.get( arrIdx )).getErrorCode();
			}
			else if ( attr.equals( "Desc" ) )
			{
				return ((BeanError)errArr.get( arrIdx )).getErrorDesc();
			}
		}
		catch (Exception ex)
		{
			// Outside a loop errArr is null; the exception is printed and null returned.
			ex.printStackTrace();
		}

		return null;
	}//getError()

}//BeanErrors
