/*
 * Resolves template keys against a wrapped bean by reflection. A key prefixed by the resource name
 * or by currentFormBean is stripped to a property path, which is read through BeanUtils or turned
 * into an is or hasNext method call. recordIsAvailable drives repeats: it stores an iterator over
 * a Collection or array in iterators and its current element in arrayObjects, both keyed by the
 * condition text, and advances it on each call until it runs out. While an element is current,
 * getValueObject and conditionIsTrue resolve keys that start with that condition against the
 * element instead of the bean.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.web.DefaultTemplateProcessing;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This processor looks for javabean in other classes to fill templates.
 */
public final class BeanContainer extends DefaultTemplateProcessing
	{
		public static final String Header = "%PID%";
		private static final Class[] PARAMETERS = new Class[0];
		private static final Object[] ARGUMENTS = new Object[0];
		/**
		 * Shared by every instance and locked on itself; keys join class name, method name and
		 * parameter type names, e.g. "pkg.Bean.isTrue" or "pkg.Bean.getTest java.lang.String".
		 */
		private static HashMap methods = new HashMap();
		
		/**
		 * Prefix a key must start with, besides currentFormBean, to be handled here; when null
		 * every lookup gives null or false.
		 */
		private String resourceName;
		private Object resource;
		
		/**
		 * Per-instance repeat state mapping condition text to the live Iterator of that loop.
		 */
		private HashMap iterators = new HashMap();
		/**
		 * Maps condition text to the element its iterator last returned, so keys inside the loop
		 * can read from it.
		 */
		private HashMap arrayObjects = new HashMap();

		/**
		 * Alias prefix accepted by parseName in place of resourceName.
		 */
		private static final String CURRENT_BEAN = "currentFormBean";
		
		/**
		*	explicitly prevent null construction
		**/
		private BeanContainer()
		{
			super();
		}//BeanContainer
		
		/**
		*	create with the resource object
		**/
		public BeanContainer( String dataSourceName, Object dataSourceObject  )
		{
			super();
			
			resourceName = dataSourceName;
			resource = dataSourceObject;
		}//BeanContainer

		/**
		* method used to get data
		**/
		public String getValue( String key )
		{
			String response = null;
			
			// A null object yields null rather than the text "null".
			Object theObject = getValueObject( key );
			if ( theObject != null )
				response = theObject.toString();
			
			return response;
		}//getValue()

		/**
		* method used to get data
		**/
		public final Object getValueObject( String key )
		{
			
			if ( resourceName == null ) {
				return null;
			}

			// Keys that start with neither resourceName nor currentFormBean resolve to null.
			if ( parseName( key ) == null ) {
				return null;
			}
			
			Object currentObject = null;
			String arrayName = "";
			// Only while a repeat is active can a key name a current element; getArrayName picks
			// the longest active condition the key starts with.
			if ( arrayObjects.size() > 0 )
			{
				arrayName = getArrayName(key);
				if ( arrayName != null )
				{
					currentObject = arrayObjects.get(arrayName);
				}
				else
					currentObject = null;
			}
			
			 String methodName;
			/*
				If currentObject is a common type then it is the getter method otherwise it is a composite
				bean
			 */
			 Object targetObject;
			if ( currentObject != null ) {
				// A String, Integer, Float, Boolean, Date or Calendar element is the value itself,
				// so any path after the condition is ignored.
				if ( isTypeCommon( currentObject ) )
					return currentObject;
				else
				{
					// Drops the condition and one separator: "Bean.Orders.total" minus
					// "Bean.Orders" and the dot leaves "total".
					methodName = key.substring(arrayName.length()+1);
					targetObject = currentObject;
				}
			}
			else {
				methodName = parseName( key );
				targetObject = resource;
			}
			Object response = BeanUtils.get(methodName,targetObject);
			// A null from a getter that exists is replaced by the application's ReplaceNulls
			// setting; a missing getter still yields null.
			if (response == null && BeanUtils.isGetterValid(methodName, targetObject))
			{
				IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
				return fr.getAppCfg().getValue("ReplaceNulls");
			}
			
			return response;
		}//getValueObject()
		

		/**
		* method used to get data inside a repeat
		**/
		public final String getRepeatValue( String record, String key )
		{
			// Checking the joined key first returns null for foreign records before getValue runs.
			if ( parseName( record+"."+key ) == null )
				return null;
			
			return getValue( record+"."+key );
		}//getRepeatValue()

		/**
		* method used to check a condition
		**/
		public final boolean conditionIsTrue( String key )
		{
			String methodName = parseName( key );
			if ( methodName == null )
				return false;
				
			Object targetBean =resource;
			String arrayName = "";
			// Inside a repeat, the path after the condition is evaluated on the current element
			// instead of the bean.
			if ( arrayObjects.size() > 0 )
			{
				arrayName = getArrayName(key);
				if ( arrayName != null )
				{
					targetBean = arrayObjects.get(arrayName);
					methodName = key.substring(arrayName.length()+1);
				}
			}
			
			// For a nested path everything before the last dot is read as a bean path:
			// "customer.vip" reads customer, then calls isVip on it.
			if ( methodName.indexOf(".") > -1 )
			{
				targetBean = BeanUtils.get(methodName.substring(0, methodName.lastIndexOf(".")), targetBean);
				methodName = methodName.substring(methodName.lastIndexOf(".")+1);
			}
			if (targetBean == null )
				return false;
			
			// Turns "vip" into isVip() with no arguments, or "code:A" into isCode(String) called
			// with "A".
			MethodStuff methodStuff = new MethodStuff( "is", methodName );
			
			Boolean response = (Boolean)invokeMethod( targetBean,
						methodStuff.getMethodName(), methodStuff.getParameters(), methodStuff.getArguments() );
			// A missing method or a failed call gives null, which counts as false.
			if ( response == null )
				return false;
			else
				return response.booleanValue();
		}//conditionIsTrue()
		
		/**
		* method used to check for record availablility
		**/
		public final boolean recordIsAvailable( String condition )
		{
			// The trimmed text is the key in both repeat maps, so every call of one loop must use
			// the same condition text.
			condition = condition.trim();
			String key = parseName(condition);
			if ( key == null ) {
				return false;
			}

			if (arrayObjects.size() > 0)
			{
				// An iterator already stored means the loop has started: publish its next element,
				// or on exhaustion drop both entries so a later call starts afresh.
				Iterator localIterator = (Iterator)iterators.get( condition );
				if ( localIterator != null )
				{
					if ( localIterator.hasNext() )
					{
						arrayObjects.put(condition, localIterator.next());
						return true;
					}
					else
					{
						iterators.remove( condition );
						arrayObjects.remove(condition);
						return false;
					}
				}
			}

			// Not started yet: a dotted path splits into the bean holding the record and the
			// record's name.
			Object targetBean = resource;
			String methodName = key;
			if ( methodName.indexOf(".") > -1 )
			{
				String tName =  key.substring(0, key.lastIndexOf("."));
				targetBean = BeanUtils.get(tName, resource);
				methodName = key.substring(key.lastIndexOf(".")+1);
			}
			// The holder did not resolve from the bean, so the path is tried against an enclosing
			// repeat's element and the Collection or array found there is iterated.
			if (targetBean == null )
			{
				String aName = condition.substring(0, condition.lastIndexOf("."));
				if (arrayObjects.size() > 0)
				{
					String arrayName = getArrayName(aName);
					if ( arrayName != null )
					{
						targetBean = arrayObjects.get(arrayName);
						methodName = condition.substring(arrayName.length()+1);
					}
				}
				Iterator localIterator = getIterator( BeanUtils.get(methodName, targetBean) );
			
				if ( localIterator != null )
				{
					// Stored before hasNext is checked so the next call continues this iterator;
					// an empty source removes it again and gives false.
					iterators.put( condition, localIterator );

					if ( localIterator.hasNext() )
					{
						arrayObjects.put(condition, localIterator.next());
						return true;
					}
					else
						iterators.remove( condition );
				}
				return false;
			}
			Boolean response = null;
			// First asks the holder for hasNext plus the name, e.g. "Account" calls
			// hasNextAccount().
			MethodStuff methodStuff = new MethodStuff( "hasNext", methodName );
				
				response = (Boolean)invokeMethod( targetBean,
						methodStuff.getMethodName(), methodStuff.getParameters(), methodStuff.getArguments() );
			
			// No such method or a failed call: fall back to iterating a Collection or array
			// property, read from an enclosing repeat's element when the condition starts with an
			// active one.
			if ( response == null )
			{	
				if (arrayObjects.size() > 0)
				{
					String arrayName = getArrayName(condition);
					if ( arrayName != null )
					{
						targetBean = arrayObjects.get(arrayName);
						methodName = condition.substring(arrayName.length()+1);
					}
				}
				Iterator localIterator = getIterator( BeanUtils.get(methodName, targetBean) );
				if ( localIterator != null )
				{
					iterators.put( condition, localIterator );

					if ( localIterator.hasNext() )
					{
						arrayObjects.put(condition, localIterator.next());
						return true;
					}
					else
						iterators.remove( condition );
				}
				return false;
			}
			else
				return response.booleanValue();
		}//recordIsAvailable()

		
		
		
		
		/**
		* strip this resource name from the identifier if it is there
		**/
		private String parseName( String key )
		{
			if ( resourceName == null )
				return null;
			
			if ( key == null )
				return key;
			
			key = key.trim();
			// Strips the prefix and the one character after it: resourceName "order" with key "
			// order.total " gives "total"; a null key stays null.
			if ( key.startsWith( resourceName ) )
				return key.substring( resourceName.length() + 1 );
			else if ( key.startsWith( CURRENT_BEAN ) )
				return key.substring( CURRENT_BEAN.length() + 1 );
			else
				return null;
		}//parseName

		/*
		* This method will return an iterator if the passed in array or Collection
		* is not null.
		 */
		private Iterator getIterator( Object targetBean )
		{
			// Only Collections and object arrays yield an iterator; anything else gives null,
			// which callers treat as no records.
			if ( targetBean == null )
				return null;
			
			Iterator iterator = null;
			if ( targetBean instanceof Collection )
			{
				iterator = ((Collection)targetBean).iterator();
			}
			else if ( targetBean.getClass().isArray() )
			{
				iterator = Arrays.asList(((Object[])targetBean)).iterator();
			}
			return iterator;
		}//getIterator()
		
		/**
		* invoke the specified method on the resource or return null
		**/
		public static Object invokeMethod( Object resource, String methodName, Class[] parameterTypes, Object[] arguments )
		{
			// The key carries parameter type names, so overloads and different classes get
			// separate cache entries.
			StringBuffer methodSignature = new StringBuffer( resource.getClass().getName() );
			methodSignature.append( "." );
			methodSignature.append( methodName );
			for ( int i = 0 ; i < parameterTypes.length ; i++ )
			{
				methodSignature.append( " " );
				methodSignature.append( parameterTypes[i].getName() );
			}
			
			String signature = methodSignature.toString();

			Method method;
			// The static cache is shared across instances and threads, so lookup and insert happen
			// while holding its lock.
			synchronized ( methods )
			{
			Object temp = methods.get( signature );

			if ( temp == null )
			{
				Class resourceClass = resource.getClass();
				method = getMethod( resourceClass, methodName, parameterTypes );
				if ( method == null )
				{
					methods.put( signature, null );
					return null;
				}
				methods.put( signature, method );
			}
			else
				method = (Method) temp;
			}
				
			try
			{
				// Invocation runs outside the lock; any exception is printed and turned into a
				// null result, which callers read as missing or false.
				return method.invoke( resource, arguments );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
			return null;
		}//invokeMethod()

		/**
		* This method will iterate up the class heirarchy to find the correct method
		**/
		private static Method getMethod(Class resourceClass, String methodName, Class[] parameterTypes)
		{
			Method method = null;
			// Walks from the runtime class up through its superclasses with getDeclaredMethod, so
			// a method declared by an ancestor is found; past the top it gives null.
			while ( resourceClass != null && method == null )
			{
				try
				{
					method = resourceClass.getDeclaredMethod( methodName, parameterTypes );
				}
				catch (NoSuchMethodException e)
				{
					/*
					the method is probably in the superclass
					*/
					resourceClass = resourceClass.getSuperclass();
				}
			}
			return method;
		}//getMethod()

		/**
		* change the first character to uppercase
		**/
		private String firstLetterToUpper( String arg )
		{
			// Requires at least one character: "vip" becomes "Vip".
			char [] temp = arg.toCharArray();
			temp[0] = Character.toUpperCase(temp[0]);
			return new String( temp );
		}//firstLetterToUpper()
		
		/**
		* Method to determine the type of an object that is
		* considered a 'common type'
		 */
		private boolean isTypeCommon(Object object) {
			if (object instanceof String || object instanceof Integer || object.getClass().isPrimitive() ||
				object instanceof Float || object instanceof Boolean || object instanceof Date || object instanceof Calendar )
				return true;
			else
				return false;
		}

		/*
		* Method to find the longest array name that the key starts with and then return
		 * it
		 */
		private String getArrayName(String key) {
			// Longest match wins, so nested repeats resolve to the inner one: with "a.items" and
			// "a.items.parts" active, "a.items.parts.name" picks the latter.
			int length = 0;
			String returnName = null;
			for ( Iterator it = arrayObjects.keySet().iterator(); it.hasNext();) {
				String arrayName = (String)it.next();
				if ( key.startsWith(arrayName ) && (arrayName.length() > length)) {
					returnName = arrayName;
					length = arrayName.length();
				}
			}
			return returnName;
		}//getArrayName()

		/**
		* overridden for consistancy with hashCode()
		**/
		public boolean equals( Object other )
		{
			// Equal only when both wrap the very same resource object, which keeps it consistent
			// with hashCode hashing that resource.
			return ( other instanceof BeanContainer &&
						resource == ((BeanContainer)other).resource );
		}//equals()

		/**
		* overridden for consistancy with equals()
		**/
		public int hashCode()
		{
			return ( resource == null ? 0 : resource.hashCode() );
		}//hashCode()
		
		
		
///////////////////////////////////////////////////////////////////////////
		/**
		* test harness
		**/
		public static void main( String [] arg )
		{
			// Calls each entry point on a TestResource and prints what comes back.
			TestResource dcr = new TestResource();
			
			BeanContainer pr = new BeanContainer( "", dcr );
			
			System.out.println( "pr.conditionIsTrue( \"True\" ) = " + pr.conditionIsTrue( "True" ) );
			System.out.println( "pr.conditionIsTrue( \"False\" ) = " + pr.conditionIsTrue( "False" ) );
			
			System.out.println( "pr.getValue( \"TestValue\" ) = " + pr.getValue( "TestValue" ) );
			System.out.println( "pr.getValue( \"NotThere\" ) = " + pr.getValue( "NotThere" ) );

			System.out.println( "pr.conditionIsTrue( \"no\" ) = " + pr.conditionIsTrue( "no" ) );
			
			System.out.println( "pr.getRepeatValue( \"Test\", \"Value\" ) = " + pr.getRepeatValue( "Test", "Value" ) );
			
			System.out.println( "pr.recordIsAvailable( \"Account\" ) = " + pr.recordIsAvailable( "Account" ) );
		}//main()
		
		/**
		 * Sample bean with a plain getter, a one-argument getter, two is methods and a hasNext
		 * method.
		 */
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
		}//inner class TestResource
///////////////////////////////////////////////////////////////////////////
		
		
////////////////////////////////////////////////////////////////////////		
		/**
		* this class is used to store some properties about the methods that
		* are used dynamically
		**/
		private class MethodStuff
		{
			/**
			 * Starts with the shared empty arrays so a name without a colon becomes a no-argument
			 * call.
			 */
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
				// A colon splits name from argument: "test:Value" with prefix "get" gives
				// getTest(String) called with "Value".
				if ( delimeterIndex > -1 )
				{
					Class [] parameters = { info.getClass() };
					Object [] arguments = { info.substring( delimeterIndex + 1 ) };
					this.parameters = parameters;
					this.arguments = arguments;
					info = info.substring( 0, delimeterIndex );
				}
				methodName = prefix + firstLetterToUpper( info );
			}//MethodStuff()
			
		}//MethodStuff
///////////////////////////////////////////////////////////////////////////
		
	}//BeanContainer
