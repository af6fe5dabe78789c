/*
 * Builds an SMPP submit_sm request from a Message and hands it to the connector's submitter
 * session. sendMessage first checks the connection. It then copies the addresses, optional
 * schedule and validity times, flags, data coding and the optional USSD op, user message reference
 * and protocol id into the request, and attaches the body as raw bytes. Library exceptions are
 * rethrown as SMPPException. The sequence number is either assigned by the request and written
 * back to the message, or taken from the message, before submission.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.SubmitSM;
import com.mimedex.smpp.pdu.WrongDateFormatException;
import com.mimedex.smpp.pdu.WrongLengthOfStringException;
import com.mimedex.smpp.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

public class AppletConnectorImpl extends ConnectorImpl {
    private static Category logger = Category.getInstance(
            AppletConnectorImpl.class );
    
    /**
     * Fails with SMPPNotConnectedException before any request is built, so nothing is sent on a
     * closed connection.
     */
    public void sendMessage(Message msg, boolean assignSequenceNumber) throws SMPPException {
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        SubmitSM request = new SubmitSM();

        // The TON, NPI and digits for each side come from Address objects built from the message's
        // address strings.
        Address sourceAddress = new Address(msg.getSourceAddress());
        Address destinationAddress = new Address(msg.getDestinationAddress());

        try {
            request.setSourceAddr(sourceAddress.getTon(), sourceAddress.getNpi(),
                    sourceAddress.getAddress());
            request.setDestAddr(destinationAddress.getTon(), destinationAddress.getNpi(),
                    destinationAddress.getAddress());

            // Both times are optional and set only when present; a badly formatted value raises
            // WrongDateFormatException, handled by the outer catch.
            if (msg.getScheduleDeliveryTime() != null) {
                request.setScheduleDeliveryTime(formatDateToGSM(msg
                        .getScheduleDeliveryTime()));
            }

            if (msg.getValidityPeriod() != null) {
                request.setValidityPeriod(formatDateToGSM(msg.getValidityPeriod()));
            }

            // The boolean flag is sent as the byte 1 for true and 0 for false.
            request.setReplaceIfPresentFlag((byte) (msg.isReplaceIfPresent() ? 1 : 0));
            request.setRegisteredDelivery(msg.getReceiptRequested());
            request.setDataCoding((byte) msg.getEncoding());

            if (msg.hasUssdServiceOp()) {
                request.setUssdServiceOp((byte) msg.getUssdServiceOp());
            }

            if (msg.hasUserMessageReference()) {
                request.setUserMessageReference((short) msg.getUserMessageReference());
            }

            if (msg.hasProtocolId()) {
                // Masking keeps only the low 8 bits, so an int of 0x1F5 is sent as 0xF5.
                request.setProtocolId((byte) (msg.getProtocolId() & 0xFF));
            }

            
            request.setEsmClass(msg.getEsmClass());
            
            try {
                byte[] msgData = msg.getMessage();
                // A null or empty body leaves the request with no message data at all.
                if (msgData != null && msgData.length > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuffer()
                                .append("Set request message DCS=")
                                .append(request.getDataCoding() & 0xFF)
                                .append(" encstr=")
                                .append("BINARY")
                                .toString());
                    }
                    // data too long for short_message goes into message_payload
                    if (msgData.length > 254) {
                        // Bodies longer than 254 bytes use message_payload; a 300-byte body lands
                        // here, while one of exactly 254 bytes still goes into short_message.
                        request.setMessagePayload(new ByteBuffer(msgData));
                    } else {
                        request.setShortMessageData(
                                new ByteBuffer(msgData),
                                "BINARY"
                        );    
                    }
                }
                
            } catch (UnsupportedEncodingException e) {
                // The inner catch of Throwable wraps every failure while setting the body, so the
                // outer handlers below only see errors from the address, time and header setters.
                throw new SMPPException("Unsupported encoding \""
                        + msg.getEncodingString() + '"', e);
            } catch (Throwable e) {
                throw new SMPPException("Couldn't set short message data ", e);
            }
            
        } catch (WrongLengthOfStringException e) {
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        } catch (WrongDateFormatException e) {
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        }

        // The lock on session makes assigning and reading back the number one step against other
        // threads on the same session; copying it into msg lets the caller match the response.
        if (assignSequenceNumber) {
            synchronized (session) {
                request.assignSequenceNumber();
                msg.setSequenceNumber(request.getSequenceNumber());
            }
        } else {
            // Without assignment the caller's own sequence number is reused unchanged.
            request.setSequenceNumber(msg.getSequenceNumber());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("Sending message: dst=").append(
                    logicaAddressToString(request.getDestAddr())).append(" conn=")
                    .append(getName()).append(":").append(getConnectionId()).append(
                            " sn=").append(request.getSequenceNumber())
                    .append(" DATA: ").append(msg.toString()).toString());
        }

        try {
            // Any submit failure is logged and rethrown as SMPPException.
            getSubmitterSession().submit(request);
        } catch (Throwable e) {
            logger.error("Couldn't send message", e);
            throw new SMPPException("Couldn't send message", e);
        }
    }
    
}
