/*
 * deliver_sm_resp PDU with the given sequence number and status.
 */
package ru.selrovan.smpp;

public class DeliverResponse extends AbstractPDU {
    public DeliverResponse(int seq, int status) {
        // deliver_sm_resp command id
        super(0x80000005, seq, status);
    }
}
