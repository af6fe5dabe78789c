/*
 * Rewrites addresses before the parent ConnectorImpl builds a submit_sm, changing the caller's
 * Message in place.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.SubmitSM;

public class MARConnectorImpl extends ConnectorImpl {
    private void prepareMarAddresses(Message msg) {
        if (msg.hasAddressPrefix())
            msg.setAddressPrefix(null);
        if (msg.hasTransactionId())
            msg.setTransactionId(null);

        // Address prefix and transaction id are already cleared. A destination starting with "."
        // loses five characters and gains "+", and one without "+" gains it, so "79001234567"
        // becomes "+79001234567".
        if (msg.getDestinationAddress().startsWith(".")) {
            msg.setDestinationAddress("+" + msg.getDestinationAddress().substring(5));
        } else if (!msg.getDestinationAddress().startsWith("+")) {
            msg.setDestinationAddress("+" + msg.getDestinationAddress());
        }
        // Sources go the other way: a leading "+" is stripped and a leading "." loses five
        // characters.
        if (msg.getSourceAddress().startsWith("+"))
            msg.setSourceAddress(msg.getSourceAddress().substring(1));
        else if (msg.getSourceAddress().startsWith("."))
            msg.setSourceAddress(msg.getSourceAddress().substring(5));
    }

    public SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        prepareMarAddresses(msg);
        return super.prepareSubmitSm(msg);
    }
}
