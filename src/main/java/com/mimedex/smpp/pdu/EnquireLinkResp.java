/*
 * Answers enquire_link; its command id 0x80000015 is enquire_link's with the response bit set.
 */
package com.mimedex.smpp.pdu;

/**
 * enquire_link_resp: answers enquire_link.
 */
public class EnquireLinkResp extends Response
{
    public EnquireLinkResp()
    {
        super(0x80000015);
    }
}
