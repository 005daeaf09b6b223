package com.milavik.ecomm.util;

import com.milavik.ecomm.JVMGlobalProperties;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class for accessing bean properties by property name
 */
public class BeanUtils
{
	public static final String Header  = "%PID%";
	/**
	 * Keys are the property name followed directly by the class name: "total" on class a.b.Order
	 * gives "totala.b.Order".
	 */
	private static Hashtable goodTable = new Hashtable();              // holds the currently known good methods
	/**
	 * Filled only in debug mode, so otherwise a missing property is looked up again on every call.
	 */
	private static HashSet badList = new HashSet();                    // holds the currently known bad methods
	private static HashSet ignoreList = new HashSet();                 // holds name we wish to ignore as bad method names

	/**
	 * Load some names to ignore
	 */
	static
	{
		ignoreList.add("tidx");
		ignoreList.add("cz");
	}


	/**
	 * Returns a bean element
	 * @param name - either bean property name or property path to the leaf
	 * @param obj - bean to get property from
	 */
	public static Object get(String name, Object obj)
	{
		// For "customer.address.city" this reads getCustomer().getAddress(), then getCity() on the
		// result; null anywhere gives null.
		obj = getTargetObject(name, obj);
		if(obj == null) return null;

		if(name.indexOf(".") > -1)
		{
			name = name.substring(name.lastIndexOf(".")+1);
		}

		return invoke(name, obj);
	}


	/**
	 * Sets a bean element
	 * @param bean - bean object
	 * @param map - map of values
	 */
	public static void populate(Object bean, HashMap map)
	{
		Iterator names = map.entrySet().iterator();
		while(names.hasNext())
		{
			Map.Entry entry = (Map.Entry)names.next();
			String name = (String)entry.getKey();
			if(name!=null)	set(name, bean, entry.getValue());
		}
	}


	/**
	 * Sets a bean element from a request object
	 * @param bean - bean object
	 * @param request - request object
	 */
	public static void populate(Object bean, HttpServletRequest request)
	{
		// Every parameter arrives as a String array, so single-valued setters get the first value
		// and array setters get them all.
		Enumeration e = request.getParameterNames();
		while(e.hasMoreElements())
		{
			String name = e.nextElement().toString();
			Object[] elements = request.getParameterValues(name);
			set(name, bean, elements);
		}
	}

	/**
	 * Sets a target bean with containing data copied from a source bean of different type.
	 * Only the properties found in both beans will be populated in the target
	 * @param target to set data in
	 * @param source bean with data to be copied
	 */
	public static void populate(Object target, Object source)
	{
	    try
		{
			// Only properties that are read-write on both beans are copied.
			PropertyDescriptor[] pd = Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors();
			for (int i=0;i<pd.length;i++)
			{
				String name = pd[i].getName();
				Object get = BeanUtils.get(name, source);
				BeanUtils.set(name, target, get);
			}
		}
		catch(IntrospectionException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Populate a bean from an xml document.
	 * Top level element tagnames will be ignored ex: <wrapper><fieldA>something</fieldA></wrapper> will
	 * map targetBean.fieldA = something
	 * @param targetBean the bean to populate
	 * @param document the xml document to with data
	 */
	public static void populate(Object targetBean, Document document)
	{
		try
		{
			// The root element is skipped; its children map to properties.
			Node node = document.getDocumentElement();
			List children = XMLUtils.getChildElements(node);
			populate(targetBean, children);
		}
		catch(RuntimeException e)
		{
			// the above call may throw a runtime exception for invalid tagnames; it is only reported
			e.printStackTrace();
		}
	}


	/**
	 * Recursively process node items and populate the targetBean
	 */
	private static void populate(Object targetBean, List children)
	{
		// for each child node, attempt to use it as a property name and populate it.
		Iterator nodesIterator = children.iterator();

		while(nodesIterator.hasNext())
		{
			// Each element first sets its own text on the matching property, then its child
			// elements fill the nested bean.
			Node child = (Node) nodesIterator.next();
			set(child.getNodeName(), targetBean, XMLUtils.getChildText(child));

			if(XMLUtils.hasChildElements(child))
			{
				String childName = child.getNodeName();
				String key = childName + targetBean.getClass().getName();
				Object childTarget = get(childName, targetBean);
				if(childTarget == null)
				{
					// A name known to have no property is not instantiated; its children are
					// applied to the current bean instead.
					if(badList.contains(key))
					{
						populate(targetBean, XMLUtils.getChildElements(child));
						continue;
					}

					// create it
					try
					{
						PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(childName, targetBean);
						// A missing nested bean is built with the no-argument constructor of the
						// getter's return type; on any failure its children fall back to the
						// current bean.
						childTarget = pd.getReadMethod().getReturnType().newInstance();
					}
					catch(Exception e)
					{
						populate(targetBean, XMLUtils.getChildElements(child));
						continue;
					}
					// set it
					set(childName, targetBean, childTarget);

					// recursively populate it
					populate(childTarget, XMLUtils.getChildElements(child));
				}
				else
				{
					populate(childTarget, XMLUtils.getChildElements(child));
				}
			}
		}
	}


	/**
	 * Returns true if a matching getter is found for the element name in the bean
	 * @param name - the name of the element to test for
	 * @param bean - the bean to look for element property in
	 */
	public static boolean isGetterValid(String name, Object bean)
	{
		bean = getTargetObject(name, bean);
		if(bean == null) return false;

		// Valid only when the last segment is a read-write property of the resolved bean.
		return (getPropertyDescriptor(name.substring(name.lastIndexOf(".")+1), bean) != null);
	}


	/**
	 * Sets a property, following a dotted path through nested (or array) properties
	 */
	private static void set(String name, Object obj, Object arg)
	{
		int index = name.indexOf('.');
		// A name beginning with '.' is not split.
		if(index > 0)
		{
		   	Object hasAObject = invoke(name.substring(0,index),obj);
			if(hasAObject != null)
			{
				// An array on the path is resized to the number of values and written back before
				// descending: "items.qty" with {"1","2"} sets qty "1" on items[0] and "2" on
				// items[1].
				if(hasAObject.getClass().isArray())
				{
					hasAObject = makeObjectArray((Object[])hasAObject,(Object[])arg);
					invoke(name.substring(0,index), obj, hasAObject);
				}
				set(name.substring(index+1),hasAObject,arg);
			}
		}
		else
		{
			if(obj != null)
			{
			    if(obj.getClass().isArray())
				{
					// arg must be a String array at least as long as the object array; element i
					// gets value i.
					for(int i=0;i<((Object[])obj).length;i++)
					{
						invoke(name,((Object[])obj)[i],((String[])arg)[i]);
					}
				}
				else
				{
					invoke(name,obj,arg);
				}
			}
		}
	}


	/**
	 * Returns arrayObject if its length matches arg, otherwise a new array of fresh instances sized to arg
	 */
	private static Object[] makeObjectArray(Object[] arrayObject, Object[] arg)
	{
		Class type;
		Object[] newObjectArray = null;

		try
		{
			// An array of the right length keeps its contents; otherwise every element is a fresh
			// instance and old data is dropped.
			if(arrayObject.length == arg.length) return arrayObject;

			type = arrayObject.getClass().getComponentType();
			newObjectArray = (Object[]) Array.newInstance(type, arg.length );
			for(int i = 0; i < arg.length; i++ )
			{
				newObjectArray[i] = type.newInstance();
			}
		}

		catch(NegativeArraySizeException e)
		{
			String  message = "BeanUtils:makeObjectArray Array exception  message=" + e.getMessage();
			FrameworkLogger.println(message);
			e.printStackTrace();
		}

		catch(InstantiationException e)
		{
			String message = "BeanUtils:makeObjectArray Instantiation exception  message=" + e.getMessage();
			FrameworkLogger.println(message);
			e.printStackTrace();
		}

		catch(IllegalAccessException e)
		{
			String message = "BeanUtils:makeObjectArray IllegalAccess exception  message=" + e.getMessage();
			FrameworkLogger.println(message);
			e.printStackTrace();
		}

		// If instantiation fails, the slots not yet filled stay null.
		return newObjectArray;
	}


	/**
	 * setter method for object
	 */
	private static void invoke(String name, Object targetBean, Object arg)
	{
		if(targetBean == null) return;

		PropertyDescriptor pd = getPropertyDescriptor(name, targetBean);
		if(pd == null) return;

		try
		{
			Method method = pd.getWriteMethod();
			Class[] classes = method.getParameterTypes();

			// only single-argument setters are handled
			if(classes.length == 1)
			{

				// if string array, populate method with string array we would have recevied from a html form
				if(arg != null && classes[0].isArray() && arg.getClass().isArray())
				{
					Object[] args = null;
					args = buildArray(classes[0],(Object[]) arg, name);
					method.invoke(targetBean, args);
				}
				// if single arg is an array, we assume its a usecase such as getChildren().add(ArrayElement);
				else if (arg != null && arg.getClass().isArray()){
				        // A scalar parameter with an array value takes only the first value.
				        Object[] values = (Object[]) arg;
						Object[] args = { convert(classes[0], values[0], name) };
						method.invoke(targetBean, args);
				}
				// other wise just do normal setter
				else {
				    Object[] args = { convert(classes[0], arg, name) };
					method.invoke(targetBean, args);
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			// A failed conversion gives null, which a primitive setter rejects here; such errors
			// are only logged in debug mode.
			if(FrameworkLogger.isDebugOn())
			{
				FrameworkLogger.println("class = " + targetBean.getClass().getName());
				e.printStackTrace();
			}
		}
		catch(IllegalAccessException e)
		{
			if(FrameworkLogger.isDebugOn())
			{
				FrameworkLogger.println("class = " + targetBean.getClass().getName());
				e.printStackTrace();
			}
		}
		catch(InvocationTargetException e)
		{
			if(FrameworkLogger.isDebugOn())
			{
				FrameworkLogger.println("class = " + targetBean.getClass().getName());
				e.printStackTrace();
			}
		}
	}


	/**
	 * getter method for object
	 */
	private static Object invoke(String name, Object obj)
	{
		Object returnObject = null;
		if(obj != null)
		{
			PropertyDescriptor pd = getPropertyDescriptor(name, obj);
			if(pd == null) return null;

			try
			{
				Method method = pd.getReadMethod();
				// A null argument array is accepted for a method with no parameters.
				returnObject = method.invoke(obj, null);
			}
			catch(Exception e)
			{
				if(JVMGlobalProperties.isDebug()) e.printStackTrace();
			}
		}

		return returnObject;
	}


	/**
	 * Returns the appropriate PropertyDescriptor for the target Object.
	 * This method utilizes caching to enhence performance
	 */
	private static PropertyDescriptor getPropertyDescriptor(String name, Object targetBean)
	{
		if(targetBean == null) return null;

		name = name.trim();
		String key = name + targetBean.getClass().getName();
		PropertyDescriptor pd = (PropertyDescriptor) goodTable.get(key);
		if(pd == null)
		{
			if(badList.contains(key)) return null;
			try
			{
				// This constructor needs a get or is method and a set method on the class, so
				// read-only properties count as missing everywhere in this class.
				pd = new PropertyDescriptor(name, targetBean.getClass());
				goodTable.put(key, pd);
			}

			catch(IntrospectionException  e)
			{
				// Misses are remembered only in debug mode and for names not on the ignore list.
				if(JVMGlobalProperties.isDebug() && !ignoreList.contains(name))
				{
					badList.add(key);
					FrameworkLogger.println("Getter not found for element = " + name + " in class = " + targetBean.getClass().getName() + " this will not be mentioned again.");
				}
			}
		}

		return pd;
	}


	/**
	 * Returns the target method object based on parsing the property name.
	 * @param name - delimited set of property names(path to method object)
	 * @param methodObject - top level bean object
	 */
	private static Object getTargetObject(String name, Object methodObject)
	{
		if(methodObject == null) return null;
		int index = name.indexOf('.');

		if(index > 0)
		{
			// For "a.b.c" this returns getA().getB(); the last segment is left to the caller.
			methodObject = invoke(name.substring(0,index),methodObject);

			return getTargetObject(name.substring(index+1),methodObject);
		}

		return methodObject;
	}


	/**
	 * Converts each value to the component type and wraps the resulting array as a single argument
	 */
	private static Object[] buildArray(Class arrayClass, Object[] args, String name)
	{
		Class type = arrayClass.getComponentType();
		Object arrayObject = Array.newInstance(type, args.length);
		for(int i=0;i<Array.getLength(arrayObject);i++)
		{
			Array.set(arrayObject, i, convert(type , args[i], name));
		}
		// Wrapped in an Object array so reflection passes the built array as the setter's single
		// argument.
		Object[] targetParms = { arrayObject };

		return targetParms;
	}


	/**
	 * Converts a single value to the proper type needed for the target argument of the method if a conversion is needed.
	 * @param argtype - the parameter type of the target method
	 * @param arg - the parameter to attempt to convert
	 * @param elementName - the name of the element property, used in debug messages
	 */
	private static Object convert(Class argtype, Object arg, String elementName)
	{
		try
		{
			return ConvertUtils.convert(argtype, arg);
		}
		catch(NumberFormatException ex)
		{
			if(JVMGlobalProperties.isDebug())
			{
				FrameworkLogger.println("BeanUtils - NumberFormatException on Element=" + elementName);
				ex.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			if(JVMGlobalProperties.isDebug())
			{
				FrameworkLogger.println("BeanUtils -Unknown Conversion error occured on element=" + elementName);
				ex.printStackTrace();
			}
		}
		// Any conversion failure gives null.
		return null;
	}


	/**
	 * Returns true if the parameter is a numeric type
	 * @param argtype - the parameter type of the target method
	 */
	public static boolean isTypeNumeric(Class argtype)
	{
		// Only primitive types count; wrappers such as Integer, and byte, are not numeric here.
		if(argtype == Integer.TYPE || argtype == Short.TYPE || argtype == Double.TYPE ||
		   argtype == Long.TYPE  || argtype == Float.TYPE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
