package ru.selrovan.smpp;

/**
 * SMPPTimeoutException signals a timeout in the SMPP Interface.
 *
 */

public class SMPPTimeoutException extends SMPPException {

    /**
     * Message-less form; the other constructor passes msg to SMPPException.
     */
    public SMPPTimeoutException() {}

    public SMPPTimeoutException(String msg) {
	    super(msg);
    }

}
