/*
 * Behaves exactly like SMPPPDUListenerImpl for the given ConnectorImpl, adding only a warning
 * logged on construction; parseDeliverSM simply returns the superclass result.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

/**
 * Deprecated listener kept for compatibility, it only delegates to SMPPPDUListenerImpl.
 */
public class MegaPiterPDUListenerImpl extends SMPPPDUListenerImpl {

  private static final Category logger = Category.getInstance(MegaPiterPDUListenerImpl.class);
    public MegaPiterPDUListenerImpl(ConnectorImpl con) {
      super(con);
      logger.warn("Use ConnectorImpl instead of MegaPiterConnectorImpl !!!");
    }

  /**
   * Only calls the superclass, so removing this override leaves parsing unchanged.
   */
  protected Message parseDeliverSM(DeliverSM pdu) {    
    return super.parseDeliverSM(pdu);
  }

}
