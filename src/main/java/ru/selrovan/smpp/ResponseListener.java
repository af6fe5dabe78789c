package ru.selrovan.smpp;

/**
 * When passed through the Multiplexor, the PDU arrives stamped with connector and connection ids.
 */
public interface ResponseListener {

  /**
   * Method will be called each time when response PDU received.
   */
  public void handleResponse(PDU pdu) throws SMPPException;

}
