package com.milavik.ecomm.util;

/**
 * <p>ISocketData Interface.  This interface defines the behavior that
 * any SocketData object used by the {@link SocketRouter} class must support.  Currently
 * there is one class ({@link AFSSocketData}) that implements/extends this
 * directly.  In order to use a new style of SocketRouter to talk to
 * another server, this interface must be implemented to support
 * whatever protocol is defined.  It requires three methods to determine
 * a Message Record request (Send data to the Smart Client) and five
 * methods to implement for a Message Record response (Response from the 
 * Smart Client).<P>  The methods are described in brief below:
 * 
 * <li><i>getFormatedData()</i> -- Returns the formatted 
 * contents into whatever structure is needed to send
 * to the Smart Client side.</li>
 * <li><i>isInvalidDataLength()</i> -- Returns whether or not the length
 * given is indeed the correct length required to be sent.  For FixedLength
 * tracking, this provides a way to adjust the length if need be.</li>
 * <li><i>isLinkedTransaction()</i> -- Returns whether or not this new style
 * instance is trying to link to another request.  The interface still requires
 * this method even if this concept is not supported.</li><br/>
 *<br/>
 * <li><i>getHeaderLength()</i> -- Information that describes the length of
 * the header portion of the response from the smart client.  For FixedLength
 * tracking, the length is <code>int</code>.  For VariableLength, the length
 * is zero (0).</li>
 * <li><i>getDataLengthToRead(String)</i> -- Information that describes the 
 * data portion of the response from the smart client.  For FixedLength
 * tracking, the length is <code>int</code>.  For VariableLength, the length
 * must be parsed from the header within the method using the <code>String<code> 
 * object passed.</li> 
 * <li><i>getReturnCode()</i> -- Information that describes the return code 
 * portion from the smart client.  The return code and message are needed by
 * the SocketRouter to determine what the smart client returned.  The
 * convention chose was <code>int</code>.</li>
 * <li><i>getTimeoutStampLimit()</i> -- Returns the specific time limit in 
 * which to listen for a response from the smart client for any particular
 * request.</li> 
 * <li><i>getTimeoutLength()</i> -- Returns the specific timeout length
 * used to wait for the response from the Message Queue (weblogic router)</li><br/>
 *<br/>
 * <li><i>setReturnCodeInt(StringBuffer)</i> -- This method is called by the
 * <code>SocketRouter</code> object and sets the <code>enumReturnCode</code> attribute
 * which determines what type of return code returned from the Smart Client.</li>
*/


public interface ISocketData {

	/**
	 * This constant is implicitly public static final and is inherited by every implementer. For
	 * variable-length data, a header length of 0 means getDataLengthToRead must parse the length
	 * out of the header slice it is given. getReturnCode is only meaningful after setReturnCodeInt
	 * has been called with a response. getTimeoutStampLimit is in milliseconds and is a long,
	 * while getTimeoutLength is a separate int limit, so the two must not be swapped.
	 */
	public final static String HEADER = "%PID%";; 

	/**
	 * Determines the current header length.  In the
	 * case of <i>FixedLength</i>, this determines the
	 * length considered to be the header.  In <i>VariableLength</i>
	 * the length is not known and is left up to the Message
	 * Router to determine the length in some fashion.  The add-on
	 * may decide that the header has no length as per this method.
	 * In case of a description other than the two listed, a constant of
	 * zero (0) is returned from this method and this should be 
	 * handled by the Message Router to determine the header value.
	 * @return int Header length.
	 */
	public int getHeaderLength();

	/**
	 * Determines the current message data length format.  In the
	 * case of <i>FixedLength</i>, this determines the
	 * length considered to be the message length.  In <i>VariableLength</i>
	 * the length is not known and is left up to the Message Router to
	 * determine the length in some fashion.  The add-on
	 * may decide that the message data length has no definite length as per this method.
	 * In case of a description other than the two listed, a constant of
	 * zero (0) should be returned from this method and this should be
	 * handled by the Message Router properly.
	 * @param data Sliced data from the message response sent from the client.
	 * @return int length counting all of the chars numerically.
	 */
	public int getDataLengthToRead( String data );  

	/**
	 * Used to get the formatted data stored in the SocketData object, in
	 * whatever form needed for the specific client being used.
	 * @return StringBuffer
	 */
	public StringBuffer getFormatedData();

	/**
	 * Sets the bInvalidDataLength instance in order to signal that when 
	 * SocketData gets set for the Socket output stream data.  This verifies the
	 * length input.  The logic is what needs to be verified for individual data lengths
	 */
	public boolean isInvalidDataLength();

	/**
	 * Returns whether this request links to another transaction.
	 * @return boolean
	 */
	public boolean isLinkedTransaction();

	/**
	 * Return the enumReturnCode field constant that is set from a request.
	 * @return int
	 */
	public int getReturnCode();

	/**
	 * Set the enumReturnCode field constant when it is read from a response.
	 * @param b
	 */
	public void setReturnCodeInt(StringBuffer b);
	/**
	 * Returns the limit that is set in number of milliseconds in which to
	 * listen for the specific type of data that is being requested.
	 * @return long 
	 */
	public long getTimeoutStampLimit();

	/**
	 * Returns the limit timeout length for this object
	 * @return int
	 */
	public int getTimeoutLength();

}
