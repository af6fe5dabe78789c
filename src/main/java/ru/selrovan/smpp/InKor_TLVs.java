package ru.selrovan.smpp;

/**
 * Constant-only interface; the deliver route tag is its only member.
 */
public interface InKor_TLVs {
    /**
     * Идентификатор TLV описывающего маршрут доставки MO сообщения.
     */
    public static final short DELIVER_ROUTE = 0x1402;
}
