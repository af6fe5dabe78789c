package ru.selrovan.smpp;

/**
 * SMPPUserException carries an error code reported to the SMPP Interface.
 *
 */

public class SMPPUserException extends SMPPException {

    /**
     * Both constructors overwrite this, so getErrorCode returns the caller's code unchecked.
     */
    int errorCode = -1;

    public SMPPUserException(int errCode) {
        super();
        this.errorCode = errCode;
    }

    public SMPPUserException(int errCode, String msg) {
        super(msg);
        this.errorCode = errCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
