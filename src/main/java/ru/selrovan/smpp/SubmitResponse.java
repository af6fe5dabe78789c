/*
 * Carries a submit response: type, sequence and status held by AbstractPDU, plus the response's
 * message id.
 */
package ru.selrovan.smpp;

public class SubmitResponse extends AbstractPDU {
    private String messageId;
        
    protected SubmitResponse(int type, int seq, int status, String messageId) {
        super(type, seq, status);
        this.messageId = messageId;
    }
    
    public String getMessageId() {
        return messageId;
    }
}
