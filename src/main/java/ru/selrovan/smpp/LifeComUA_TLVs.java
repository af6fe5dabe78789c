package ru.selrovan.smpp;

/**
 * Содержит описание TLV используемых в протоколе SMPP 3.3 LifeComUA
 */
public interface LifeComUA_TLVs {
    /**
     * Идентификатор TLV описывающего биллинговый тип сообщения.
     */
    public static final short CHARGING_ID = 0x2010;

    /**
     * The message should be billed.
     * Сообщение платно
     */
    public static final byte CHARGE_YES = (byte) 0x00;

    /**
     * The message shall be free of charge.
     * Сообщение бесплатно
     */
    public static final byte CHARGE_NO = (byte) 0x01;

    /**
     * Indexed by the charging byte: 0 is CHARGE_YES ("Charge") and 1 is CHARGE_NO. This is the
     * opposite of CBB_TLVs.
     */
    public static final String[] values = {"Charge", "Not charge"};
}
