/*
 * Base for bean errors whose description is built from a subclass's message template. getErrorDesc
 * takes getErrorText and rewrites each section enclosed in carets. A section of the form PARM:n is
 * replaced by element n of the parameters array. A malformed template or a bad parameter index
 * raises DSTException instead of returning a description.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.error.DSTException;

public abstract class AbstractBeanError
        implements BeanError
{

    public static final String Header  = "%PID%";
    private static final char  DELIMITER = '^';
    private static final String PARM = "PARM:";
    protected Object[] parameters= null;

    /**
     * Copies the template, then empties the buffer and rebuilds it from left to right with the
     * literal text between sections and the replacement for each section. For the template Order
     * ^PARM:0^ failed with parameters {"42"} the result is Order 42 failed.
     */
    private void doParameterReplacement(StringBuffer errorBuffer)
        throws Exception
    {
        String tmp = errorBuffer.toString();
        errorBuffer.setLength(0);
        int parmNum = - 1;
        int currentPosition = 0;
        int endPosition = 0;
        int startPosition = tmp.indexOf(DELIMITER, currentPosition);
        while (-1 != startPosition)
        {
            endPosition = tmp.indexOf(DELIMITER, startPosition + 1);
            // An opening caret with no closing one leaves the template unparseable.
            if (-1 == endPosition)
            {

                throw new DSTException(3,
                        "Invalid error message, unmatched ^.");
            }
            String keyword = tmp.substring(startPosition + 1, endPosition);
            if (currentPosition < startPosition)
            {
                errorBuffer.append(tmp.substring(currentPosition, startPosition));
            }
            if (keyword.startsWith(PARM))
            {
                String strParmNum = keyword.substring(PARM.length());
                try
                {
                    parmNum = Integer.parseInt(strParmNum);
                }
                catch (NumberFormatException ex)
                {

                    throw new DSTException(3,
                                            "Invalid error message, Invalid PARM: " + keyword);
                }
                // The index must lie inside parameters; a null array makes every PARM section an
                // error.
                if (null == parameters || parmNum < 0 || parmNum >= parameters.length)
                {
                    throw new DSTException(3,
                            "Parameter index out of range, Invalid PARM: " + keyword);
                }
                // append(Object) goes through String.valueOf, so a null element is written as
                // null.
                errorBuffer.append(parameters[parmNum]);
            }
            else
            {
                // Other keywords are copied through without the delimiters.
                errorBuffer.append(keyword);
            }
            currentPosition = endPosition + 1;
            startPosition = tmp.indexOf(DELIMITER, currentPosition);
        }
        // Copies the text after the last section, or the whole template when it has no carets.
        errorBuffer.append(tmp.substring(currentPosition, tmp.length()));
    }

    /**
     * getErrorText
     *
     * @return String
     *
     */

    protected abstract String getErrorText();

    /**
     * getErrorCode
     *
     * @return String
     *
     */

    public abstract String getErrorCode();

    /**
     * getErrorDesc
     *
     * @return String
     * @exception Exception
     *
     */

    public String getErrorDesc()
        throws Exception
    {
        StringBuffer errorBuffer = new StringBuffer(getErrorText());
        doParameterReplacement(errorBuffer);
        return errorBuffer.toString();

    } // End of getErrorDesc

} // End of AbstractBeanError
