/*
 * Response PDU carrying a message id plus optional delivery details: failure reason, network error
 * code, additional status text and DPF result. Each detail has a has-method telling whether it was
 * set.
 */
package ru.selrovan.smpp;

public class DataResponse extends AbstractPDU {
    private String messageId;
    private byte deliveryFailureReason;
    private byte[] networkErrorCode;
    private String additionalStatusInfoText;
    private byte dpfResult;

    protected DataResponse(int type, int seq, int status, String messageId) {
        super(type, seq, status);
        // Byte fields use -1 and object fields null to mean absent; the protected setters fill
        // them in after construction.
        deliveryFailureReason = -1;
        networkErrorCode = null;
        additionalStatusInfoText = null;
        dpfResult = -1;
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean hasDeliveryFailureReason() {
        // Since byte is signed, only values 0 to 127 count as present, and 0x80 to 0xFF read as
        // negative and so as absent. hasDpfResult follows the same rule.
        return deliveryFailureReason > -1;
    }

    public boolean hasNetworkErrorCode() {
        return !(networkErrorCode == null);
    }

    public boolean hasAdditionalStatusInfoText() {
        return !(additionalStatusInfoText == null);
    }

    public boolean hasDpfResult() {
        return dpfResult > -1;
    }

    public byte getDeliveryFailureReason() {
        return deliveryFailureReason;
    }

    public byte[] getNetworkErrorCode() {
        return networkErrorCode;
    }

    public String getAdditionalStatusInfoText() {
        return additionalStatusInfoText;
    }

    public byte getDpfResult() {
        return dpfResult;
    }

    protected void setDeliveryFailureReason(byte deliveryFailureReason) {
        this.deliveryFailureReason = deliveryFailureReason;
    }

    protected void setNetworkErrorCode(byte[] networkErrorCode) {
        this.networkErrorCode = networkErrorCode;
    }

    protected void setAdditionalStatusInfoText(String additionalStatusInfoText) {
        this.additionalStatusInfoText = additionalStatusInfoText;
    }

    protected void setDpfResult(byte dpfResult) {
        this.dpfResult = dpfResult;
    }
}
