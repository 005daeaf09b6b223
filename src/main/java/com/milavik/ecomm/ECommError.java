package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ECommSNMP;

import java.util.Hashtable;

/**
 * The web error of the e.Commerce framework.  It carries all error information
 * about the last web call (severity, error number, host system, error code and
 * texts) through the transaction, session and socket layers up to the keywords
 * object, where the templates read it through the ERRORTEXT, ERRORCODE,
 * ERRORSTACKTRACE keywords and the FIELDERROR, SYSTEMAVAILABLE, ERR_... and
 * ERRVAL:... conditions.
 * 
 * It is a Throwable but not an Exception, so that it passes through the
 * generic exception handlers of the framework unchanged.
 */
public class ECommError extends Throwable {

	/**
	 * Each comment below goes above the numbered line.
	 */
	public static final String Header = "%PID%";

	/** Default error text of each error number, used until a text is set. */
	private static final Hashtable errorTexts = new Hashtable();

	static {
		// Default texts keyed by error number. An unlisted number gets a generic text from the
		// constructor.
		errorTexts.put("1000", "The system is misconfigured: no valid server, port or routing entry was specified.");
		errorTexts.put("1016", "Communication failure: the host system is unavailable.");
		errorTexts.put("1017", "Unable to connect to the host system.");
		errorTexts.put("1018", "Unable to read the router files.");
		errorTexts.put("1019", "The session has timed out.");
		errorTexts.put("1020", "The session is missing.");
		errorTexts.put("1040", "The client id (cz) is missing from the request.");
		errorTexts.put("5555", "An error was returned by the host system.");
		errorTexts.put("5556", "The data could not be received from the host system.");
		errorTexts.put("5557", "An attempt was made to send data of invalid length to the host system.");
		errorTexts.put("5558", "Unable to write data to the host system.");
		errorTexts.put("5559", "A field size problem was found in the data received from the host system.");
	}

	private int severity;
	private String errorNumber;
	/**
	 * Starts as an empty string, never null, so getSystem is safe to concatenate before a host
	 * reply sets it.
	 */
	private String system = "";
	private String errorCode;
	private String errorText;
	private String userText;
	private boolean systemAvailable = true;

	/**
	 * Creates the error with the default text of its error number.
	 * 
	 * @param severity 1 warning (e.g. an error returned by the host), 2 misconfiguration,
	 *                 3 catastrophe, 4 failure of a background program
	 * @param errorNumber the framework error number, e.g. "1016"
	 */
	public ECommError(int severity, String errorNumber) {
		this.severity = severity;
		this.errorNumber = errorNumber;
		// ERRORCODE shows the framework number, e.g. "1016", until setErrorCode stores a code
		// returned by the host.
		this.errorCode = errorNumber;
		// An unknown number falls back to a built text, e.g. "1234" gives "Error 1234.".
		this.errorText = (String) errorTexts.get(errorNumber);
		if (this.errorText == null) {
			this.errorText = "Error " + errorNumber + ".";
		}
		// The user text starts as a copy of the default text. Later calls to setErrorText do not
		// change it, so each text must be set on its own.
		this.userText = this.errorText;
	}

	/**
	 * Sends an SNMP trap for this error number with the given message.  The trap
	 * only goes out if the JVM global properties file pages this error
	 * ({@code <appName>.Page.<errorNumber>=Y}).
	 * 
	 * @param msg the message of the trap
	 */
	public void invokeSNMP(String msg) {
		new ECommSNMP(errorNumber, msg);
	}

	/**
	 * Marks the host system as unavailable (condition SYSTEMAVAILABLE is false).
	 */
	public void setSystemUnavailable() {
		systemAvailable = false;
	}

	/**
	 * @return false if the error was caused by an unavailable system
	 */
	public boolean isSystemAvailable() {
		return systemAvailable;
	}

	/**
	 * @param s the technical text of the error, as it is logged
	 */
	public void setErrorText(String s) {
		errorText = s;
	}

	/**
	 * @return the technical text of the error
	 */
	public String getErrorText() {
		return errorText;
	}

	/**
	 * @param s the text shown to the user (keyword ERRORTEXT)
	 */
	public void setUserText(String s) {
		userText = s;
	}

	/**
	 * @return the text shown to the user (keyword ERRORTEXT)
	 */
	public String getUserText() {
		return userText;
	}

	/**
	 * @param s the host system that returned the error
	 */
	public void setSystem(String s) {
		system = s;
	}

	/**
	 * @return the host system that returned the error, empty if none
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * @param s the error code returned by the host system
	 */
	public void setErrorCode(String s) {
		errorCode = s;
	}

	/**
	 * @return the error code (keyword ERRORCODE); the error number unless the host returned a code
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Clears the system, error code and texts before they are filled from a host reply.
	 */
	public void clearWebError() {
		// Only host-reply fields are reset. Severity and error number stay, so isFieldError and
		// getCondition give the same answers after clearing.
		system = "";
		errorCode = "";
		errorText = "";
		userText = "";
		// A cleared error counts as available again until setSystemUnavailable is called.
		systemAvailable = true;
	}

	/**
	 * @return true for a warning, i.e. the request was refused (e.g. by the host)
	 *         while the system works (condition FIELDERROR)
	 */
	public boolean isFieldError() {
		return severity == DSTException.EX_WARNING;
	}

	/**
	 * @return the template condition of this error, "ERR_" followed by the error number,
	 *         e.g. ERR_1019 for a session time-out
	 */
	public String getCondition() {
		return "ERR_" + errorNumber;
	}

	/**
	 * @return the error number and the current error text
	 */
	public String getMessage() {
		// Uses the current technical text, so the message follows any setErrorText call, e.g.
		// "[1016] Communication failure: the host system is unavailable.".
		return "[" + errorNumber + "] " + errorText;
	}
}
