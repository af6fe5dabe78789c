/*
 * Common view of SMPP PDUs: type, sequence number, connection id, status and status class, plus
 * shared constants. A response type is its request type with the top bit set, and isResponse tells
 * the two apart. The status-class constants give the values used by setStatusClass.
 */
package ru.selrovan.smpp;

public interface PDU {

  //message types should match the command ids of the com.mimedex.smpp.pdu classes
  public final static int TYPE_RESPONSE_MASK=0x80000000;

  public final static int TYPE_SUBMIT=0x4;
  /**
   * Example: 0x4 | 0x80000000 gives 0x80000004, the submit response type.
   */
  public final static int TYPE_SUBMIT_RESP=TYPE_SUBMIT|TYPE_RESPONSE_MASK;
  public final static int TYPE_DELIVER=0x5;
  public final static int TYPE_DELIVER_RESP=TYPE_DELIVER|TYPE_RESPONSE_MASK;
  public final static int TYPE_DATA=0x103;
  public final static int TYPE_DATA_RESP=TYPE_DATA|TYPE_RESPONSE_MASK;
  public final static int TYPE_WTS_REQUEST=0x10201;
  /**
   * Written as a literal, but equal to TYPE_WTS_REQUEST | TYPE_RESPONSE_MASK.
   */
  public final static int TYPE_WTS_RESPONSE=0x80010201;

  // WTS operation codes
  public static final int WTS_OPERATION_CODE_COMMAND = 0x00000001;
  public static final int WTS_OPERATION_CODE_AACK = 0x80000001;

  public static final int WTS_ERROR_STATUS_SUCCESS = 0;
  public static final int WTS_ERROR_STATUS_TEMP = 1;
  public static final int WTS_ERROR_STATUS_PERM = 2;

  // status class values
  public static final int STATUS_CLASS_NO_ERROR = 0;
  /**
   * Same three values as the WTS error statuses above: success, temporary, permanent.
   */
  public static final int STATUS_CLASS_TEMP_ERROR = 1;
  public static final int STATUS_CLASS_PERM_ERROR = 2;

  public int getType();
  public void setType(int type);

  public int getSequenceNumber();
  public void setSequenceNumber(int sequenceNumber);

  public int getConnectionId();

  public int getStatus();
  public void setStatus(int status);

  public int getStatusClass();
  public void setStatusClass(int statusClass); // 0 - no error, 1 - temp error, 2 - perm error

  public boolean isResponse();

}
