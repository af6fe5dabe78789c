/*
 * Adds four optional parameters to the submit_sm response, each a TLV with its SMPP tag:
 * delivery_failure_reason 0x0425, network_error_code 0x0423, additional_status_info_text 0x001D
 * and dpf_result 0x0420. The constructor registers all four. Callers test hasX before getX, which
 * declares ValueNotSetException.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.pdu.tlv.TLVByte;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.util.ByteBuffer;

/**
 * data_sm_resp: the message id and why a delivery failed.
 */
public class DataSMResp extends SubmitSMResp
{
    private TLVByte deliveryFailureReason = new TLVByte((short)0x0425);
    private TLVOctets networkErrorCode = new TLVOctets((short)0x0423);
    private TLVString additionalStatusInfoText = new TLVString((short)0x001D);
    private TLVByte dpfResult = new TLVByte((short)0x0420);

    public DataSMResp()
    {
        // 0x80000103 is data_sm's command id with the response bit set.
        super(0x80000103);
        registerOptional(deliveryFailureReason);
        registerOptional(networkErrorCode);
        registerOptional(additionalStatusInfoText);
        registerOptional(dpfResult);
    }

    public boolean hasDeliveryFailureReason()
    {
        return deliveryFailureReason.hasValue();
    }

    public byte getDeliveryFailureReason() throws ValueNotSetException
    {
        return deliveryFailureReason.getValue();
    }

    public boolean hasNetworkErrorCode()
    {
        return networkErrorCode.hasValue();
    }

    /**
     * network_error_code is kept as raw octets rather than split into its parts.
     */
    public ByteBuffer getNetworkErrorCode() throws ValueNotSetException
    {
        return networkErrorCode.getValue();
    }

    public boolean hasAdditionalStatusInfoText()
    {
        return additionalStatusInfoText.hasValue();
    }

    public String getAdditionalStatusInfoText() throws ValueNotSetException
    {
        return additionalStatusInfoText.getValue();
    }

    public boolean hasDpfResult()
    {
        return dpfResult.hasValue();
    }

    public byte getDpfResult() throws ValueNotSetException
    {
        return dpfResult.getValue();
    }
}
