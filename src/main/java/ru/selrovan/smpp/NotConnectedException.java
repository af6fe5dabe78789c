/*
 * SMPPException subtype for a connector that is not connected, with a default or caller-given
 * message.
 */
package ru.selrovan.smpp;

public class NotConnectedException extends SMPPException {
  public NotConnectedException() {
    super("Connector is not connected");
  }

  public NotConnectedException(String message) {
    super(message);
  }
}
