package com.milavik.ecomm.util;

import com.milavik.ecomm.web.DefaultTemplateProcessing;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
* This class encapsulates a resource that has no knowledge of template processing
**/
public class DataContainer extends DefaultTemplateProcessing
{
	public static final String Header = "%PID%";
	/**
	* static parameter holder
	**/
	private static final Class [] PARAMETERS = new Class [0];
	private static final Object [] ARGUMENTS = new Object [0];

	/**
	 * Shared by all instances, so every access is synchronized. Keys hold class, method name and
	 * parameter types, so different resource classes never collide.
	 */
	private static HashMap methods = new HashMap();

	private Object resource;

	/**
	* use this object as its own resource
	**/
	protected DataContainer()
	{
		super();
		resource = this;
	}//DataContainer

	/**
	* create with the resource object
	**/
	public DataContainer( Object dataSourceObject  )
	{
		super();
		resource = dataSourceObject;
	}//DataContainer

	/**
	* method used to get data
	**/
	public final String getValue( String key )
	{
		/*
		* Get the parameter information for get
		*/
		MethodStuff methodStuff = new MethodStuff( "get", key );
		/*
		 * Now invoke the method
		*/
		return (String)invokeMethod( methodStuff.getMethodName(),
			methodStuff.getParameters(), methodStuff.getArguments() );
	}//getValue

	private static class MethodStuff
	{
		private Class [] parameters = PARAMETERS;
		private Object [] arguments = ARGUMENTS;
		private String methodName;
	
		/**
		* return the parameters
		**/
		public Class[] getParameters()
		{
			return parameters;
		}//getParameters
	
		/**
		* return the arguments
		**/
		public Object[] getArguments()
		{
			return arguments;
		}//getArguments()
	
		/**
		* return the method name
		**/
		public String getMethodName()
		{
			return methodName;
		}//getMethodName
	
		///////////////////////////////////////////////////////////////
		/**
		* create the method parameters by parsing the keyword to check
		* for a ":"
		**/
		public MethodStuff( String prefix, String info )
		{
            /*
             * If keyword contains a ":" then process keyword as
             * the first parameter and its data as the argument
            */
			int delimeterIndex = info.indexOf( ":" );
			if ( delimeterIndex > -1 )
			{
				Class [] parameters = { info.getClass() };
				Object [] arguments = { info.substring( delimeterIndex + 1 ) };
				this.parameters = parameters;
				this.arguments = arguments;
				// Only the first colon splits, so the argument may contain further colons.
				info = info.substring( 0, delimeterIndex );
			}
			methodName = prefix + info; 
		}//MethodStuff()
	
	}//MethodStuff

	/**
	* method used to get data inside a repeat
	**/
	public final String getRepeatValue( String record, String key )
	{
		/*
		 * First setup the parameters for get
		*/
		Class [] parameters = { key.getClass() };
		Object [] arguments = { key };
		/*
		 * Now invoke the method
		*/
		return (String)invokeMethod( "get" + record, parameters, arguments );
	}//getRepeatValue

	/**
	* method used to check a condition
	**/
	public final boolean conditionIsTrue( String key )
	{
		/*
		 * Get the parameter information for is
		*/
		MethodStuff methodStuff = new MethodStuff( "is", key );
			
		// invoke boxes primitive returns, so a boolean isX() arrives as a Boolean. Null means the
		// method is missing or failed.
		Boolean response = (Boolean)invokeMethod( methodStuff.getMethodName(),
				methodStuff.getParameters(), methodStuff.getArguments() );
		if ( response == null )
		{
			return false;
		}
		else
		{
			return response.booleanValue();
		}
	}//conditionIsTrue

	/**
	* method used to check for record availablility
	**/
	public final boolean recordIsAvailable( String key )
	{
		/*
		 * Get the parameter information for hasNext
		*/
		MethodStuff methodStuff = new MethodStuff( "hasNext", key );
			
		Boolean response = (Boolean)invokeMethod( methodStuff.getMethodName(),
				methodStuff.getParameters(), methodStuff.getArguments() );
		if ( response == null )
			return false;
		else
			return response.booleanValue();
	}//recordIsAvailable()

	/**
	 * Ask the resource whether the repeat interval applies to the record;
	 * falls back to the default when the resource has no such method.
	 */
	public final boolean checkRepeatInterval( String record, int interval )
	{
		/*
		 * First setup the parameters for check
		*/
		Integer intervalObject = new Integer( interval );
		// Looks up a method taking a primitive int. invoke unboxes the Integer argument.
		Class [] parameters = { int.class };
		Object [] arguments = { intervalObject };
		/*
		 * Now invoke the method
		*/
		Boolean response = (Boolean) invokeMethod( "check" + record + "Interval", parameters, arguments );
		// A null response (no such method or a failure) falls back to the default behavior.
		if ( response == null ) 
			return super.checkRepeatInterval( record, interval );
		else
			return response.booleanValue();	
	}//checkRepeatInterval()
	
	/**
	* Method to return the length of a repeat
	**/
	public final int getTotalRepeatCount( String recordIdentifier )
	{
		/*
		 * Need to invoke get<record>Count on the target object.
		*/
		MethodStuff methodStuff = new MethodStuff( "get" + recordIdentifier + "Count", "" );
		Integer response = (Integer)invokeMethod( methodStuff.getMethodName(), 
			methodStuff.getParameters(), methodStuff.getArguments() );
		if ( response == null )
			return super.getTotalRepeatCount( recordIdentifier );
		else
			return response.intValue();
	}//getTotalRepeatCount(String)

	/**
	* this method will turn strings into method calls with arguments
	* this simplifies our template processing efforts
	**/
	private Object invokeMethod( String methodName, Class [] parameterTypes, Object[] arguments )
	{
		// Resource methods must be public, because getMethod finds only public methods.
		StringBuffer methodSignature = new StringBuffer( resource.getClass().getName() );
		methodSignature.append( "." );
		methodSignature.append( methodName );
		for ( int i = 0 ; i < parameterTypes.length ; i++ )
		{
			methodSignature.append( " " );
			methodSignature.append( parameterTypes[i].getName() );
		}
		
		String signature = methodSignature.toString();

		try
		{
			Object temp;
			synchronized ( methods ) { temp = methods.get( signature ); }
			Method method;
			if ( temp == null )
			{
				method = resource.getClass().getMethod( methodName, parameterTypes );
				synchronized ( methods ) { methods.put( signature, method ); }
			}
			else
			{
				method = (Method) temp;			
			}
			if ( method == null ) {
				return null;
			}

			// Exceptions thrown by the resource method end in the Throwable handler and give null.
			return method.invoke( resource, arguments );
		}
		catch ( NoSuchMethodException e )
		{
			/*
			* do not worry about this since not everything will be implemented
			* as a method.  Cache the failure.
			**/
			synchronized ( methods ) { methods.put( signature, null ); }
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
		// Every failure path returns null. Callers treat null as false or as the default.
		return null;
	}//invokeMethod()

///////////////////////////////////////////////////////////////////////////
	/**
	* test harness
	**/
	public static void main( String [] arg )
	{
		TestResource dcr = new TestResource();
		
		DataContainer pr = new DataContainer( dcr );
		
		System.out.println( "pr.conditionIsTrue( \"True\" ) = " + pr.conditionIsTrue( "True" ) );
		System.out.println( "pr.conditionIsTrue( \"False\" ) = " + pr.conditionIsTrue( "False" ) );
		
		System.out.println( "pr.getValue( \"TestValue\" ) = " + pr.getValue( "TestValue" ) );
		System.out.println( "pr.getValue( \"NotThere\" ) = " + pr.getValue( "NotThere" ) );

		System.out.println( "pr.conditionIsTrue( \"no\" ) = " + pr.conditionIsTrue( "no" ) );
		
		System.out.println( "pr.getRepeatValue( \"Test\", \"Value\" ) = " + pr.getRepeatValue( "Test", "Value" ) );
		
		System.out.println( "pr.recordIsAvailable( \"Account\" ) = " + pr.recordIsAvailable( "Account" ) );
		
		System.out.println( "pr.getTotalRepeatCount( \"Account\" ) = " + pr.getTotalRepeatCount( "Account" ) );

		System.out.println( "pr.checkRepeatInterval( \"Account\" ) = " + pr.checkRepeatInterval( "Account", 2 ) );
	}//main()
	
	private static class TestResource
	{
		public String getTestValue()
		{
			System.out.println( "getTestValue" );
			return "This is the test value.";
		}
		
		public String getTest( String keyword )
		{
			System.out.println( "getTest( \"Value\" )" );
			return "This is the test:value.";
		}
		
		public boolean isTrue()
		{
			System.out.println( "isTrue" );
			return true;
		}
		
		public boolean isFalse()
		{
			System.out.println( "isFalse" );
			return false;
		}
	
		public boolean hasNextAccount()
		{
			System.out.println( "hasNextAccount" );
			return true;
		}
	
		public int getAccountCount()
		{
			System.out.println( "getAccountCount" );
			return 15;
		}
		
		public boolean checkAccountInterval( int i )
		{
			System.out.println( "checkHistoryInterval" );
			return true;
		}
		
	}//TestResource
///////////////////////////////////////////////////////////////////////////

}//DataContainer
