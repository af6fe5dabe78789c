package ru.selrovan.smpp;

/**
 * Routing_TLVs defines TLVs used by Routing API
 *
 */

public interface Routing_TLVs {

	/**
	 * IMSI TLV Tag
	 **/
	public static final short IMSI_TAG = 0x4102;

	/**
	 * MSC Address TLV Tag
	 **/
	public static final short MSC_ADDRESS_TAG = (short)0x4103;

}
