package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.error.DSTException;

/**
 * This class provides access to the collection of Socket data.
 */
public class MfndSocketData implements ISocketData
{
  /**
   * Same placeholder value as the Header constant in the other util classes.
   */
  public static final String Header = "%PID%";

  // Private constants & variables
  private static final int HDR_END_OFF = 88;
  private static final int DATA_LEN_LEN = 6;
  private static final int DATA_LEN_OFF = 79;

  private static final int LNKD_TX_LEN = 1;
  private static final int LNKD_TX_OFF = 78;
  private static final int FUND_MKT_COMMON_LEN = 22;
  private static final int RET_CDE_OFF = 34;
  private static final int RET_CDE_LEN = 4;

  private int nTimeoutLength = 0;
  private StringBuffer sTx;
  private StringBuffer sCommon;
  private StringBuffer sTxData;
  private StringBuffer sb = null;
  private int returnCode;

  /** Class constructor
  * @param sTx StringBuffer object containing the transaction information
  * @param sCommon StringBuffer object containing the common data
  * @param sTxData StringBuffer object containing the transaction data
  * @exception com.milavik.ecomm.error.DSTException Indicates a problem occurred formatting the data
  */
  public MfndSocketData(StringBuffer sTx, StringBuffer sCommon, StringBuffer sTxData) throws com.milavik.ecomm.error.DSTException, ECommError
  {
    this.sTx = sTx;
    this.sCommon = sCommon;
    this.sTxData = sTxData;
    // The formatted buffer ends up in sb, which getFormatedData returns.
    sb = new StringBuffer(1024);
    sb.setLength(0);
    sb.append(formatData());
  }

  /** Formats the data by appending the transaction information, the common data
   *  (for MFND transactions only) and the transaction data.
  * @return The formated data StringBuffer object
  * @exception com.milavik.ecomm.error.DSTException Indicates a problem occurred formatting the data
  */
  public StringBuffer formatData() throws com.milavik.ecomm.error.DSTException,ECommError
  {
    // The capacity covers all three parts, although the common data is added only for MFND
    // transactions.
    int bsize = sTx.length() + sCommon.length() + sTxData.length();
    sb = new StringBuffer(bsize);
    sb.append(sTx.toString());

    // sTx must hold at least four characters, or substring throws. Common data is added only when
    // the transaction starts with exactly "MFND" (case-sensitive).
    if(sTx.toString().substring(0,4).compareTo("MFND") == 0)
    {
      sb.append(sCommon.toString());
    }

    if (sTxData.length() > 0)
    {
      sb.append(sTxData.toString());
    }
    return sb;
  }

  /** This method obtains the transaction data lenth
  * @param hdr The header information
  * @return An integer representation of the transaction data length
  */
  public int getDataLengthToRead(String hdr)
  {
    // Reads the six-digit length at offsets 79 to 84, e.g. "000250" gives 250. The header must be
    // at least 85 characters long, and non-digits throw NumberFormatException.
    Integer iLen = new Integer(hdr.substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
    return iLen;
  }

  /** This method obtains the total length of the common data and transaction data
  * @return An integer representation of the total data length
   */
public int getTotalLength()
{
    return(sCommon.length() + sTxData.length());
}

  /** This method obtains the total header data length
  * @return An integer representation of the total header data length
   */
 public int getHeaderLength()
{
    return(HDR_END_OFF);
}


  /** This method returns a StringBuffer containing the formated data
  * @return The formated data StringBuffer object
   */
  public StringBuffer getFormatedData()
  {
    return sb;
  }


  public int dataLength()
  {
    // Same six-character field as getDataLengthToRead, taken from sTx instead of a separate
    // header.
    return  Integer.parseInt(sTx.toString().substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
  }



  /** This method checks for invalid data lengths
  * @return Indication if the data length is invalid
  */
  public boolean isInvalidDataLength()
  {
    // The declared length is compared with the common plus transaction data, the same sum as
    // getTotalLength.
    return dataLength() != sCommon.length() + sTxData.length();
  }


/** This method checks for linked transactions
* @return Indicates if this is a linked transaction
*/
  public boolean isLinkedTransaction()
  {
    String str = sTx.toString().substring(LNKD_TX_OFF, LNKD_TX_OFF+LNKD_TX_LEN);
    // Only an uppercase 'Y' at offset 78 marks a linked transaction; any other character means not
    // linked.
    if (str.charAt(0) == 'Y')
      return true;
    return false;
  }


  public int getReturnCode()
  {
    return returnCode;
  }

  public void setReturnCodeInt(StringBuffer sTxBuff)
  {
    // The return code is the four characters at offsets 34 to 37 of the given buffer, not of sTx.
    // Non-digits throw NumberFormatException.
    returnCode = Integer.parseInt(sTxBuff.toString().substring(RET_CDE_OFF, RET_CDE_OFF + RET_CDE_LEN));
  }

  /** The timeout stamp limit is set to indicate when to end a socket connection if a connection 
   *  exist for however long.
   * @return long The time stamp at which the socket connection times out, or 0 if no timeout length is set
   */
  public long getTimeoutStampLimit()
  {
    // 0 means no limit. Otherwise this is an absolute time: with a length of 30000 and a current
    // time T, it returns T + 30000.
    long lTimeoutStamp = 0L;
    
    if(nTimeoutLength > 0)
    {
      long requestStartTime = java.lang.System.currentTimeMillis();
      lTimeoutStamp = requestStartTime + (nTimeoutLength);
    }
    return lTimeoutStamp;
  }
  
  /** Set timeout length; used when waiting for host to respond.
   * @param nMilliseconds Wait time in milliseconds
   */  
  public void setTimeoutLength(int nMilliseconds)
  {
    nTimeoutLength = nMilliseconds;
  }
  
  public int getTimeoutLength()
  {
    int nWait = 0;
    try
    {
      // A zero length falls back to the property. A missing or non-numeric property is caught, and
      // 0 is returned.
      if(nTimeoutLength == 0)
      {
        String s = com.milavik.ecomm.JVMGlobalProperties.getProperty("wait_for_request_before_timeout");
        nWait = Integer.parseInt(s);        
      }
      else
      {
        nWait = nTimeoutLength;      
      }
    }
    catch(Exception ex)
    {
    }
    return nWait;
  }
} // End of class
