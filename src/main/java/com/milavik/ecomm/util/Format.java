package com.milavik.ecomm.util;

import com.milavik.ecomm.error.DSTException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Collection of commonly used formatting utility methods<P>.
 */
public class Format {
	/** Header **/
	public static final String Header = "%PID%"; 

	/**
	 * Formats double as $ amount to two decimals.
	 * @param d Is double value.
	 * @returns String is $ amount to two decimal places as String.
	 */
	public static String dollarString(double d) throws Exception {
		String s = Format.doubleString(Format.convertNotation(String.valueOf(d)), 2);
		if (s != null) {
			s = Format.convertNotation(s);
			s = Format.commaString(s);
		}
		return s;
	}

	/**
	 * Formats double as $ amount to two decimals.
	 * @param d Is double value.
	 * @returns String is $ amount to two decimal places as String.
	 */
	public static String dollarString(String d) throws Exception {
		d = Format.convertNotation(d);
		d = Format.doubleString(d, 2);
		d = Format.commaString(d);
		return d;
	}

	/**
	 * Formats double as $ amount rounded to two decimals.
	 * @param d Is double value.
	 * @returns String is $ amount round to two decimal places.
	 */
	public static String dollarStringRounded(double d) throws Exception {
		String s = Format.doubleString(Format.convertNotation(String.valueOf(d)), 3);
		s = Format.convertNotation(s);
		int i = s.length();
		int d1 = Integer.parseInt(s.substring(i - 1, i));
		int d2 = Integer.parseInt(s.substring(i - 2, i - 1));
		if (d1 >= 5)
			d2++;
		if (d2 > 9)
			s = new BigDecimal(s.substring(0, i - 1)).add(new BigDecimal(s.charAt(0) == '-' ? "-0.01" : "0.01")).toPlainString();
		else
			s = s.substring(0, i - 2) + d2;
		if (s != null)
			s = Format.commaString(s);
		return s;
	}

	/**
	 * Formats double as $ amount to three decimals.
	 * @param d Is double value.
	 * @returns String is $ amount to three decimal places as String.
	 */
	public static String shareString(double d) throws Exception {
		String s = Format.doubleString(Format.convertNotation(String.valueOf(d)), 3);
		if (s != null) {
			s = Format.convertNotation(s);
			s = Format.commaString(s);
		}
		return s;
	}

	/**
	 * Formats double as $ amount to three decimals.
	 * @param d Is String double value with possible comma.
	 * @returns String is $ amount to three decimal places as String.
	 */
	public static String shareString(String d) throws Exception {
		d = Format.convertNotation(d);
		d = Format.doubleString(d, 3);
		d = Format.commaString(d);
		return d;
	}

	/**
         * Formats a numeric string adding a comma after each 3 digits of the integer part.
         * Anything after the integer part is copied unchanged.
	 * @param s Is the numeric string to format.
	 * @returns The formatted string, or what was built so far if the input could not be processed.
	 */
	public static String commaString(String s) throws DSTException {
		StringBuffer sb = new StringBuffer();

		try {
			s = s.trim(); // eliminate surrounding whitespace
			int i;
			int negInd = 0; // 1 iff neg number with '-'
			if ('-' == s.charAt(0)) {
				negInd = 1;
				sb.append('-');
			}

			// Integer part length
			int lenIntPart = s.indexOf('.');
			if (lenIntPart < 0)
				lenIntPart = s.length();

			int countCommas = 0, // number of commas already counted/output
			numCommas = 0, // number of commas one expects in the string
			leadNums = 0, // leading digits before the first comma
			countDigits = 0, // number of digits counted modulo 3
			curValue = 0;

			if (lenIntPart - negInd > 3)
				numCommas = (lenIntPart - negInd) / 3;
			leadNums = (lenIntPart - negInd) % 3;
			if (0 == leadNums)
				numCommas--;
			for (i = 0; i < lenIntPart; i++) {
				sb.append(s.charAt(i + negInd));
				// may need a comma
				curValue = i - leadNums + 1;
				countDigits = curValue % 3;
				if (0 == countDigits && countCommas < numCommas) {
					sb.append(',');
					countCommas++;
				}
			}

			// copy remaining stuff
			sb.append(s.substring(lenIntPart + negInd, s.length()));
		} catch (Exception e) {
			// return whatever has been built so far
		}
		return sb.toString();
	}

	/**
	 * Formats a double to a specific precision.
	 * @param d Is the double to format.
	 * @returns String is $ amount to X decimal places as String.
	 */
	public static String doubleString(double d, int precision) throws Exception {
		return Format.doubleString((new Double(d)).toString(), precision);
	}

	/**
	 * Formats a numerical string to a specific precision.
	 * @param s Is a string representation of a double in the format xxx.xxx to
	 * precision places.
	 * @param precision Is the number of digits.
	 * @returns String is $ amount to Y decimal places as String.
	 */
	public static String doubleString(String s, int precision) {
		int i, dotpos;
		StringBuffer sb = new StringBuffer();
		String tmp;
		int decimals;
		int exp, expPos;

		dotpos = s.indexOf('.');
		expPos = s.indexOf("e+");
		if (expPos != -1) {
			tmp = s.substring(expPos + 2, s.length());
			exp = Integer.parseInt(tmp);
			sb.append(s.substring(0, dotpos));
			sb.append(s.substring(dotpos + 1, dotpos + exp + 1));
			sb.append('.');
			sb.append(s.substring(dotpos + exp + 1, expPos));
		} else if (dotpos == -1) {
			sb.append(s + ".");
			for (i = 0; i < precision; i++)
				sb.append("0");
		} else {
			sb.append(s);
		}

		tmp = sb.toString();
		dotpos = tmp.indexOf('.');
		decimals = tmp.length() - (dotpos + 1);
		if (decimals < precision) {
			for (i = decimals; i < precision; i++)
				sb.append("0");
		} else if (decimals > precision) {
			int len = tmp.length();
			for (i = decimals; i > precision; i--)
				sb.setLength(--len);
		}
		return sb.toString();
	}

	/**
	 * Processes the passed in aNumber string. Rejects all non-numeric characters except for commas
	 * and minus signs, and removes the commas.
	 * @param aNumber Is a string representation of a String Integer ie. "xxx,xxx,xxx".
	 * @returns String is an integer as String.
	 */
	public static String validateInteger(String aNumber)
			throws NumberFormatException {
		String number = aNumber.trim();

		// Eliminate any trailing 0's after a decimal point, and the point itself if nothing remains after it
		if (-1 != number.indexOf('.')) {
			int len = number.length();
			int idx;
			for (idx = len - 1; idx >= 0; idx--) {
				char chr = number.charAt(idx);
				if ('0' == chr)
					continue;
				if ('.' == chr)
					len = idx;
				else
					len = idx + 1;
				break;
			}
			number = number.substring(0, len);
		}

		StringBuffer newString = new StringBuffer(number.length());
		if (number.length() == 0)
			throw new NumberFormatException("Empty string");

		for (int i = 0, numLength = number.length(); i < numLength; i++) {
			char character = number.charAt(i);

			if (!Character.isDigit(character) && character != ','
					&& character != '-')
				throw new NumberFormatException(
						"Invalid character in number field is : \"" + character
								+ "\"");
			// ignore the commas
			if (',' == character)
				continue;

			newString.append(character);
		}
		return newString.toString();
	}

	/**
	 * Processes the passed in aNumber string. Rejects all non-numeric characters except for commas,
	 * minus signs and a single decimal point, and removes the commas.
	 * @param aNumber Is a string representation of a Double ie. "0000xxx.xxx".
	 * @returns String is a double as String.
	 */
	public static String validateDouble(String aNumber, int precision)
			throws NumberFormatException {
		String[] num = new String[3];
		int numTokens = 0;
		boolean decimalPtHit = false;
		String number = aNumber.trim();

		if (number.length() == 0)
			throw new NumberFormatException("Empty String");

		StringBuffer newString = new StringBuffer(number.length());
		StringTokenizer st = new StringTokenizer(number, ".", true);
		if (st.countTokens() > 3)
			throw new NumberFormatException(
					"Number has too many decimal points.");

		while (st.hasMoreTokens() && numTokens < 3) {
			num[numTokens++] = st.nextToken();
		}

		for (int i = 0; i < numTokens; i++) {
			if (num[i].charAt(0) == '.') {
				if (decimalPtHit)
					throw new NumberFormatException(
							"Number has too many decimal points.");
				decimalPtHit = true;
				newString.append('.');
			} else {
				// Use single 'line' from above to ensure all bases are covered
				// surrounding the commas.
				newString.append(validateInteger(num[i]));
				if (decimalPtHit) {
					if (num[i].length() > precision)
						throw new NumberFormatException(
								"Post decimal digits greater than precision.");
				}
			}
		}

		return newString.toString();
	}

	/**
	 * Converts a double string to a long.
	 * @param number Is the double as a String.
	 * @param precision Is the number of decimal places to keep.
	 * @returns Is the double as a long.
	 */
	public static long strDoubleToLong(String number, int precision)
			throws NumberFormatException {
		int point = number.indexOf('.');
		StringBuffer preDecimal, postDecimal;
		long result;

		if (point == -1)
			throw new NumberFormatException("No Decimal point found in number");

		if (point == 0)
			preDecimal = new StringBuffer("0");
		else
			preDecimal = new StringBuffer(number.substring(0, point));

		postDecimal = new StringBuffer(number.substring(point + 1, number
				.length()));

		if (postDecimal.length() < precision)
			for (int i = postDecimal.length(); i < precision; i++)
				postDecimal.append('0');
		else
			postDecimal.setLength(precision);

		preDecimal.append(postDecimal.toString());

		result = Long.parseLong(preDecimal.toString());
		return result;
	}

	/**
	 * Replaces Scientific Notation with full number.
	 * @param text Is the Scientific Notation.
	 * @returns Is the full number.
	 */
	public static String convertNotation(String text) {
		int e;
		int point;
		if ((e = text.indexOf('E')) == -1)
			return text;

		if ((point = text.indexOf('.')) == -1)
			return text;

		int exp = Integer.parseInt(text.substring(e + 1));

		String zeros = "00000000000000000000000000"; // 26 0's
		StringBuffer temp = new StringBuffer();
		temp.append(text.substring(0, point));
		temp.append(text.substring(point + 1, e));
		temp.append(zeros);
		String hold = temp.toString();
		temp.setLength(0);
		if (exp < 0) {
			temp.append("0.");
			temp.append(zeros.substring(0, Math.abs(exp) - 1));
			temp.append(hold);
		} else {
			temp.append(hold.substring(0, exp + 1));
			temp.append(".");
			temp.append(hold.substring(exp + 1));
		}
		return temp.toString();
	}

	/**
	 * Removes leading char.
	 * @param text Is string to strip.
	 * @param remove Is char to remove.
	 * @return text with leading char removed.
	 */
	public static String stripLeadingChar(String text, char remove) {
		int i;
		for (i = 0; i < text.length(); i++)
			if (text.charAt(i) != remove)
				break;
		return text.substring(i, text.length());
	}

	/**
	 * Removes trailing char. The first character is always kept.
	 * @param text Is string to strip.
	 * @param remove Is char to remove.
	 * @return text with trailing char removed.
	 */
	public static String stripTrailingChar(String text, char remove) {
		int i;
		for (i = text.length() - 1; i > 0; i--)
			if (text.charAt(i) != remove)
				break;
		return text.substring(0, i + 1);
	}

	/**
	 * Pads left of text with padValue number of times.
	 * @param text Is is string to pad.
	 * @param number Is number of times to pad the string.
	 * @param padValue Is the string to pad with.
	 */
	public static String padLeft(String text, int number, String padValue) {
		String returnStr = "";
		for (int i = 0; i < number; i++)
			returnStr += padValue;
		return returnStr + text;
	}

	/**
	 * Pads right of text with padValue number of times.
	 * @param text Is is string to pad.
	 * @param number Is number of times to pad the string.
	 * @param padValue Is the string to pad with.
	 */
	public static String padRight(String text, int number, String padValue) {
		String returnStr = "";
		for (int i = 0; i < number; i++)
			returnStr += padValue;
		return text + returnStr;
	}

	/**
	 * Checks to see if a text line is a comment line. Returns true if it is otherwise false.
	 * An empty line counts as a comment line.
	 * @param aLine Is the line of text.
	 */
	public static boolean isACommentLine(String aLine) {

		if (aLine.length() == 0
				|| aLine.charAt(0) == ' ' 
				|| aLine.charAt(0) == '*'
				|| aLine.charAt(0) == '#'
				|| aLine.charAt(0) == '/'
				|| aLine.charAt(0) == '\t')
			return true;
		else
			return false;
	}

	/**
	 * Base64 encodes the input.
	 *
	 * @param toEncode byte[] to encode.
	 * @return String Base64 encoded input.
	 */
	public static final String base64Encode(byte[] toEncode) {
		try {
			return Base64.encode(toEncode, true);
		} catch (Exception e) {
			// Shouldn't happen, but just in case...
			throw new RuntimeException("Exception thrown in Base64.encode().", e);
		}
	}

	/**
	 * Base64 encodes the input (reverses the byte order to be little
	 * endian instead of the default big endian).
	 *
	 * @param toEncode byte[] to encode.
	 * @return String Base64 encoded input.
	 */
	public static final String base64EncodeLittleEndian(byte[] toEncode) {
		return base64Encode(reverseByteOrder(toEncode));
	}

	/**
	 * Base64 decodes the input.
	 *
	 * @param toDecode a String to decode.
	 * @return byte[] Base64 decoded input.
	 */
	public static final byte[] base64Decode(String toDecode) throws Exception {
		return Base64.decode(toDecode);
	}

	/**
	 * Base64 decodes the input (reverses the byte order as necessary
	 * to go from little endian to the default big endian).
	 *
	 * @param toDecode a String to decode.
	 * @return byte[] Base64 decoded input.
	 */
	public static final byte[] base64DecodeLittleEndian(String toDecode) throws Exception {
		return reverseByteOrder(base64Decode(toDecode));
	}

	/**
	 * Base64 decodes the input.
	 *
	 * @param toDecode InputStream to decode.
	 * @return byte[] Base64 decoded input.
	 */
	public static final byte[] base64Decode(InputStream toDecode) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int read=0;

		try {
			while ((read = toDecode.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, read);
			}
			return base64Decode(new String(baos.toByteArray(), "ISO8859-1"));
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (toDecode != null){
				toDecode.close();
			}
		}
	}

	/**
	 * Base64 decodes the input, and reverses the byte order as necessary
	 * to go from little endian to the default big endian.
	 *
	 * @param toDecode InputStream to decode.
	 * @return byte[] Base64 decoded input.
	 */
	public static final byte[] base64DecodeLittleEndian(InputStream toDecode) throws Exception {
		return reverseByteOrder(base64Decode(toDecode));
	}

	/**
	 * Reverses the byte order on the input.
	 *
	 * @param data byte[] to reverse.
	 * @return byte[] reversed input.
	 */
	public static final byte[] reverseByteOrder(byte[] data) {
		byte[] reverse = new byte[data.length];

		for (int i = 0; i < reverse.length; i++) {
			reverse[i] = data[data.length - i - 1];
		}

		return reverse;
	}

	/**
	 * Returns the difference between two dates in minutes, rounded to the nearest minute.
	 */
	public static int getDeltaInMinutes(Date date1, Date date2) {
		return (int) ((Math.abs(date1.getTime() - date2.getTime()) + 30000) / 60000);
	}

	/**
	 * Method to format a Date.
	 * 
	 * @param Date
	 *            date that is to be formatted
	 * @param String
	 *            dateFormat format used to format the date
	 * @return String representation of date
	 */
	public static String formatDate(Date date, String dateFormat) {
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
			return dateFormatter.format(date);
		} catch (Exception ex) {
			FrameworkLogger.println("Invalid format: " + dateFormat);
			FrameworkLogger.println("Message    : " + ex);
			ex.printStackTrace(System.out);
			return ex.getMessage();
		}
	}

	/**
	 * Method to format a Calendar.
	 * 
	 * @param Calendar
	 *            calendar that is to be formatted
	 * @param String
	 *            dateFormat format used to format the date
	 * @return String representation of date
	 */
	public static String formatDate(Calendar calendar, String dateFormat) {
		return formatDate(calendar.getTime(), dateFormat);
	}

	/**
	 * Method to format a Timestamp.
	 * 
	 * @param Timestamp
	 *            timestamp that is to be formatted
	 * @param String
	 *            dateFormat format used to format the date
	 * @return String representation of date
	 */
	public static String formatDate(Timestamp timestamp, String dateFormat) {
		return formatDate((Date) timestamp, dateFormat);
	}

	/**
	 * Method to convert a timestamp to a calendar object
	 * @param Timestamp
	 *            date that is to be converted
	 * @return Converted
	 */ 
	public static Calendar convertTimestamp(Timestamp timestamp) {
		Calendar convertDate = new GregorianCalendar();    
		convertDate.setTime(timestamp);    
		return convertDate;
	}

	/**
	 * Method to convert a date to a calendar object
	 * @param date
	 *            date that is to be converted
	 * @return Converted
	 */ 
	public static Calendar convertDate(Date date) {
		Calendar convertDate = new GregorianCalendar();    
		convertDate.setTime(date);    
		return convertDate;
	}

	public static String formatTimestamp(Calendar calendar) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS000");
		return dateFormatter.format(calendar.getTime());
	}

	public static String trimLeadingZeros(String trimString){
		int i = 0;
		for( i = 0; i < trimString.length(); i++){
			if(trimString.charAt(i) != '0') break;
		}
		return trimString.substring(i);
	}

	/**
	 * Method to get previous days date in a specified format
	 * 
	 * @param String format of date
	 * @return String previous day in passed in format
	 */
	public static String getCalendarDateMinusOne(String format){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
		return String.valueOf(dateFormatter.format(calendar.getTime()));
	}

	/**
	 * Method to get time from the calendar object in ECOMM format
	 * 
	 * @param Calendar calendar time
	 * @return String in ECOMM format
	 */
	public static String getCalendarTime(Calendar calendar) { 
		String date=Format.formatTimestamp(calendar);
		return date.substring(date.lastIndexOf("-")+1, date.length());
	}
}
