/*
 * Wraps one outgoing request made of three buffers, a transaction part, a common part and
 * transaction-specific data, and reads fixed-position numeric and flag fields from the transaction
 * part. The constructor concatenates the three into the text returned by getFormatedData, while
 * the length checks read the live buffers. It also carries a timeout length and turns it into a
 * deadline from the current time, falling back to a JVM property when the length is 0.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.error.DSTException;

public class FanhSocketData implements ISocketData
{

 public static final String Header = "%PID%";

 /**
  * Offsets index into the text: the data length, for example, is the 10 characters at positions 28
  * through 37.
  */
 private final static int DATA_LEN_OFF = 28;
 private final static int DATA_LEN_LEN = 10;
 private final static int LNKD_TX_LEN = 1;
 private final static int LNKD_TX_OFF = 146;

 //position 157 is the start of data
 private final static int FANH_HEADER_LENGTH = 157;

 private final static int PKT_LEN_OFF = 7;
 private final static int PKT_LEN_LEN = 10;

 private final static int RET_CDE_OFF = 68;
 private final static int RET_CDE_LEN = 4;
 private int nTimeoutLength = 2 * 60 * 1000; //default 2 minutes.
 protected long requestStartTime = 0l;
 protected long requestStopTime = 0l;
 public final static int TIMED_OUT = 2;
 
 private long lTimeoutStamp = 0l;

 private StringBuffer sTx; // transaction
 private StringBuffer sCommon; // common buffer
 private StringBuffer sTxData; // specific xtn data
 private StringBuffer sb;
 private int returnCode;

 public FanhSocketData(StringBuffer sTx, StringBuffer sCommon, StringBuffer sTxData) throws DSTException, ECommError
 {
  this.sTx = sTx;
  this.sCommon = sCommon;
  this.sTxData = sTxData;

  // Copies the buffers' current contents in order, so later changes to sTx, sCommon or sTxData do
  // not show up in getFormatedData; the capacity is sized to their combined length.
  sb = new StringBuffer(sTx.length() + sCommon.length() + sTxData.length());
  sb.setLength(0);
  sb.append(sTx.toString());
  sb.append(sCommon.toString());
  sb.append(sTxData.toString());
 }

 public int getTotalLength()
 {
  // Leaves out the transaction part, unlike the packet-length check in isInvalidDataLength.
  return sCommon.length() + sTxData.length();
 }

 public int getDataLengthToRead(String hdr)
 {
  // hdr needs at least 38 characters, and the slice must be plain digits with an optional sign;
  // spaces or other text throw NumberFormatException.
  Integer iLen = new Integer(hdr.substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));

  return iLen.intValue();

 }

 public int getHeaderLength()
 {
  return FANH_HEADER_LENGTH;
 }

 public int packetLength()
 {
  return Integer.parseInt(sTx.substring(PKT_LEN_OFF, PKT_LEN_OFF + PKT_LEN_LEN));
 }

 public StringBuffer getFormatedData()
 {
  return sb;
 }

 public int dataLength()
 {
  return Integer.parseInt((sTx.toString()).substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
 }

 public boolean isInvalidDataLength()
 {
  // Example: a packet length field of 300 with buffer lengths 157, 100 and 43 passes; any other
  // total makes this true.
  return ((packetLength() != sTx.length() + sCommon.length() + sTxData.length()));
 }

 public boolean isLinkedTransaction()
 {
  // Only an uppercase Y at position 146 marks a linked transaction; sTx needs at least 147
  // characters.
  String str = (sTx.toString()).substring(LNKD_TX_OFF, LNKD_TX_OFF + LNKD_TX_LEN);
  if (str.charAt(0) == 'Y')
  {

   return true;
  }
  return false;
 }

 public int getReturnCode()
 {
  return returnCode;
 }

 public void setReturnCodeInt(StringBuffer sTxBuff)
 {
  // Parses positions 68 through 71 of the given buffer, not of sTx; until this runs, getReturnCode
  // returns 0.
  returnCode = Integer.parseInt(sTxBuff.toString().substring(RET_CDE_OFF, RET_CDE_OFF + RET_CDE_LEN));
 }

 public long getTimeoutStampLimit()
 {
  // Each call with a positive length resets requestStartTime to now and moves the deadline: with
  // the default 120000 ms and a call at time t, the result is t + 120000. With a length of 0 or
  // less the previous deadline, initially 0, is returned unchanged.
  if (nTimeoutLength > 0)
  {
   requestStartTime = System.currentTimeMillis();
   lTimeoutStamp = (requestStartTime + nTimeoutLength);
  }
  return lTimeoutStamp;
 }
 public void setTimeoutLength(int nMilliseconds)
 {
  nTimeoutLength = nMilliseconds;
 }
 public int getTimeoutLength()
 {
  int nWait = 0;
  try
  {
   // Only a length of exactly 0 reads the property; if it is missing or not a number, the catch
   // returns the length itself, which is 0. A negative length is returned as it is.
   if (nTimeoutLength == 0)
   {
    String s = JVMGlobalProperties.getProperty("wait_for_request_before_timeout");
    nWait = Integer.parseInt(s);
   } else
   {
    nWait = nTimeoutLength;
   }
  } catch (Exception ex)
  {
   nWait = nTimeoutLength;
  }

  return nWait;
 } //end getTimeoutLength

}
