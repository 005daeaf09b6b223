package com.milavik.ecomm.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Converts text (html form fields, xml element text and attributes, keyword values)
 * to the typed values needed by bean setters.
 */
public class ConvertUtils
{
	public static final String Header = "%PID%";

	/**
	 * The date formats understood by convertToDate, besides the JDBC timestamp format
	 * (yyyy-mm-dd hh:mm:ss[.f...]) of java.sql.Timestamp.toString().
	 * The first is the format of java.util.Date.toString(), the text of a Date bean property.
	 */
	private static final String[] DATE_FORMATS = { "EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd", "MM/dd/yyyy" };

	/**
	 * Filled once in the static block and only read after that.
	 */
	private static Hashtable primitiveTypes = new Hashtable();         // maps the wrapper classes to their primitive types

	/**
	 * Load the wrapper classes
	 */
	static
	{
		primitiveTypes.put(Boolean.class, Boolean.TYPE);
		primitiveTypes.put(Character.class, Character.TYPE);
		primitiveTypes.put(Byte.class, Byte.TYPE);
		primitiveTypes.put(Short.class, Short.TYPE);
		primitiveTypes.put(Integer.class, Integer.TYPE);
		primitiveTypes.put(Long.class, Long.TYPE);
		primitiveTypes.put(Float.class, Float.TYPE);
		primitiveTypes.put(Double.class, Double.TYPE);
	}


	/**
	 * Converts text to a date.
	 * @param value - a date in one of the formats java.util.Date.toString(), java.sql.Timestamp.toString(),
	 *                yyyy-MM-dd or MM/dd/yyyy
	 * @return the date
	 * @throws IllegalArgumentException if the text is not a date in one of these formats
	 */
	public static Date convertToDate(String value)
	{
		String text = value.trim();
		try
		{
			// Timestamp.valueOf needs both date and time. A date on its own, as in yyyy-MM-dd,
			// throws here and is tried against DATE_FORMATS.
			return Timestamp.valueOf(text);
		}
		catch(IllegalArgumentException e)
		{
			// not a timestamp, try the date formats
		}

		for(int i=0;i<DATE_FORMATS.length;i++)
		{
			// Each call gets a new SimpleDateFormat because it is not thread-safe. Locale.US
			// matches the English day and month names of Date.toString().
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			// Strict parsing rejects values like month 13 instead of rolling them into the next
			// year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			// This parse returns null instead of throwing. Requiring the index to reach the end
			// rejects trailing text after a valid date.
			Date date = format.parse(text, position);
			if(date != null && position.getIndex() == text.length()) return date;
		}

		throw new IllegalArgumentException("Invalid date: " + value);
	}


	/**
	 * Converts text to the wrapper object of a primitive type.
	 * @param type - the primitive type, for example boolean.class
	 * @param value - the text; for boolean "true" (ignoring case) is true, anything else false
	 * @return the wrapper object, for example a Boolean
	 * @throws NumberFormatException if the text is not a number of the type
	 * @throws IllegalArgumentException if the type is not a primitive type
	 */
	public static Object convertToPrimitive(Class type, String value)
	{
		// The text is not trimmed here, so " true" gives false.
		if(type == Boolean.TYPE) return Boolean.valueOf(value);
		// Takes the first character without trimming. An empty value throws
		// StringIndexOutOfBoundsException.
		if(type == Character.TYPE) return Character.valueOf(value.charAt(0));
		if(type == Byte.TYPE) return Byte.valueOf(value.trim());
		if(type == Short.TYPE) return Short.valueOf(value.trim());
		if(type == Integer.TYPE) return Integer.valueOf(value.trim());
		if(type == Long.TYPE) return Long.valueOf(value.trim());
		if(type == Float.TYPE) return Float.valueOf(value.trim());
		if(type == Double.TYPE) return Double.valueOf(value.trim());

		throw new IllegalArgumentException(type.getName() + " is not a primitive type");
	}


	/**
	 * Converts a value to the type of a setter argument.
	 * Values that already are of the type are returned unchanged, as are values of types
	 * this method does not know how to convert.
	 * @param type - the argument type: String, a primitive or wrapper type, Date or BigDecimal
	 * @param value - the value, usually a String
	 * @return the converted value, null if the value is null
	 * @throws NumberFormatException if a number type is requested and the value is not a number
	 */
	public static Object convert(Class type, Object value)
	{
		// Primitive classes never match isInstance, so int values always go through conversion.
		if(value == null || type.isInstance(value)) return value;

		if(type == String.class) return value.toString();
		if(type.isPrimitive()) return convertToPrimitive(type, value.toString());
		// Wrapper types reuse the primitive conversion. The result is already the wrapper object
		// the setter expects.
		if(primitiveTypes.containsKey(type)) return convertToPrimitive((Class)primitiveTypes.get(type), value.toString());
		if(type == Date.class) return convertToDate(value.toString());
		if(type == BigDecimal.class) return new BigDecimal(value.toString().trim());

		// Unknown types are passed through unchanged for the setter to accept or reject.
		return value;
	}
}
