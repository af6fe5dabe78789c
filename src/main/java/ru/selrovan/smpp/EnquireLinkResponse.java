/*
 * Response PDU to an enquire_link, adding nothing to AbstractPDU.
 */
package ru.selrovan.smpp;

public class EnquireLinkResponse extends AbstractPDU {
    protected EnquireLinkResponse(int type, int seq, int status) {
        super(type, seq, status);
    }
}
