package com.milavik.ecomm.util;

/**
 * This class is used to construct IBeanError instances with a literal key and message.
 */
public class InlineBeanError extends AbstractBeanError{
	public static final String HEADER = "%PID%";
	private String errCode;
	private String errMsg;
	
	/**
	 * Class constructor. 
	 *
	 * @param decodeKey 	the literal decode key for this error.
	 * @param resKey 		the literal value for this error message.
	 */
	public InlineBeanError(String decodeKey,String resKey){
		// Both strings are stored unchanged and returned as given, including null.
		this.errCode = decodeKey;
        this.errMsg  = resKey;
	}

	/**
	 * Class constructor. 
	 *
	 * @param decodeKey 	the literal decode key for this error.
	 * @param resKey 		the literal value for this error message.
	 * @param params 		the parameters for this error message.
	 */
	public InlineBeanError(String decodeKey,String resKey,Object[] params){
		this.errCode = decodeKey;
        this.errMsg  = resKey;
		// parameters is inherited from AbstractBeanError. The array reference is stored, not
		// copied, so later changes by the caller show through.
		this.parameters = params;
	}
	
	/**
	 * Returns the error code.
	 *
	 * @return the error code.
	 */
	public String getErrorCode(){
		return errCode;
	}
	
	/**
	 * Returns the error message text.
	 *
	 * @return the error message text.
	 */
	protected String getErrorText(){
		return errMsg;
	}	
}
