package ru.selrovan.smpp;

/**
 * SMPPException signals an error in the SMPP Interface.
 *
 */

public class SMPPException extends Exception {

    public SMPPException() {}

    public SMPPException(String msg) {
        super(msg);
    }

    public SMPPException(String msg, Throwable cause) {
        // Keeps the cause so its stack trace goes with this exception.
        super(msg, cause);
    }

}
