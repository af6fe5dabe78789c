/*
 * SMPPException carrying "Connector already connected" by default.
 */
package ru.selrovan.smpp;

public class AlreadyConnectedException extends SMPPException {
	public AlreadyConnectedException() { super("Connector already connected"); }
	public AlreadyConnectedException(String s) {  super(s); }
}
