package com.milavik.ecomm.web;

/**
 * Default implementation that handles none of the custom processing.
 * It is just a class that provides implementations, instead of using
 * the interface TemplateProcessing directly.
 *
 */
public class DefaultTemplateProcessing implements TemplateProcessing
{
    private static final String Header = "%PID%";

    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "null" unless you're implementing 
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public String getValue(String keyword) { return null; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "null" unless you're implementing 
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public String getRepeatValue(String record, String keyword) { return null; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "false" unless you're implementing 
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public boolean conditionIsTrue(String condition) { return false; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "false" unless you're implementing 
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public boolean checkRepeatInterval(String recordIdentifier, int interval) { return false; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "false" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public boolean recordIsAvailable(String recordIdentifier) { return false; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "-1" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public int getTotalRepeatCount(String recordIdentifier) {return -1; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "-1" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public int getCurrentRepeatNumber(String recordIdentifier) {return -1; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "null" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public final String getScreen() { return null; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "null" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public final String getBasePath() { return null; }
    /**
     * Companion implementation provides an interface to return "invalid".
     * This method should return "null" unless you're implementing
     * this interface (TemplateProcessing), otherwise you've not provided a
     * custom implementation of a method.
     */
    public final String getClient() { return null; }
}
