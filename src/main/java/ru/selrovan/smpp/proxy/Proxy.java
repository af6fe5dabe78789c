/*
 * Forwards SMPP PDUs one at a time from an input stream to an output stream, decoding only the
 * 16-byte header, and only for logging. The run loop calls readLength, which puts the four length
 * bytes into pdu[0..3], then readBody, which fills the rest of the same buffer, then writes the
 * whole PDU and logs its header fields. Because one buffer is reused for every PDU, the header
 * getters and getPduDump are only meaningful after a PDU has been read and before the next one
 * starts. The loop never returns normally; it ends only when a read, a length check or a write
 * throws.
 */
package ru.selrovan.smpp.proxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;

public class Proxy {
    private static Category logger = Category.getInstance(Proxy.class.getName());

    /**
     * Both the buffer capacity and the upper bound accepted by readLength: 131072 bytes, so any
     * accepted PDU fits in pdu.
     */
    private final static int MAX_SMPP_PDU_SIZE = 128*1024;

    InputStream is;
    OutputStream os;
    /**
     * Holds the PDU currently being forwarded. Each ProxyProcessor and SMSCReceiver builds its own
     * Proxy, so each direction has its own buffer.
     */
    byte[] pdu = new byte[MAX_SMPP_PDU_SIZE];

    public Proxy(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }

    /**
     * Reads the length byte by byte and stores each byte so it is forwarded unchanged. The store
     * happens before the -1 check, but an EOF then throws, so the stray bytes are never written.
     * The accepted range is 16 to 131072 inclusive, where 16 is a header with no body. For
     * example, bytes 00 00 01 00 give 256.
     */
    int readLength() throws IOException {
        int b0 = is.read();
        pdu[0] = (byte)b0;
        int b1 = is.read();
        pdu[1] = (byte)b1;
        int b2 = is.read();
        pdu[2] = (byte)b2;
        int b3 = is.read();
        pdu[3] = (byte)b3;
        if ( b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1 ) throw new EOFException();
        // Each byte is 0..255 here. A first byte of 0x80 or more shifts into the sign bit and
        // gives a negative total, which the len < 16 test rejects.
        int len = (b0<<24) + (b1<<16) + (b2<<8) + b3;
        if ( len < 16 || len > MAX_SMPP_PDU_SIZE ) throw new IOException("Invalid pdu length: "+len);
        return len;
    }

    /**
     * Loops because read may return fewer bytes than asked for. A size of 0 reads nothing. The
     * caller keeps pos + size within the buffer, since len is at most MAX_SMPP_PDU_SIZE.
     */
    void readBody(int pos, int size) throws IOException {
        int read = 0;
        while ( size > 0 && (read = is.read(pdu,pos,size)) != -1 ) {
            pos += read;
            size -= read;
        }
        // The stream ended in the middle of a body, so the PDU is incomplete.
        if ( size > 0 ) throw new EOFException();
    }
    
    /**
     * Each pass forwards exactly one PDU. Only an exception leaves the loop.
     */
    public void run() throws IOException {
        while ( true ) {
            int len = readLength();
            if ( logger.isDebugEnabled() ) logger.debug("Attempt to read pdu len: "+len);
            // The first 4 bytes are already in pdu[0..3], so the body starts at 4. A 16-byte PDU
            // reads 12 more bytes here.
            readBody(4,len-4);
            if ( logger.isDebugEnabled() ) logger.debug("Attempt to write pdu len: "+len);
            // The PDU is written before the logging, so building the log text does not delay
            // forwarding.
            os.write(pdu, 0, len);
            if ( logger.isDebugEnabled() ) {
                logger.debug("pdu: l="+len+" c="+getCommandName(getPduCommandId())+" s="+getPduStatus()+" q="+getPduSequenceNumber()+" hex: "+getPduDump(len));
            } else if ( logger.isInfoEnabled() ) {
                logger.info("pdu: l="+len+" c="+getCommandName(getPduCommandId())+" s="+getPduStatus()+" q="+getPduSequenceNumber());
            }
        }
    }

    /**
     * Request names indexed directly by command code 0x00 to 0x21 (34 entries). The response table
     * below must keep the same length and order.
     */
    String[] cmdReqStrBase0 = new String[] {
        "invalid_0", "bind_receiver", "bind_transmitter", "query_sm", "submit_sm", "deliver_sm",
        "unbind", "replace", "cancel_sm", "bind_transceiver", "reserved_0A", "outbind", "reserved_0C", "reserved_0D", "reserved_0E", "reserved_0F",
        "reserved_10", "reserved_11", "reserved_12", "reserved_13", "reserved_14", "enquire_link", "reserved_16", "reserved_17",
        "reserved_18", "reserved_19", "reserved_1A", "reserved_1B", "reserved_1C", "reserved_1D", "reserved_1E", "reserved_1F",
        "reserved_20", "submit_multi"
    };
    String[] cmdRespStrBase0 = new String[] {
        "generic_nack", "bind_receiver_resp", "bind_transmitter_resp", "query_sm_resp", "submit_sm_resp", "deliver_sm_resp",
        "unbind_resp", "replace_resp", "cancel_sm_resp", "bind_transceiver_resp", "reserved_0A_resp", "reserved_0B_resp", "reserved_0C_resp", "reserved_0D_resp", "reserved_0E_resp", "reserved_0F_resp",
        "reserved_10_resp", "reserved_11_resp", "reserved_12_resp", "reserved_13_resp", "reserved_14_resp", "enquire_link_resp", "reserved_16_resp", "reserved_17_resp",
        "reserved_18_resp", "reserved_19_resp", "reserved_1A_resp", "reserved_1B_resp", "reserved_1C_resp", "reserved_1D_resp", "reserved_1E_resp", "reserved_1F_resp",
        "reserved_20_resp", "submit_multi_resp"
    };

    /**
     * Names for codes 0x100 to 0x103, looked up after subtracting 0x100.
     */
    String[] cmdReqStrBase100 = new String[] {
        "reserved_100", "reserved_101", "alert_notification", "data_sm"
    };

    String[] cmdRespStrBase100 = new String[] {
        "reserved_100_resp", "reserved_101_resp", "reserved_102_resp", "data_sm_resp"
    };

    /**
     * Bit 31 marks a response, and the low 31 bits choose a range. For example, 0x80000004 gives
     * code 4 as a response, "submit_sm_resp". 0x00000103 gives "data_sm". 0x00010250 falls in
     * 0x10200..0x102FF and gives "smsc_vendor_10250". Generated names use unpadded lowercase hex,
     * so 0x2A gives "reserved_2a", unlike the uppercase table names.
     */
    String getCommandName(int value) {
        int code = value & 0x7fffffff;
        boolean response = (value & 0x80000000) != 0;
        if ( code < cmdReqStrBase0.length ) return response ? cmdRespStrBase0[code] : cmdReqStrBase0[code];
        else if ( code < 0x00000100 ) return response ? "reserved_"+Integer.toHexString(code)+"_resp" : "reserved_"+Integer.toHexString(code);
        else if ( code < 0x00000100+cmdReqStrBase100.length ) return response ? cmdRespStrBase100[code-0x100] : cmdReqStrBase100[code-0x100];
        else if ( code < 0x00010000 ) return response ? "reserved_smpp_ext_"+Integer.toHexString(code)+"_resp" : "reserved_smpp_ext_"+Integer.toHexString(code);
        else if ( code < 0x00010200 ) return response ? "reserved_"+Integer.toHexString(code)+"_resp" : "reserved_"+Integer.toHexString(code);
        else if ( code < 0x00010300 ) return response ? "smsc_vendor_"+Integer.toHexString(code)+"_resp" : "smsc_vendor_"+Integer.toHexString(code);
        else return response ? "reserved_"+Integer.toHexString(code)+"_resp" : "reserved_"+Integer.toHexString(code);
    }

    /**
     * Dumps only the body, bytes 16 to len-1, as a space plus two uppercase hex digits per byte,
     * so (len-16)*3 is the exact capacity. For example, byte 0xAF becomes " AF": the high nibble
     * 10 maps to 'A' and the low nibble 15 maps to 'F'.
     */
    String getPduDump(int len) {
        if ( len == 16 ) return "";
        StringBuffer sb = new StringBuffer( (len-16)*3 );
        int semioctet = 0;
        for( int i = 16 ; i<len ; i++ ) {
            sb.append(' ');
            // Masking with 0xff before the shift keeps a negative byte from carrying sign bits, so
            // the nibble stays in 0..15.
            semioctet = (pdu[i]&0xff)>>4;
            if ( semioctet > 9 ) sb.append( (char)('A' + (semioctet-10)) );
            else sb.append( (char)('0'+semioctet) );
            semioctet = pdu[i]&0x0f;
            if ( semioctet > 9 ) sb.append( (char)('A' + (semioctet-10)) );
            else sb.append( (char)('0'+semioctet) );
        }
        return sb.toString();
    }

    /**
     * Big-endian bytes 4..7. Each byte is masked to 0..255. A set high bit makes the result
     * negative, which getCommandName reads as the response flag.
     */
    int getPduCommandId() {
        return ((pdu[4]&0xff)<<24) + ((pdu[5]&0xff)<<16) + ((pdu[6]&0xff)<<8) + (pdu[7]&0xff); 
    }

    /**
     * Command status from big-endian bytes 8..11.
     */
    int getPduStatus() {
        return ((pdu[8]&0xff)<<24) + ((pdu[9]&0xff)<<16) + ((pdu[10]&0xff)<<8) + (pdu[11]&0xff); 
    }

    /**
     * Sequence number from big-endian bytes 12..15.
     */
    int getPduSequenceNumber() {
        return ((pdu[12]&0xff)<<24) + ((pdu[13]&0xff)<<16) + ((pdu[14]&0xff)<<8) + (pdu[15]&0xff); 
    }

    
}
