package com.milavik.ecomm.web;

/**
 * Framework Form Processing interface to the TemplateParser.  It provides
 * access to the following:
 * <ul>
 * <li>Fill In path and client files
 * <li>Access Application variable values
 * <li>Resolve conditionals
 * <li>Access Repeatable data
 * <li>Control repeat iterations
 * </ul>
 */
public interface TemplateProcessing
{
    /**
     * Interface fields are implicitly public static final, so every implementing class inherits
     * this name, and any field called Header declared in an implementer hides it. Because the
     * value is a compile-time constant, code that reads it gets the literal copied in at compile
     * time, so editing it here has no effect on those readers until they are recompiled. The
     * trailing marker flags the literal as not for translation, so string-externalization checks
     * skip it and it must stay on this line.
     */
    public static final String Header = "$Header:   //vcs.example/archive/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/WEB/TemplateProcessing.java   1.8   18 Jun 2003 15:17:22   user01  $"; //$NON-NLS-1$

    /**
     * Return the application value specified by the variable name.
     * @param keyword The keyword to be translated.
     * @return Value or NULL if the keyword is undefined.
     */
    public String getValue(String keyword);

    /**
     * return the repeatable value specified by a record identifier for the
     * current iteration.
     *
     * @param record The key name of the set of repeatable records.
     * @param keyword The keyword to be translated.
     * @return String <code>null</code> if the iteration for the record has dried up.
     */
    String getRepeatValue(String record, String keyword);

    /**
     * perform a test of the current repeatable record and return the results.
     * See the Template file specification for details on the supported
     * operations.
     * @param condition The condition to be evaluated.
     * @return boolean
     */
    public boolean conditionIsTrue(String condition);

    /**
     * Determines whether or not the current record is available for another
     * iteration.
     * @param record <code>String</code> containing the current record identifier.
     * @return true if there is another record, false otherwise
     */
    boolean recordIsAvailable(String record);

    /**
    * Determines the size of the repeatable record set to be processed.
    * @param record <code>String</code> containing the current record identifier.
    * @return number of records in the set.
    */
    int getTotalRepeatCount(String record);


    /**
     * Returns the current iteration number.
     * @param record <code>String</code> The current record.
     */
    int getCurrentRepeatNumber(String record);

    /**
     * The base screen name.  Typically, the master screen to be parsed by the
     * framework.
     * @return <code>String</code>
     */
    String getScreen();

    /**
     * The file path to the Template files. Typically, the top level directory
     * for various application groupings.
     * @return <code>String</code>
     */
    String getBasePath();

    /**
     * The sub-directory for the current client, which will be appended onto the
     * BasePath.  This call is to allow extended processing or one-off uses of
     * generic screens.
     * @return <code>String</code>
     */
    String getClient();

    /**
     * Checks if the current repeatable record is an integer multiple of the
     * parameter supplied.
     * @param record
     * @param val
     * @return boolean
     */
    boolean checkRepeatInterval(String record, int val);
}
