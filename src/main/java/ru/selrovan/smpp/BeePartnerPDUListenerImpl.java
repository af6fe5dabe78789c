/*
 * Listener that handles deliveries exactly as SMPPPDUListenerImpl does; building one logs a
 * warning that the plain ConnectorImpl should be used instead.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

public class BeePartnerPDUListenerImpl extends SMPPPDUListenerImpl {
    private static Category logger = Category.getInstance(BeePartnerPDUListenerImpl.class);
    
    public BeePartnerPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
        
        logger.warn("Use ConnectorImpl instead of BeePartnerConnectirImpl !!!");
    }
    
    protected Message parseDeliverSM(DeliverSM deliverSM) {
        return super.parseDeliverSM(deliverSM);
    }
    
}
