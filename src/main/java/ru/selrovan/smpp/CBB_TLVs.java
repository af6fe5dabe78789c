package ru.selrovan.smpp;

/**
 * Интерфейс описывающий параметры TLV для протокола CBB.
 */
public interface CBB_TLVs {
    /**
     * Charging Information handling.
     */
    public static final short CHARGING_TAG = 0x4901;

    /**
     * Message transport type tag.
     * Определяет транспорт, используемый для доставки сообщения
     */
    public static final short MESSAGE_TRANSPORT_TYPE_TAG = 0x4902;

    /**
     * Message content type tag.
     * Усанавливает тип содержимого сообщения.
     */
    public static final short MESSAGE_CONTENT_TYPE_TAG = 0x4903;

    /**
     * Expected-transport and expected-content tags, paired with 0x4902 and 0x4903.
     */
    public static final short EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG = 0x4904;

    public static final short EXPECTED_MESSAGE_CONTENT_TYPE_TAG = 0x4905;

    /**
     * <code>0x00</code>. The VAS content shall be not charged.
     */
    public static final byte CHARGE_NO = (byte) 0x00;

    /**
     * <code>0x01</code>. The VAS content shall be charged.
     */
    public static final byte CHARGE_YES = (byte) 0x01;

    /**
     * The order matches the byte values, so CHARGE[0] is CHARGE_NO and CHARGE[1] is CHARGE_YES.
     */
    public static final byte[] CHARGE = {
            CHARGE_NO, CHARGE_YES
    };

    /**
     * USSD.
     */
    public static final byte TT_USSD = (byte) 0x01;

    /**
     * SMS.
     */
    public static final byte TT_SMS = (byte) 0x02;

    /**
     * MMS.
     */
    public static final byte TT_MMS = (byte) 0x03;

    /**
     * WAP Push & HTTP.
     */
    public static final byte TT_WAP = (byte) 0x04;

    /**
     * HTTP Push.
     */
    public static final byte TT_HTTP = (byte) 0x05;

    /**
     * TT and TT_NAMES are parallel, and TT[i] equals i+1. For example, TT_SMS (2) sits at index 1
     * beside "SMS". Add new types to both arrays in the same position.
     */
    public static final byte[] TT = {
            TT_USSD, TT_SMS, TT_MMS, TT_WAP, TT_HTTP
    };
    public static final String[] TT_NAMES = new String[]{
            "USSD", "SMS", "MMS", "WAP", "HTTP"
    };
}
