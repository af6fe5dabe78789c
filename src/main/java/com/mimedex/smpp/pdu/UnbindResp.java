/*
 * Has no body, so PDU's empty getBody and setBody apply.
 */
package com.mimedex.smpp.pdu;

/**
 * unbind_resp: answers unbind.
 */
public class UnbindResp extends Response
{
    public UnbindResp()
    {
        super(0x80000006);
    }
}
