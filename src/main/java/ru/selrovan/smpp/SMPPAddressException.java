package ru.selrovan.smpp;

/**
 * SMPPAddressException is thrown when an unknown address is provided.
 *
 */

public class SMPPAddressException extends SMPPException {

	/**
	 * Thrown for an unknown address; msg goes unchanged to SMPPException.
	 */
	public SMPPAddressException(String msg) {
		super(msg);
  }

}
