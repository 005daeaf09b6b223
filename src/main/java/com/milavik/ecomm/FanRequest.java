/*
 * Builds a fixed-width text request, sends it over a TCP socket and reads back the response. The
 * request has an 88-character header, a 74-character common area and a free-form payload. The
 * constructor and initTransaction fill the header and common area from templates. Setters then
 * overwrite fixed slices through the copyToBuf helpers, and getters read the same slices back.
 * send connects, writes the parts, replaces the header with each response header, and collects
 * payloads while the linked flag is 'Y'; its finally block calls disconnect on success and
 * failure. getReturnData and setReturnData copy the three buffers out of and into the object.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class FanRequest {

  public static final String Header = "%PID%";

  /**
   * Character offsets of each header field within sTx; each offset is the previous offset plus the
   * previous field's length, e.g. SEC_ISS_OFF 4 = PRJ_ID_OFF 0 + PRJ_ID_LEN 4.
   */
  private static final int HDR_STRT_OFF = 0;
  private static final int PRJ_ID_OFF = 0;
  private static final int SEC_ISS_OFF = 4;
  private static final int TX_ID_OFF = 17;
  private static final int RET_CDE_OFF = 34;
  private static final int COMPRES_OFF = 38;
  private static final int ENCRYPT_OFF = 40;
  private static final int SRC_SYS_OFF = 42;
  private static final int SRC_ACC_OFF = 52;
  private static final int SRC_TAG_OFF = 68;
  private static final int LNKD_TX_OFF = 78;
  private static final int DATA_LEN_OFF = 79;
  private static final int DATA_VER_OFF = 85;
  private static final int HDR_END_OFF = 88;

  /**
   * Number of bytes read from the socket for every response header, equal to the last field's
   * offset 85 plus its length 3.
   */
  public static final int FANH_HEADER_LENGTH = 88;

  private static final int PRJ_ID_LEN = 4;
  private static final int SEC_ISS_LEN = 13;
  private static final int TX_ID_LEN = 17;
  private static final int RET_CDE_LEN = 4;
  private static final int COMPRES_LEN = 2;
  private static final int ENCRYPT_LEN = 2;
  private static final int SRC_SYS_LEN = 10;
  private static final int SRC_ACC_LEN = 16;
  private static final int SRC_TAG_LEN = 10;
  private static final int LNKD_TX_LEN = 1;
  private static final int DATA_LEN_LEN = 6;
  private static final int DATA_VER_LEN = 3;

  /**
   * Largest values the int setters accept, all nines for each field's width.
   */
  private static final int RET_CDE_MAX = 9999;
  private static final int COMPRES_MAX = 99;
  private static final int ENCRYPT_MAX = 99;
  private static final int DATA_LEN_MAX = 999999;
  private static final int DATA_VER_MAX = 999;

  private static final int ACCT_NUM_OFF = 0;
  private static final int PIN_OFF = 20;
  private static final int TIN_OFF = 30;
  private static final int ACCESS_OFF = 39;
  private static final int GROUPED_OFF = 40;
  private static final int SECISS_OFF = 41;
  private static final int ACCNUM_OFF = 54;
  private static final int USER_NAME_OFF = 74;
  private static final int USER_PWRD_OFF = 86;

  private static final int ACCT_NUM_LEN = 20;
  private static final int PIN_LEN = 10;
  private static final int TIN_LEN = 9;
  private static final int ACCESS_LEN = 1;
  private static final int GROUPED_LEN = 1;
  private static final int SECISS_LEN = 13;
  private static final int ACCNUM_LEN = 20;
  private static final int USER_NAME_LEN = 12;
  private static final int USER_PWRD_LEN = 10;

  protected static final int COMMON_AREA_LEN = 74;

  protected static final int FUND_MKT_COMMON_LEN = USER_NAME_LEN + USER_PWRD_LEN; // 12 + 10 = 22

  /**
   * Initial size of the receive buffer; send allocates a larger array when a response declares
   * more payload bytes.
   */
  private static final int BUFF_LEN = 65535;
  private static final String sPad = "    ";

  /**
   * Header buffer; the setters use setCharAt, so it must already be 88 characters long, as
   * initTransaction and each response leave it.
   */
  private StringBuffer sTx = new StringBuffer("");
  /**
   * Common area buffer, 74 characters from the constructor template, growing by 22 each time send
   * appends the credentials.
   */
  private StringBuffer sCommon = new StringBuffer("");
  private String str = "";
  /**
   * Scratch buffer reused by the copyToBuf helpers to build padded values before they are copied
   * into place.
   */
  private StringBuffer sTmpBuf = new StringBuffer("");

  // user name and password are appended to the common area only for @FUNDMKT transactions
  private StringBuffer sUserName = new StringBuffer("            ");
  private StringBuffer sPassword = new StringBuffer("          ");

  /**
   * Payload written after the header and common area; protected so subclasses can fill it, and
   * send writes it only when non-empty.
   */
  protected StringBuffer sTxData = new StringBuffer("");

  /**
   * True between a successful connect and disconnect, so disconnect closes the socket only once.
   */
  private boolean connected;
  private Socket skt;
  private OutputStream outPut;
  private DataInputStream inPut;
  private String server;
  private Integer port;

  private int len;
  /**
   * Receive buffer reused across responses; once replaced by a larger array it keeps that size for
   * later sends.
   */
  private byte[] buffer;
  private String sTmp;
  private Integer iLen;

  /**
   * Starts from the header template and a common area of zeros with access method 'A' at offset 39
   * and grouped flag 'N' at offset 40.
   */
  public FanRequest() throws DSTException {
    buffer = new byte[BUFF_LEN];

    initTransaction();

    str = "000000000000000000000000000000000000000AN000000000000000000000000000000000";

    if (sCommon.length() > 0) {
      sCommon.setLength(0);
    }

    sCommon.append(str);
  }

  /**
   * Resets the header: project MFND, blank text fields, zero return code, compression and
   * encryption, linked flag N, data length 000000 and data version 001. Clearing first keeps it at
   * exactly 88 characters on repeated calls.
   */
  public void initTransaction() throws DSTException {
    str = "MFND                              00000000                                    N000000001";

    if (sTx.length() > 0) {
      sTx.setLength(0);
    }

    sTx.append(str);
  }

  /**
   * Pads with pad on the right or left until length is reached, then copies exactly length
   * characters. For example setProjectId("AB") writes "AB  " at offsets 0-3. Longer input throws
   * error 3, and the target must already reach offset + length or setCharAt throws.
   */
  protected void copyToBufWithPad(StringBuffer toBuff, String inString, int offset, int length,
      String pad, boolean padToRight) throws DSTException {
    if (inString.length() > length) {
      throw new DSTException(3, "Buffer length overflow");
    }

    if (sTmpBuf.length() > 0) {
      sTmpBuf.setLength(0);
    }

    sTmpBuf.append(inString);

    if (sTmpBuf.length() < length) {
      while (sTmpBuf.length() < length) {
        if (padToRight) {
          sTmpBuf.append(pad);
        } else {
          sTmpBuf.insert(0, pad);
        }
      }
    }

    for (int i = 0; i < length; i++) {
      toBuff.setCharAt(offset + i, sTmpBuf.charAt(i));
    }

  }

  /**
   * The string must already be exactly length characters, so numeric fields given as text, such as
   * "0042" for the return code, carry their own padding.
   */
  protected void copyToBufNoPad(StringBuffer toBuff, String inString, int offset, int length)
      throws DSTException {
    if (inString.length() != length) {
      throw new DSTException(3, "Buffer length invalid");
    }

    for (int i = 0; i < length; i++) {
      toBuff.setCharAt(offset + i, inString.charAt(i));
    }

  }

  /**
   * Writes the decimal value right-justified, padding on the left: setDataLength(42) with pad "0"
   * gives "000042", while setReturnCode(5) with pad " " gives "   5". Values above max throw error
   * 3.
   */
  protected void copyToBufWithPad(StringBuffer toBuff, int value, int offset, int length, String pad, int max) throws DSTException {
    if (value > max) {
      throw new DSTException(3, "Integer size overflow");
    }

    sTmpBuf.setLength(0);
    sTmpBuf.append(value);

    while (sTmpBuf.length() < length) {
      sTmpBuf.insert(0, pad);
    }

    for (int j = 0; j < length; j++) {
      toBuff.setCharAt(offset + j, sTmpBuf.charAt(j));
    }

  }

  /**
   * Header getters return raw fixed-width slices, so text fields keep their trailing spaces.
   */
  public String projectId() {
    return sTx.toString().substring(PRJ_ID_OFF, PRJ_ID_OFF + PRJ_ID_LEN);
  }

  public String securityIssueId() {
    return sTx.toString().substring(SEC_ISS_OFF, SEC_ISS_OFF + SEC_ISS_LEN);
  }

  public String txId() {
    return sTx.toString().substring(TX_ID_OFF, TX_ID_OFF + TX_ID_LEN);
  }

  /**
   * The slice is parsed untrimmed, so it must contain only digits and an optional sign for
   * parseInt to succeed.
   */
  public int returnCode() {
    return Integer.parseInt(sTx.toString().substring(RET_CDE_OFF, RET_CDE_OFF + RET_CDE_LEN));
  }

  public int compression() {
    return Integer.parseInt(sTx.toString().substring(COMPRES_OFF, COMPRES_OFF + COMPRES_LEN));
  }

  public int encryption() {
    return Integer.parseInt(sTx.toString().substring(ENCRYPT_OFF, ENCRYPT_OFF + ENCRYPT_LEN));
  }

  public String sourceSystemId() {
    return sTx.toString().substring(SRC_SYS_OFF, SRC_SYS_OFF + SRC_SYS_LEN);
  }

  public String sourceAccountId() {
    return sTx.toString().substring(SRC_ACC_OFF, SRC_ACC_OFF + SRC_ACC_LEN);
  }

  public String sourceTag() {
    return sTx.toString().substring(SRC_TAG_OFF, SRC_TAG_OFF + SRC_TAG_LEN);
  }

  /**
   * Only an upper-case 'Y' counts as linked; any other character reads as false.
   */
  public boolean linkedTx() {
    str = sTx.toString().substring(LNKD_TX_OFF, LNKD_TX_OFF + LNKD_TX_LEN);
    if (str.charAt(0) == 'Y') {
      return true;
    } else {
      return false;
    }
  }

  public int dataLength() {
    return Integer.parseInt(sTx.toString().substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
  }

  public int dataVersion() {
    return Integer.parseInt(sTx.toString().substring(DATA_VER_OFF, DATA_VER_OFF + DATA_VER_LEN));
  }

  /**
   * Common-area numeric getters trim before parsing, so the space padding left by the string
   * setters is accepted; a 20-character number beyond int range throws NumberFormatException.
   */
  public int accountNumber() {
    return Integer
        .parseInt(sCommon.toString().substring(ACCT_NUM_OFF, ACCT_NUM_OFF + ACCT_NUM_LEN).trim());
  }

  /**
   * Returns the untrimmed 20-character slice, usable when the value does not fit an int.
   */
  public String accountNumberAsString() {
    return sCommon.toString().substring(ACCT_NUM_OFF, ACCT_NUM_OFF + ACCT_NUM_LEN);
  }

  public int pin() {
    return Integer.parseInt(sCommon.toString().substring(PIN_OFF, PIN_OFF + PIN_LEN).trim());
  }

  public int tin() {
    return Integer.parseInt(sCommon.toString().substring(TIN_OFF, TIN_OFF + TIN_LEN).trim());
  }

  public void setProjectId(String value) throws DSTException {
    copyToBufWithPad(sTx, value, PRJ_ID_OFF, PRJ_ID_LEN, " ", true);
  }

  public void setSecurityIssueId(String value) throws DSTException {
    copyToBufWithPad(sTx, value, SEC_ISS_OFF, SEC_ISS_LEN, " ", true);
  }

  public void setTxId(String value) throws DSTException {
    if (-1 == value.indexOf('@')) {
      throw new DSTException(3, "Malformed Transaction ID");
    }

    copyToBufWithPad(sTx, value, TX_ID_OFF, TX_ID_LEN, " ", true);
  }

  public void setReturnCode(String value) throws DSTException {
    copyToBufNoPad(sTx, value, RET_CDE_OFF, RET_CDE_LEN);
  }

  public void setReturnCode(int value) throws DSTException {
    copyToBufWithPad(sTx, value, RET_CDE_OFF, RET_CDE_LEN, " ", RET_CDE_MAX);
  }

  public void setCompression(String value) throws DSTException {
    copyToBufNoPad(sTx, value, COMPRES_OFF, COMPRES_LEN);
  }

  public void setCompression(int value) throws DSTException {
    copyToBufWithPad(sTx, value, COMPRES_OFF, COMPRES_LEN, " ", COMPRES_MAX);
  }

  public void setEncryption(String value) throws DSTException {
    copyToBufNoPad(sTx, value, ENCRYPT_OFF, ENCRYPT_LEN);
  }

  public void setEncryption(int value) throws DSTException {
    copyToBufWithPad(sTx, value, ENCRYPT_OFF, ENCRYPT_LEN, " ", ENCRYPT_MAX);
  }

  public void setSourceSystemId(String value) throws DSTException {
    copyToBufWithPad(sTx, value, SRC_SYS_OFF, SRC_SYS_LEN, " ", true);
  }

  public void setSourceAccountId(String value) throws DSTException {
    copyToBufWithPad(sTx, value, SRC_ACC_OFF, SRC_ACC_LEN, " ", true);
  }

  public void setSourceTag(String value) throws DSTException {
    copyToBufWithPad(sTx, value, SRC_TAG_OFF, SRC_TAG_LEN, " ", true);
  }

  /**
   * Stores the character as given, unlike the boolean overload, which writes only 'Y' or 'N'.
   */
  public void setLinkedTx(char linked) {
    sTx.setCharAt(LNKD_TX_OFF, linked);
  }

  public void setLinkedTx(boolean linked) {
    if (linked) {
      sTx.setCharAt(LNKD_TX_OFF, 'Y');
    } else {
      sTx.setCharAt(LNKD_TX_OFF, 'N');
    }
  }

  public void setDataLength(String value) throws DSTException {
    copyToBufNoPad(sTx, value, DATA_LEN_OFF, DATA_LEN_LEN);
  }

  public void setDataLength(int value) throws DSTException {
    copyToBufWithPad(sTx, value, DATA_LEN_OFF, DATA_LEN_LEN, "0", DATA_LEN_MAX);
  }

  public void setDataVersion(String value) throws DSTException {
    copyToBufNoPad(sTx, value, DATA_VER_OFF, DATA_VER_LEN);
  }

  public void setDataVersion(int value) throws DSTException {
    copyToBufWithPad(sTx, value, DATA_VER_OFF, DATA_VER_LEN, "0", DATA_VER_MAX);
  }

  public void setAccountNumber(String value) throws DSTException {
    copyToBufWithPad(sCommon, value, ACCT_NUM_OFF, ACCT_NUM_LEN, " ", true);
  }

  public void setPin(String value) throws DSTException {
    copyToBufWithPad(sCommon, value, PIN_OFF, PIN_LEN, " ", true);
  }

  public void setTin(String value) throws DSTException {
    copyToBufWithPad(sCommon, value, TIN_OFF, TIN_LEN, " ", true);
  }

  /**
   * Stores the upper-case form of P, T, C, S, O or U; 'a', 'A' and any other character are stored
   * as 'A'.
   */
  public void setAccessMethod(char access) throws DSTException {
    switch (access) {
      case 'p':
      case 'P':
        sCommon.setCharAt(ACCESS_OFF, 'P');
        break;
      case 't':
      case 'T':
        sCommon.setCharAt(ACCESS_OFF, 'T');
        break;
      case 'c':
      case 'C':
        sCommon.setCharAt(ACCESS_OFF, 'C');
        break;
      case 's':
      case 'S':
        sCommon.setCharAt(ACCESS_OFF, 'S');
        break;
      case 'o':
      case 'O':
        sCommon.setCharAt(ACCESS_OFF, 'O');
        break;
      case 'u':
      case 'U':
        sCommon.setCharAt(ACCESS_OFF, 'U');
        break;
      case 'a':
      case 'A':
      default:
        sCommon.setCharAt(ACCESS_OFF, 'A');
        break;
    }
  }

  public void setGroupedTransaction(boolean grouped) throws DSTException {
    if (grouped) {
      sCommon.setCharAt(GROUPED_OFF, 'Y');
    } else {
      sCommon.setCharAt(GROUPED_OFF, 'N');
    }
  }

  /**
   * Fills the security issue slot in the common area at offset 41, separate from the header field
   * set by setSecurityIssueId.
   */
  public void setOrigSecurityIssueId(String value) throws DSTException {
    copyToBufWithPad(sCommon, value, SECISS_OFF, SECISS_LEN, " ", true);
  }

  public void setOrigAccountNumber(String value) throws DSTException {
    copyToBufWithPad(sCommon, value, ACCNUM_OFF, ACCNUM_LEN, " ", true);
  }

  /**
   * Dumps header, payload and common area in that order.
   */
  @Override
  public synchronized String toString() {
    return (new String("sTx =\n" + sTx.toString() + "\n\nsTxData =\n" + sTxData.toString() + "\n\nsCommon =\n" + sCommon.toString()));
  }

  public void setUserName(String value) throws DSTException {
    copyToBufWithPad(sUserName, value, 0, USER_NAME_LEN, " ", true);
  }

  public void setUserPassword(String value) throws DSTException {
    copyToBufWithPad(sPassword, value, 0, USER_PWRD_LEN, " ", true);
  }

  /**
   * Returns the concatenated payload of the response and any linked responses; failures surface as
   * ECommError.
   */
  public String send(String sServer, String sPort) throws DSTException, ECommError {
    try {

      StringBuffer retDataBuffer = new StringBuffer("");

      connect(sServer, sPort);

      // Appends the 22 credential characters and raises the declared data length by 22, e.g.
      // 000100 becomes 000122; a second send on the same object appends them again.
      if (txId().indexOf("@FUNDMKT") != -1) {
        sCommon.append(sUserName.toString());
        sCommon.append(sPassword.toString());

        setDataLength(dataLength() + USER_NAME_LEN + USER_PWRD_LEN);
      }

      // Sized to the whole request so the parts normally leave in a single flush.
      BufferedOutputStream buffOutPut = new BufferedOutputStream(outPut, sTx.length() + sCommon.length() + sTxData.length());

      // getBytes and the String conversions below use the platform default charset, so character
      // lengths equal byte counts only when each character encodes as one byte.
      buffOutPut.write(sTx.toString().getBytes());

      // The common area is sent only when the project id is MFND, the template default.
      if (sTx.toString().substring(PRJ_ID_OFF, PRJ_ID_OFF + PRJ_ID_LEN).compareTo("MFND") == 0) {
        buffOutPut.write(sCommon.toString().getBytes());
      }

      if (sTxData.length() > 0) {
        buffOutPut.write(sTxData.toString().getBytes());
      }

      buffOutPut.flush();
      // readFully blocks until all 88 header bytes arrive and throws EOFException if the stream
      // ends first.
      inPut.readFully(buffer, 0, FANH_HEADER_LENGTH);

      sTmp = new String(buffer, 0, FANH_HEADER_LENGTH);
      // The response header replaces the request header, so getters such as returnCode afterwards
      // describe the response.
      sTx.setLength(0);
      sTx.append(sTmp);

      // Payload size declared by the response, e.g. "000250" means 250 bytes to read next; a
      // non-numeric field throws and lands in the catch below.
      iLen = new Integer(sTmp.substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
      len = iLen.intValue();
      if (len > 0) {
        if (len > BUFF_LEN) {
          buffer = new byte[len];
        }

        inPut.readFully(buffer, 0, len);

        retDataBuffer = new StringBuffer(new String(buffer, 0, len));
      }

      // linked responses keep arriving while the header's linked flag is 'Y'
      while (sTmp.charAt(LNKD_TX_OFF) == 'Y') {
        // Each linked response repeats the pattern: an 88-byte header, then its declared payload
        // appended to the result; the last header read stays in sTx.
        inPut.readFully(buffer, 0, FANH_HEADER_LENGTH);

        sTmp = new String(buffer, 0, FANH_HEADER_LENGTH);
        sTx.setLength(0);
        sTx.append(sTmp);

        iLen = new Integer(sTmp.substring(DATA_LEN_OFF, DATA_LEN_OFF + DATA_LEN_LEN));
        len = iLen.intValue();

        if (len > 0) {
          if (len > BUFF_LEN) {
            buffer = new byte[len];
          }

          inPut.readFully(buffer, 0, len);

          retDataBuffer.append(new String(buffer, 0, len));
        }
      }

      // Checked against the last header read. The payload is split into system (characters 0-3),
      // error code (4-11) and text (12 onward); a payload shorter than 12 characters makes
      // substring throw.
      if (0 != returnCode()) {
        // sTxData gets a value before the error is thrown
        sTxData.append("000");

        ECommError fwe = new ECommError(1, "5555");
        fwe.clearWebError();
        fwe.setSystem(retDataBuffer.toString().substring(0, 4));
        fwe.setErrorCode(retDataBuffer.toString().substring(4, 12));
        fwe.setErrorText(retDataBuffer.toString().substring(12, retDataBuffer.length()));
        fwe.setUserText(retDataBuffer.toString().substring(12, retDataBuffer.length()));
        throw fwe;
      }

      return retDataBuffer.toString();
    } catch (Exception ex) {

      // Any Exception from the steps above, including parse and I/O errors, becomes error 3 with
      // code 1016 carrying server, port and the original message, marked system unavailable.
      ECommError fwe = new ECommError(3, "1016");
      fwe.setErrorText("send: " + sServer + " " + sPort + " " + ex.getMessage());
      fwe.setSystemUnavailable();
      throw fwe;

    } finally {
      // Runs on success and failure, so each send ends disconnected and the next send connects
      // again.
      disconnect();
    }
  }

  /**
   * Closes the socket only when connected; if close fails the flag stays true and the IOException
   * becomes ECommError 1016.
   */
  protected void disconnect() throws ECommError {
    if (true == connected) {
      try {
        skt.close();
      } catch (IOException ex) {
        ECommError fwe = new ECommError(3, "1016");
        fwe.setErrorText("disonnect(): " + ex.getMessage());
        fwe.setSystemUnavailable();
        throw fwe;
      }

      connected = false;
    }
  }

  /**
   * Validates server and port before opening a new socket; an open connection is closed first so
   * the streams belong to the current socket.
   */
  protected void connect(String sServer, String sPort) throws ECommError {
    server = sServer;
    if (server.length() == 0) {
      ECommError fwe = new ECommError(2, "1000");
      fwe.setErrorText("connect: A zero length Server name was specified");
      throw fwe;
    }

    // new Integer throws NumberFormatException for non-numeric text, which propagates to send's
    // catch.
    port = new Integer(sPort);

    if (port.intValue() == 0) {
      ECommError fwe = new ECommError(2, "1000");
      fwe.setErrorText("connect: A Port of zero was specified");
      throw fwe;
    }

    if (true == connected) {
      disconnect();
    }

    try {
      skt = new Socket(server, port.intValue());

      outPut = skt.getOutputStream();
      inPut = new DataInputStream(skt.getInputStream());
      // Set only after the socket and both streams are obtained.
      connected = true;
    } catch (Exception ex) {

      ECommError fwe = new ECommError(3, "1016");
      fwe.setErrorText("connect: " + sServer + " " + sPort + " " + ex.getMessage());
      fwe.setSystemUnavailable();
      throw fwe;
    }
  }

  /**
   * Replaces the contents of caller-supplied buffers with copies of this object's three buffers;
   * the parameters shadow the fields, hence this.
   */
  protected void getReturnData(StringBuffer sTx, StringBuffer sCommon, StringBuffer sTxData) {
    sTx.setLength(0);
    sTx.append(this.sTx.toString());
    sCommon.setLength(0);
    sCommon.append(this.sCommon.toString());
    sTxData.setLength(0);
    sTxData.append(this.sTxData.toString());
  }

  /**
   * Reverse of getReturnData: overwrites this object's buffers with copies of the caller's
   * contents, so their lengths are whatever the caller supplies.
   */
  protected void setReturnData(StringBuffer sTx, StringBuffer sCommon, StringBuffer sTxData) {
    this.sTx.setLength(0);
    this.sTx.append(sTx.toString());
    this.sCommon.setLength(0);
    this.sCommon.append(sCommon.toString());
    this.sTxData.setLength(0);
    this.sTxData.append(sTxData.toString());
  }

}
