package ru.selrovan.smpp;

/**
 * SDP_TLVs defines TLVs used by SDP
 *
 */

public interface SDP_TLVs {

   /**
    * Response Type TLV Tag
    */
    public static final short RESPONSE_TYPE  = 0x3E80;

   /**
    * SMS_RESPONSE = 1
    */
    public static final byte SMS_RESPONSE = 1;

   /**
    * USSD_RESPONSE = 2
    */
    public static final byte USSD_RESPONSE = 2;

    /**
     * List of all Response types defined above
     */
    public static final byte[] RESPONSES = { SMS_RESPONSE, USSD_RESPONSE };

}
