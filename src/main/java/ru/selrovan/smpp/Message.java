/*
 * Holds one SMPP-style short message: addresses, raw payload bytes, the payload encoding and many
 * optional TLV-style fields. The parsing constructor takes the destination address first, then the
 * source. It cuts a routing prefix and a '#'-separated transaction id from them, so an id found in
 * the source replaces one found in the destination. When bit 0x40 of esmClass is set, the payload
 * starts with a user data header whose first byte is its length; getUdhLength, getTextData,
 * getUdh, hasConcatInfo and getConcatInfo all read that byte. setMessageString both replaces the
 * payload and picks the encoding that getMessageString later decodes with. Optional fields use -1
 * or null as "absent" and are tested by the matching has* methods; some setters check values
 * against tables from the implemented interfaces.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Category;

public class Message extends AbstractPDU
    implements CBB_TLVs, SDP_TLVs, InKor_TLVs, PORTAL_TLVs, LifeComUA_TLVs, Routing_TLVs {

  static private final Category logger = Category.getInstance(Message.class);
  /**
   * Uppercase hex digits used by toString to print each payload byte as two characters.
   */
  static private final String hex = "0123456789ABCDEF";

  /**
   * This array directly maps encoding id (used in protocol) to java encoding
   * strings.
   */
  static public String[] encodingString = { "GSM7", // 0
      "BINARY", // 1
      "BINARY", // 2
      "ISO8859_1", // 3
      "BINARY", // 4
      "BINARY", // 5
      "BINARY", // 6
      "BINARY", // 7
      "UTF-16", // 8
      "BINARY", "BINARY", "BINARY", "BINARY", "BINARY", "BINARY",
      "BINARY" };

  /**
   * Encoding ids stored in the encoding field; getMessageString decodes only these four and prints
   * any other id as "Custom encoding" with a hex dump.
   */
  static public final int ENCODING_7BIT = 0x00;
  static public final int ENCODING_LATIN1 = 0x03;
  static public final int ENCODING_BINARY = 0x04;
  static public final int ENCODING_UCS2 = 0x08;

  // xxxx xx?? => MC delivery receipt
  static public final byte RCPT_MC_NO_REPORT = 0;
  /**
   * Receipt flags are ORed into receiptRequested: bits 0-1 select the MC receipt, bits 2-3 the SME
   * acknowledgement and bit 4 intermediate notification, so 0x01 | 0x04 | 0x10 gives 0x15.
   */
  static public final byte RCPT_MC_FINAL_ALL = 0x01;
  static public final byte RCPT_MC_FINAL_ERROR = 0x02;
  static public final byte RCPT_MC_RESERVED = 0x03;
  // 0000 xx00 => No SME Delivery Acknowledgement Requested
  // 0000 xx01 => SME Delivery Acknowledgement Requested
  // 0000 xx10 => SME Manual/User Acknowledgement Requested
  // 0000 xx11 => Both Delivery & Manual/User Ack Requested
  static public final byte RCPT_SME_NO_ACK = 0;
  static public final byte RCPT_SME_DELIVERY_ACK = 0x04;
  static public final byte RCPT_SME_MANUAL_ACK = 0x08;
  static public final byte RCPT_SME_DELIVERY_MANUAL_ACK = 0x0C;
  // xxx? xxxx => Intermediate Notification
  static public final byte RCPT_NO_INTERMEDIATE_NOTIFY = 0x00;
  static public final byte RCPT_INTERMEDIATE_NOTIFY = 0x10;

  /**
   * Each response or confirmation code is its request or indication code plus 0x10, e.g. 0x01 and
   * 0x11.
   */
  static public final int USSD_OP_PROC_SS_DATA_IND = 0x00;
  static public final int USSD_OP_PROC_SS_DATA_RESP = 0x10;
  static public final int USSD_OP_PROC_SS_REQ_IND = 0x01;
  static public final int USSD_OP_PROC_SS_REQ_RESP = 0x11;
  static public final int USSD_OP_SS_REQUEST_REQ = 0x02;
  static public final int USSD_OP_SS_REQUEST_CONF = 0x12;
  static public final int USSD_OP_SS_NOTIFY_REQ = 0x03;
  static public final int USSD_OP_SS_NOTIFY_CONF = 0x13;

  // not provided
  static public final byte MSG_STATE_NOTSET = -1;
  /**
   * MSG_STATE_NOTSET (-1) is the value hasMessageState treats as "not provided"; the states proper
   * run from 1 to 8.
   */
  static public final byte MSG_STATE_ENROUTE = 1;
  static public final byte MSG_STATE_DELIVERED = 2;
  static public final byte MSG_STATE_EXPIRED = 3;
  static public final byte MSG_STATE_DELETED = 4;
  static public final byte MSG_STATE_UNDELIVERABLE = 5;
  static public final byte MSG_STATE_ACCEPTED = 6;
  static public final byte MSG_STATE_UNKNOWN = 7;
  static public final byte MSG_STATE_REJECTED = 8;

  /**
   * Set by the constructor, setMessage and setMessageString; read by getMessageString and
   * getEncodingString.
   */
  private int encoding = ENCODING_7BIT;

  /**
   * Values stored in transactionIdPlace by the address parsers; -1 means no transaction id was
   * found.
   */
  protected static final int TRID_IN_DEST_ADDRESS = 1;
  protected static final int TRID_IN_SOURCE_ADDRESS = 2;

  /**
   * Text found after the first '#' of a parsed address; null when absent.
   */
  private String transactionId = null;
  private int transactionIdPlace = -1;
  /**
   * First five characters of a '.'-leading destination, ".1.1." for a '+'-leading one, null
   * otherwise.
   */
  private String addressPrefix = null;
  // To force use of message payload for sending
  private boolean forceMessagePayload = false;
  private String serviceType = "";
  private String destinationAddress = null;
  private String sourceAddress = null;
  private byte[] message = null;
  private boolean isReceipt = false;
  private String receiptedMessageId = null;
  private Date scheduleDeliveryTime = null;
  private Date validityPeriod = null;
  /**
   * Defaults to 0: no MC receipt, no SME acknowledgement, no intermediate notification.
   */
  private byte receiptRequested = RCPT_MC_NO_REPORT | RCPT_SME_NO_ACK
      | RCPT_NO_INTERMEDIATE_NOTIFY;
  private boolean replaceIfPresent = false;
  /**
   * These int fields use -1 for "absent"; each has* method compares against -1.
   */
  private int ussdServiceOp = -1;
  private int userMessageReference = -1;
  private int protocolId = -1;
  private byte messageState = MSG_STATE_NOTSET;
  /**
   * Bit 0x40 is the UDH indicator read by hasUDH; setMessageString clears it.
   */
  private byte esmClass = 0;
  /**
   * -1 means the port is absent; hasSourcePort and hasDestinationPort test for it.
   */
  private short sourcePort = -1;
  private short destinationPort = -1;
  private int destAddrSubunit = -1;
  private int msValidity = -1;
  private int msMsgWaitFacilities = -1;
  private int itsSessionInfo = -1;

  /**
   * sarTotalSegments and sarSegmentSeqnum can only be set to 0..255, while sarMsgRefNum takes any
   * short.
   */
  private short sarMsgRefNum = -1;
  private short sarTotalSegments = -1;
  private short sarSegmentSeqnum = -1;

  private byte userResponseCode = -1;
  private byte[] networkErrorCode = null;

  private byte chargingType = -1;

  private byte messageTransportType = -1;
  private String messageContentType = null;
  private byte expectedMessageTransportType = -1;
  private String expectedMessageContentType = null;

  // SDP
  private byte dialogDirective = -1;
  private byte sdpResponseType = -1;

  private String deliverRoute = null;

  // Life-Com UA
  private byte lifeChargingId = -1;

  // Portal SS
  private String imsi = null;
  private String mscAddress = null;

  // Portal WTS
  private String userId = null;
  private String serviceName = null;
  /**
   * Unlike most optional fields, the WTS operation code and error status default to 0 and have no
   * has* method.
   */
  private int wtsOperationCode = 0;
  private String wtsRequestReference;
  private int wtsErrorStatus = 0;

  /**
   * Read and written through getWTSErrorCode and setWTSErrorCode; separate from wtsErrorStatus.
   */
  private long errorCode = 0L;

  public Message() {
    super();
  }

  /**
   * With needParse, src and dest are trimmed and parsed, so a null address throws
   * NullPointerException; without it they are stored unchanged. msg is kept as the same array,
   * whereas setMessage copies.
   */
  public Message(final int commandId, final int sequenceNumber,
      final int commandStatus, final String connectionName,
      final String operatorName, final String src, final String dest,
      final int encoding, final byte[] msg, final boolean needParse) {

    super(commandId, sequenceNumber, commandStatus);
    setConnectionName(connectionName);
    setOperatorName(operatorName);
    this.encoding = encoding;

    if (needParse) {
      // The destination must be parsed before the source: parseSourceAddress warns about an id
      // that is already set and then replaces it.
      parseDestinationAddress(dest.trim());
      parseSourceAddress(src.trim());
    } else {
      destinationAddress = dest;
      sourceAddress = src;
    }

    message = msg;
  }

  /**
   * Splits an optional prefix and transaction id off the destination. ".1.1.79001234567#ab" gives
   * prefix ".1.1.", id "ab" and address "79001234567"; "+7900" gives prefix ".1.1." and address
   * "7900". An address with no '#' leaves any earlier id untouched.
   */
  private void parseDestinationAddress(String s) {
    if (logger.isDebugEnabled()) {
      logger.debug("Parse dest_address: " + s);
    }

    if (s.startsWith(".")) {
      // A '.'-leading address shorter than five characters makes substring throw
      // StringIndexOutOfBoundsException.
      setAddressPrefix(s.substring(0, 5));
      s = s.substring(5);
    } else if (s.startsWith("+")) {
      setAddressPrefix(".1.1.");
      s = s.substring(1);
    } else {
      setAddressPrefix(null);
    }

    // Only the first '#' splits the address; everything after it, including further '#'
    // characters, becomes the id.
    final int pos = s.indexOf('#');
    if (pos != -1) {
      // A '#' as the last character clears the id and its place, but the '#' is still cut from the
      // address.
      if (pos != (s.length() - 1)) {
        setTransactionId(s.substring(pos + 1));
        transactionIdPlace = TRID_IN_SOURCE_ADDRESS;
      } else {
        setTransactionId(null);
        transactionIdPlace = -1;
      }
      s = s.substring(0, pos);
    }

    destinationAddress = s;
    if (logger.isDebugEnabled()) {
      logger.debug("Parsed: addressPrefix: " + addressPrefix
          + "; destinationAddress: " + destinationAddress
          + "; transactionId: " + this.transactionId);
    }
  }

  /**
   * Splits a transaction id off the source address the same way, with no prefix handling: "1234#x"
   * gives address "1234" and id "x". A trailing '#' here clears any id taken from the destination.
   */
  private void parseSourceAddress(String s) {
    if (logger.isDebugEnabled()) {
      logger.debug("Parse source_address: " + s);
    }

    final int pos = s.indexOf('#');
    if (pos != -1) {
      if (pos != (s.length() - 1)) {
        if (hasTransactionId()) {
          logger.warn("Transaction ID " + transactionId + " replaced!");
        }

        setTransactionId(s.substring(pos + 1));
        transactionIdPlace = TRID_IN_DEST_ADDRESS;
      } else {
        setTransactionId(null);
        transactionIdPlace = -1;
      }
      s = s.substring(0, pos);
    }

    sourceAddress = s;
    if (logger.isDebugEnabled()) {
      logger.debug("Parsed: sourceAddress: " + sourceAddress
          + "; transactionId: " + this.transactionId);
    }
  }

  public boolean isReceipt() {
    return isReceipt;
  }

  public void setReceipt(final boolean isReceipt) {
    this.isReceipt = isReceipt;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(final String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public void setDestinationAddress(final String destinationAddress) {
    this.destinationAddress = destinationAddress;
  }

  public boolean hasScheduleDeliveryTime() {
    return scheduleDeliveryTime != null;
  }

  public Date getScheduleDeliveryTime() {
    return scheduleDeliveryTime;
  }

  public void setScheduleDeliveryTime(final Date scheduleDeliveryTime) {
    this.scheduleDeliveryTime = scheduleDeliveryTime;
  }

  public boolean hasValidityPeriod() {
    return validityPeriod != null;
  }

  public Date getValidityPeriod() {
    return validityPeriod;
  }

  public void setValidityPeriod(final Date validityPeriod) {
    this.validityPeriod = validityPeriod;
  }

  public byte getReceiptRequested() {
    return receiptRequested;
  }

  public void setReceiptRequested(final byte receiptRequested) {
    this.receiptRequested = receiptRequested;
  }

  public boolean isReplaceIfPresent() {
    return replaceIfPresent;
  }

  public void setReplaceIfPresent(final boolean replaceIfPresent) {
    this.replaceIfPresent = replaceIfPresent;
  }

  /**
   * Returns the stored payload array itself, including any UDH bytes.
   */
  public byte[] getMessage() {
    return message;
  }

  /**
   * Decodes only the text part returned by getTextData, using the current encoding. A null payload
   * or an empty text part gives "". Binary and unknown encodings give a hex dump, e.g. bytes 0x0A
   * 0xFF give "Binary: 0a ff". If a charset is unsupported, it falls back to a GSM 7-bit decode,
   * and to "" if that fails too.
   */
  public String getMessageString() {
    if (message == null) {
      return "";
    }

    try {
      final byte[] data = getTextData();

      if (data.length <= 0) {
        return "";
      }

      switch (encoding) {
      case ENCODING_7BIT:
        return GSM7CharSet.decode(data); // can throw
      case ENCODING_LATIN1:
        return new String(data, "ISO8859-1"); // can throw
      case ENCODING_BINARY:
        return "Binary:" + dumpBuffer(data);
      case ENCODING_UCS2:
        // Decoded as big-endian UTF-16, matching the bytes setMessageString writes for UCS2.
        return new String(data, "UTF-16BE"); // can throw
      default:
        return "Custom encoding (0x" + Integer.toHexString(encoding) + "):"
            + dumpBuffer(data);
      }

    } catch (final UnsupportedEncodingException e) {
      logger.error("Unsupported encoding: " + e + " using 7Bit");
      try {
        return GSM7CharSet.decode(getTextData());
      } catch (final UnsupportedEncodingException f) {
        logger.error("", f);
        return "";
      }
    }
  }

  /**
   * When the UDH bit is set, the first byte L is the header length, so the header takes L+1 bytes
   * and a copy of the rest is returned. Payload 05 00 03 2A 02 01 48 49 has L=5 and yields 48 49.
   * Without the bit, or when L exceeds the payload length, the stored array itself is returned.
   */
  public byte[] getTextData() {
    int udhlen;
    byte b[];
    try {
      if (hasUDH()) {
        udhlen = getUdhLength();
        if (udhlen > this.message.length) {
          logger.warn("UDH len " + udhlen + " > message len "
              + this.message.length);

          return this.message;
        }
        b = new byte[this.message.length - udhlen - 1];
        // If L equals the payload length, the size above is -1; the resulting exception is caught
        // below and the whole payload is returned with a warning.
        System.arraycopy(message, udhlen + 1, b, 0, this.message.length - udhlen
            - 1);
        return b;
      }
      return this.message;
    } catch (final Throwable t) {
      logger.warn("Invalid udh in: " + dumpBuffer(message), t);
      return this.message;
    }
  }

  public void setMessageString(final String string) {
    if (hasUDH()) {
      if (logger.isInfoEnabled()) {
        logger.info("Reset UDH indicator.");
      }

      // hasUDH has just confirmed the bit is set, so this XOR clears bit 0x40 and leaves the other
      // esm_class bits as they were; the new text carries no header.
      esmClass ^= 0x40;
    }

    if (string == null) {
      logger.warn("Message: set null msg string ");
      this.message = null;
      this.encoding = ENCODING_7BIT;
      return;
    }

    if (logger.isDebugEnabled()) {
      final StringBuffer sb = new StringBuffer();
      for (int i = 0; i < string.length(); i++) {
        sb.append(' ').append(Integer.toHexString(string.charAt(i)));
      }
    }

    // check symbols > 255;
    boolean should_UCS2 = false;
    // A single character above 0xFF is enough to encode the whole string as UCS2.
    for (int i = 0; i < string.length(); i++) {
      if (string.charAt(i) > 0xFF) {
        should_UCS2 = true;
        break;
      }
    }

    if (should_UCS2) {
      try {
        this.message = string.getBytes("UTF-16BE");
        this.encoding = ENCODING_UCS2;
      } catch (final UnsupportedEncodingException f) {
        logger.fatal("System doesn't support unicode :-)", f);
        System.exit(0);
      }
    } else {
      try {
        this.message = string.getBytes("ISO8859-1");
        this.encoding = ENCODING_LATIN1;
      } catch (final UnsupportedEncodingException f) {
        logger.fatal("System doesn't support ISO8859-1 :-)", f);
        System.exit(0);
      }
    }
  }

  /**
   * Copies the caller's array, so later changes to it do not reach this message; null bytes throw
   * NullPointerException. The encoding is stored unchecked and the UDH bit is left unchanged, so a
   * header in bytes needs setEsmClass as well.
   */
  public void setMessage(final byte[] bytes, final int encoding) {
    this.message = new byte[bytes.length];
    System.arraycopy(bytes, 0, this.message, 0, bytes.length);
    this.encoding = encoding;
  }

  public int getEncoding() {
    return encoding;
  }

  public String getReceiptedMessageId() {
    return receiptedMessageId;
  }

  public void setReceiptedMessageId(final String s) {
    receiptedMessageId = s;
  }

  /**
   * Hex of the whole raw payload, UDH included, with no separators: {0x0A, (byte) 0xFF} gives
   * "0AFF", and a null payload gives "".
   */
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; message != null && i < message.length; i++) {
      // The shift sign-extends negative bytes, and the mask keeps only the high nibble, so 0xFF
      // still yields 'F'.
      sb.append(hex.charAt((message[i] >> 4) & 0xF));
      sb.append(hex.charAt(message[i] & 0xF));
    }
    return sb.toString();
  }

  public String getEncodingString() {
    // Masking keeps the index within the 16-entry table, so encoding 0x18 maps to entry 8,
    // "UTF-16".
    return encodingString[encoding & 0xF];
  }

  public int getUssdServiceOp() {
    return ussdServiceOp;
  }

  public void setUssdServiceOp(final int ussdServiceOp) {
    this.ussdServiceOp = ussdServiceOp;
  }

  public boolean hasUssdServiceOp() {
    return ussdServiceOp != -1;
  }

  public int getUserMessageReference() {
    return userMessageReference;
  }

  public void setUserMessageReference(final int messageReference) {
    userMessageReference = messageReference;
  }

  public boolean hasUserMessageReference() {
    return userMessageReference != -1;
  }

  public int getProtocolId() {
    return protocolId;
  }

  public void setProtocolId(final int protocolId) {
    this.protocolId = protocolId;
  }

  public boolean hasProtocolId() {
    return protocolId != -1;
  }

  public byte getMessageState() {
    return messageState;
  }

  public void setMessageState(final byte messageState) {
    this.messageState = messageState;
  }

  public boolean hasMessageState() {
    return messageState != MSG_STATE_NOTSET;
  }

  public byte getEsmClass() {
    return esmClass;
  }

  public void setEsmClass(final byte esmClass) {
    this.esmClass = esmClass;
  }

  public short getSourcePort() {
    return sourcePort;
  }

  public void setSourcePort(final short sourcePort) {
    this.sourcePort = sourcePort;
  }

  public short getDestinationPort() {
    return destinationPort;
  }

  public void setDestinationPort(final short destinationPort) {
    this.destinationPort = destinationPort;
  }

  public boolean hasSourcePort() {
    return getSourcePort() != -1;
  }

  public boolean hasDestinationPort() {
    return getDestinationPort() != -1;
  }

  public int getMsValidity() {
    return msValidity;
  }

  public void setMsValidity(final int msValidity) {
    this.msValidity = msValidity;
  }

  public boolean hasMsValidity() {
    return msValidity != -1;
  }

  public int getMsMsgWaitFacilities() {
    return msMsgWaitFacilities;
  }

  public void setMsMsgWaitFacilities(final int msMsgWaitFacilities) {
    this.msMsgWaitFacilities = msMsgWaitFacilities;
  }

  public boolean hasMsMsgWaitFacilities() {
    return msMsgWaitFacilities != -1;
  }

  public int getItsSessionInfo() {
    return itsSessionInfo;
  }

  public void setItsSessionInfo(final int itsSessionInfo) {
    this.itsSessionInfo = itsSessionInfo;
  }

  public boolean hasItsSessionInfo() {
    return itsSessionInfo != -1;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(final String transactionId) {
    this.transactionId = transactionId;
  }

  public boolean hasTransactionId() {
    return (transactionId != null);
  }

  public int getTransactionIdPlace() {
    return transactionIdPlace;
  }

  public void setTransactionIdPlace(final int transactionIdPlace) {
    this.transactionIdPlace = transactionIdPlace;
  }

  public String getAddressPrefix() {
    return addressPrefix;
  }

  public void setAddressPrefix(final String addressPrefix) {
    this.addressPrefix = addressPrefix;
  }

  public boolean hasAddressPrefix() {
    return addressPrefix != null;
  }

  /**
   * Unlike the two other sar fields, presence here is tested with != -1, so another negative value
   * counts as present.
   */
  public boolean hasSarMsgRefNum() {
    return sarMsgRefNum != -1;
  }

  public short getSarMsgRefNum() {
    return sarMsgRefNum;
  }

  public void setSarMsgRefNum(final short sarMsgRefNum) {
    this.sarMsgRefNum = sarMsgRefNum;
  }

  /**
   * Any negative value counts as absent; the setter refuses negatives, so only the initial -1 can
   * make this false.
   */
  public boolean hasSarTotalSegments() {
    return sarTotalSegments > -1;
  }

  public short getSarTotalSegments() {
    return sarTotalSegments;
  }

  /**
   * Values outside 0..255 throw before assignment, leaving the previous value in place.
   */
  public void setSarTotalSegments(final short sarTotalSegments)
      throws IllegalArgumentException {
    if (sarTotalSegments < 0 || sarTotalSegments > 255) {
      throw new IllegalArgumentException(
          "sar_total_segments value is lower or greater than required: "
              + "min=0; max=255; actual=" + sarTotalSegments + ".");
    }

    this.sarTotalSegments = sarTotalSegments;
  }

  public boolean hasSarSegmentSeqnum() {
    return sarSegmentSeqnum > -1;
  }

  public short getSarSegmentSeqnum() {
    return sarSegmentSeqnum;
  }

  public void setSarSegmentSeqnum(final short sarSegmentSeqnum)
      throws IllegalArgumentException {
    if (sarSegmentSeqnum < 0 || sarSegmentSeqnum > 255) {
      throw new IllegalArgumentException(
          "sar_segment_seqnum value is lower or greater than required: "
              + "min=0; max=255; actual=" + sarSegmentSeqnum + ".");
    }

    this.sarSegmentSeqnum = sarSegmentSeqnum;
  }

  /**
   * UDH indicator is set in esm_class
   */
  public boolean hasUDH() {
    // Only bit 0x40 matters; the extra 0xFF mask does not change the result.
    return (esmClass & 0x40 & 0xFF) != 0;
  }

  /**
   * The first payload byte read as unsigned (0..255) is the header length, not counting that byte
   * itself; it is 0 when there is no payload or the UDH bit is clear.
   */
  public int getUdhLength() {
    if (message == null || (!hasUDH())) {
      return 0;
    }
    return message[0] & 0xFF;
  }

  /**
   * Returns the length byte plus L header bytes, e.g. 6 bytes for L=5, or an empty array when L is
   * 0. If L runs past the payload, the copy throws; this is logged and an empty array is returned.
   */
  public byte[] getUdh() {
    int udhlen;
    byte b[];
    try {
      udhlen = getUdhLength();
      b = new byte[udhlen > 0 ? udhlen + 1 : 0];
      if (udhlen > 0) {
        System.arraycopy(message, 0, b, 0, udhlen + 1);
      }
      return b;
    } catch (final Throwable t) {
      logger.error("Invalid UDH in:" + dumpBuffer(message), t);
      return new byte[0];
    }
  }

  /**
   * Lowercase hex with single spaces and the leading space trimmed, e.g. "05 00 03 2a 02 01".
   */
  public String getUdhString() {
    return dumpBuffer(getUdh()).trim();
  }

  /**
   * Walks the header's information elements, each an id byte, a length byte and that many data
   * bytes, starting at index 1 just past the header length. It returns true on id 0 or 8, the
   * concatenation elements with 8-bit and 16-bit references. For 05 00 03 2A 02 01 the first id at
   * index 1 is 0, so the result is true. Reading past the array is caught and gives false.
   */
  public boolean hasConcatInfo() {
    if (!hasUDH()) {
      return false;
    }
    int tagpos, udhlen;
    try {
      udhlen = getUdhLength();
      for (tagpos = 1; tagpos < udhlen; tagpos += 2 + (message[tagpos + 1] & 0xFF)) {
        if (message[tagpos] == 0 || message[tagpos] == 8) {
          return true;
        }
      }
      return false;

    } catch (final Throwable t) {
      logger.error("Invalid udh in:" + dumpBuffer(message), t);
      return false;
    }
  }

  /**
   * Returns null when the UDH bit is clear or when ConcatInfo.parse throws; otherwise passes it
   * the payload, the header start index 1 and the header length.
   */
  public ConcatInfo getConcatInfo() {
    if (!hasUDH()) {
      return null;
    }
    int udhlen;
    try {
      udhlen = getUdhLength();
      return ConcatInfo.parse(message, 1, udhlen);
    } catch (final Throwable t) {
      logger.error("Invalid udh in:" + dumpBuffer(message), t);
      return null;
    }
  }

  /**
   * Each byte becomes a space plus two lowercase hex digits, so output is three characters per
   * byte.
   */
  protected String dumpBuffer(final byte[] buf) {
    return dumpBuffer(buf, 0, buf.length);
  }

  protected String dumpBuffer(final byte[] buf, final int beg, final int len) {
    final StringBuffer sb = new StringBuffer(len * 3);
    for (int i = beg; i < len; i++) {
      dumpByte(sb, buf[i]);
    }
    return sb.toString();
  }

  /**
   * Masking with 0xFF keeps a negative byte from printing as eight digits, so 0xFF prints as "ff";
   * single digits get a leading '0', so 0x0A prints as "0a".
   */
  protected void dumpByte(final StringBuffer sb, final byte b) {
    final String ss = Integer.toHexString(((int) b) & 0xFF);
    if (ss.length() == 1) {
      sb.append(' ').append('0').append(ss);
    } else {
      sb.append(' ').append(ss);
    }
  }

  /**
   * Both setters only pass the value on to AbstractPDU; the parsing constructor calls them.
   */
  public void setConnectionName(final String connectionName) {
    super.setConnectionName(connectionName);
  }

  public void setOperatorName(final String operatorName) {
    super.setOperatorName(operatorName);
  }

  public boolean hasDestAddrSubunit() {
    return destAddrSubunit != -1;
  }

  public int getDestAddrSubunit() {
    return destAddrSubunit;
  }

  public void setDestAddrSubunit(final int destAddrSubunit) {
    this.destAddrSubunit = destAddrSubunit;
  }

  /**
   * Any negative byte counts as absent here, and the setter does no range check.
   */
  public boolean hasUserResponseCode() {
    return userResponseCode > -1;
  }

  public byte getUserResponseCode() {
    return userResponseCode;
  }

  public void setUserResponseCode(final byte userResponseCode) {
    this.userResponseCode = userResponseCode;
  }

  /**
   * The array is stored and returned as the same reference, with no copy.
   */
  public boolean hasNetworkErrorCode() {
    return networkErrorCode != null;
  }

  public byte[] getNetworkErrorCode() {
    return networkErrorCode;
  }

  public void setNetworkErrorCode(final byte[] networkErrorCode) {
    this.networkErrorCode = networkErrorCode;
  }

  /**
   * Whole seconds from now until the validity period, or -1 if none is set. Division truncates, so
   * a time 90.5 s ahead gives 90; a time already past gives a negative number.
   */
  protected int validityPeriod2qosTimeToLive() {
    if (!hasValidityPeriod()) {
      return -1;
    }

    return (int) ((getValidityPeriod().getTime() - System.currentTimeMillis()) / 1000);
  }

  public boolean isForceMessagePayload() {
    return forceMessagePayload;
  }

  public void setForceMessagePayload(final boolean forceMessagePayload) {
    this.forceMessagePayload = forceMessagePayload;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(final String st) {
    serviceType = st;
  }

  public boolean hasChargingType() {
    return chargingType != -1;
  }

  public byte getChargingType() {
    return chargingType;
  }

  /**
   * Accepts only values listed in CBB_TLVs.CHARGE; any other value throws and leaves the current
   * charging type unchanged.
   */
  public void setChargingType(final byte type) throws IllegalArgumentException {
    boolean valid = false;
    for (int i = 0; i < CBB_TLVs.CHARGE.length; ++i) {
      if (type == CBB_TLVs.CHARGE[i]) {
        valid = true;
        break;
      }
    }
    if (valid) {
      chargingType = type;
    } else {
      throw new IllegalArgumentException("Unexpected chargingType value: "
          + type);
    }
  }

  public boolean hasMessageTransportType() {
    return messageTransportType != -1;
  }

  public byte getMessageTransportType() {
    return messageTransportType;
  }

  /**
   * Accepts only values listed in CBB_TLVs.TT; any other value throws without changing the field.
   */
  public void setMessageTransportType(final byte type)
      throws IllegalArgumentException {
    boolean valid = false;
    for (int i = 0; i < CBB_TLVs.TT.length; ++i) {
      if (type == CBB_TLVs.TT[i]) {
        valid = true;
        break;
      }
    }
    if (valid) {
      messageTransportType = type;
    } else {
      throw new IllegalArgumentException(
          "Unexpected transport type value: " + type);
    }
  }

  public boolean hasMessageContentType() {
    return messageContentType != null;
  }

  public String getMessageContentType() {
    return messageContentType;
  }

  /**
   * Null or blank text throws; otherwise the trimmed value is stored, so " text/plain " becomes
   * "text/plain".
   */
  public void setMessageContentType(final String type)
      throws IllegalArgumentException {
    if (type == null || type.trim().equals("")) {
      throw new IllegalArgumentException("Unexpected content type value: "
          + (type == null ? "NULL" : "EMPTY"));
    }

    messageContentType = type.trim();
  }

  public boolean hasExpectedMessageContentType() {
    return expectedMessageContentType != null;
  }

  public String getExpectedMessageContentType() {
    return expectedMessageContentType;
  }

  /**
   * Same rules as setMessageContentType: null or blank text throws, and the stored value is
   * trimmed.
   */
  public void setExpectedMessageContentType(final String type)
      throws IllegalArgumentException {
    if (type == null || type.trim().equals("")) {
      throw new IllegalArgumentException(
          "Unexpected expected content type value: "
              + (type == null ? "NULL" : "EMPTY"));
    }

    expectedMessageContentType = type.trim();
  }

  public boolean hasExpectedMessageTransportType() {
    return expectedMessageTransportType != -1;
  }

  public byte getExpectedMessageTransportType() {
    return expectedMessageTransportType;
  }

  /**
   * Checked against the same CBB_TLVs.TT table as setMessageTransportType.
   */
  public void setExpectedMessageTransportType(final byte type)
      throws IllegalArgumentException {
    boolean valid = false;
    for (int i = 0; i < CBB_TLVs.TT.length; ++i) {
      if (type == CBB_TLVs.TT[i]) {
        valid = true;
        break;
      }
    }
    if (valid) {
      expectedMessageTransportType = type;
    } else {
      throw new IllegalArgumentException(
          "Unexpected expected transport type value: " + type);
    }
  }

  public boolean hasSdpResponseType() {
    return sdpResponseType != -1;
  }

  public byte getSdpResponseType() {
    return sdpResponseType;
  }

  /**
   * Accepts only values listed in SDP_TLVs.RESPONSES; anything else throws.
   */
  public void setSdpResponseType(final byte type)
      throws IllegalArgumentException {
    boolean valid = false;
    for (int i = 0; i < SDP_TLVs.RESPONSES.length; ++i) {
      if (type == SDP_TLVs.RESPONSES[i]) {
        valid = true;
        break;
      }
    }
    if (valid) {
      sdpResponseType = type;
    } else {
      throw new IllegalArgumentException(
          "Unexpected expected SDP response type value: " + type);
    }
  }

  /**
   * Null means no deliver route has been set.
   */
  public boolean hasDeliverRoute() {
    return deliverRoute != null;
  }

  public String getDeliverRoute() {
    return deliverRoute;
  }

  public void setDeliverRoute(final String deliverRoute) {
    this.deliverRoute = deliverRoute;
  }

  /**
   * The WTS user id and service name have no has* methods and default to null.
   */
  public String getWTSUserId() {
    return userId;
  }

  public void setWTSUserId(final String v) {
    this.userId = v;
  }

  public String getWTSServiceName() {
    return serviceName;
  }

  public void setWTSServiceName(final String v) {
    this.serviceName = v;
  }

  public long getWTSErrorCode() {
    return errorCode;
  }

  public void setWTSErrorCode(final long v) {
    this.errorCode = v;
  }

  public String getWtsRequestReference() {
    return wtsRequestReference;
  }

  public void setWtsRequestReference(final String wtsRequestReference) {
    this.wtsRequestReference = wtsRequestReference;
  }

  public int getWtsOperationCode() {
    return wtsOperationCode;
  }

  public void setWtsOperationCode(final int wtsOperationCode) {
    this.wtsOperationCode = wtsOperationCode;
  }

  public int getWtsErrorStatus() {
    return wtsErrorStatus;
  }

  public void setWtsErrorStatus(final int wtsErrorStatus) {
    this.wtsErrorStatus = wtsErrorStatus;
  }

  public boolean hasDialogDirective() {
    return dialogDirective != -1;
  }

  /**
   * The byte is used as an index: valid values run from 0 to PORTAL_TLVs.values.length - 1. A
   * negative value, including the -1 sentinel, throws, so this setter cannot clear the field.
   */
  public void setDialogDirective(final byte v) throws IllegalArgumentException {
    int i = v;
    if (i < 0 || i >= PORTAL_TLVs.values.length) {
      throw new IllegalArgumentException(
          "Invalid value of DIALOG_DIRECTIVE TLV: " + i);
    }

    dialogDirective = v;
  }

  public byte getDialogDirective() {
    return dialogDirective;
  }

  public boolean hasLifeChargingId() {
    return lifeChargingId != -1;
  }

  public byte getLifeChargingId() {
    return lifeChargingId;
  }

  /**
   * Uses the same index check against LifeComUA_TLVs.values; a negative value, including -1,
   * throws.
   */
  public void setLifeChargingId(final byte v) {
    int i = v;
    if (i < 0 || i >= LifeComUA_TLVs.values.length) {
      throw new IllegalArgumentException(
          "Invalid value of Life :) CHARGING_ID TLV: " + v);
    }

    lifeChargingId = v;
  }

  public boolean hasImsi() {
    return imsi != null;
  }

  public String getImsi() {
    return imsi;
  }

  /**
   * The IMSI and MSC address are stored unchecked; null means absent for hasImsi and
   * hasMscAddress.
   */
  public void setImsi(final String v) {
    imsi = v;
  }

  public boolean hasMscAddress() {
    return mscAddress != null;
  }

  public String getMscAddress() {
    return mscAddress;
  }

  public void setMscAddress(final String v) {
    mscAddress = v;
  }
}
