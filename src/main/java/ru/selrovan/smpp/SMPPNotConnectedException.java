package ru.selrovan.smpp;

/**
 * SMPPNotConnectedException is thrown when the connector
 * is not connected.
 *
 */

public class SMPPNotConnectedException extends SMPPException {

	/**
	 * Always carries this fixed message; callers cannot add detail.
	 */
	public SMPPNotConnectedException() {
		super("Connector is not connected");
    }

}
