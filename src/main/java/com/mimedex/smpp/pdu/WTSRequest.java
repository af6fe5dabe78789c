/*
 * Models a request PDU whose body is a fixed header (an int, six single bytes, an int operation
 * code, an int of flags, a short start marker and a short length) followed by two TLVs, user data
 * and a request reference. setBody reads the header in the same order and widths that getBody
 * writes it, then reads the two TLVs in an order chosen by the start marker. getBody always writes
 * user data first. Subclasses pass their operation code through the protected constructor. They
 * can override getUserData to build the payload and translateUserData to decode it; setBody and
 * the copy constructor both call translateUserData after user data is loaded.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.pdu.tlv.TLVException;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

public class WTSRequest extends Request {
	private int rfu0 = 0;
	private byte protocolVersion = 1;
	private byte rfu1 = 0;
	private byte packetType = 2;
	private byte packetVersion = 1;
	private byte rfu2 = 0;
	private byte ssn = 4;
	private int operationCode;
	private int flags = 1;
	/**
	 * When the parsed start field equals this value, setBody reads the user data TLV before the
	 * request reference; any other value reverses the order.
	 */
	private static short APDU_START = 0x16;
	private short apduStart = APDU_START;
	/**
	 * Each TLV is built with its own tag; the copy constructor copies requestReference only when
	 * it has a value, but copies userData unconditionally.
	 */
	private TLVOctets requestReference = new TLVOctets((short)0x160b);
	private TLVOctets userData = new TLVOctets((short)0x160c);


    /**
     * Constructs a WTSRequest object with given operation code. Should be 
     * called by the object constructed from the derived class.
     */
	protected WTSRequest(int operationCode) {
        // Fixed command id handed to Request; the no-argument constructor passes the same value.
        super(66049);
        this.operationCode = operationCode;
	}

    protected WTSRequest(WTSRequest wtsreq) {
    	// copy constructor
    	rfu0 = wtsreq.rfu0;
    	rfu1 = wtsreq.rfu1;
    	rfu2 = wtsreq.rfu2;
    	protocolVersion = wtsreq.protocolVersion;
    	packetType = wtsreq.packetType;
    	packetVersion = wtsreq.packetVersion;
    	ssn = wtsreq.ssn;
        operationCode = wtsreq.operationCode;
        flags = wtsreq.flags;
        apduStart = wtsreq.apduStart;
        // No exception escapes this constructor: if userData was never set, getValue throws
        // ValueNotSetException, the trace is printed and translateUserData is skipped.
        try {
            if (wtsreq.requestReference.hasValue())
                requestReference.setValue(wtsreq.requestReference.getValue());
            userData.setValue(wtsreq.userData.getValue());
            translateUserData(userData.getValue());
        } catch (ValueNotSetException e) {
            e.printStackTrace();
        } catch (TLVException e) {
            e.printStackTrace();
        } catch (NotEnoughDataInByteBufferException e) {
            e.printStackTrace();
        }
        
    }

    protected Response createResponse() {
    	return null;
	}
	
	public WTSRequest() {
		super(66049);
	}

    /**
     * Parses the body of the PDU from the buffer.
     * 
     * @param body buffer with the PDU body data.
     * @exception NotEnoughDataInByteBufferException if there is not enough
     *  data in byte buffer to initialize required object.
     * @exception TerminatingZeroNotFoundException if terminating
     *  zero of a string is missing.
     * @exception PDUException if there is some other problem with 
     *  integrity of PDU data.
     */
    public void setBody(ByteBuffer body)
        			throws  NotEnoughDataInByteBufferException,
                    		TerminatingZeroNotFoundException,
                    		PDUException
    {
    	// Any shortfall in the buffer surfaces as NotEnoughDataInByteBufferException from these
    	// reads, before either TLV is touched.
    	rfu0 = body.removeInt();
    	protocolVersion = body.removeByte();
    	rfu1 = body.removeByte();
    	packetType = body.removeByte();
    	packetVersion = body.removeByte();
    	rfu2 = body.removeByte();
    	ssn = body.removeByte();
    	operationCode = body.removeInt();
    	flags = body.removeInt();
    	apduStart = body.removeShort();
    	// APDU length, not needed for parsing
    	body.removeShort();

    	if(apduStart == APDU_START) {
    		userData.setData(body);
    		requestReference.setData(body);
    	}
    	else {
    		requestReference.setData(body);
    		userData.setData(body);
    	}
		// The subclass hook runs only after both TLVs are parsed, so it sees the complete user
		// data.
		translateUserData(userData.getValue());
    }
    
    /**
     * Hook for subclasses to decode user data; the base version does nothing with it.
     */
    protected void translateUserData(ByteBuffer userData)
		throws TLVException, NotEnoughDataInByteBufferException {
    }
    
    /**
     * Overriding this lets a subclass build the payload on demand, because getBody stores whatever
     * it returns into userData before writing. The base version throws ValueNotSetException when
     * user data was never set.
     */
    protected ByteBuffer getUserData() throws ValueNotSetException {
    	return userData.getValue();
    }

    /**
     * Returns whole body of the PDU to allow output stream
     * to output this PDU to a network.
     * 
     * @return ByteBuffer with the PDU body data.
     * @throws ValueNotSetException if any of the required parameters
     *  is not set.
     */
    public ByteBuffer getBody() throws ValueNotSetException
    {
        ByteBuffer buffer = new ByteBuffer();
        userData.setValue(getUserData());
        
        buffer.appendInt(rfu0);
        buffer.appendByte(protocolVersion);
        buffer.appendByte(rfu1);
        buffer.appendByte(packetType);
        buffer.appendByte(packetVersion);
        buffer.appendByte(rfu2);
        buffer.appendByte(ssn);
        buffer.appendInt(operationCode);
        buffer.appendInt(flags);
        buffer.appendShort(apduStart);
        // The TLV length is cast to short, so only its low 16 bits reach the wire.
        buffer.appendShort((short)userData.getLength());
        buffer.appendBuffer(userData.getData());
        buffer.appendBuffer(requestReference.getData());
    	
        return buffer;
    }

    public long getOperationCode() {
		return this.operationCode;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getFlags() {
		return this.flags;
	}

	
    public long getRfu0() {
		// Masking returns the stored int as unsigned, e.g. a stored -1 reads back as 4294967295.
		return rfu0 & 0xFFFFFFFFL;
	}

	
	public void setRfu0(long rfu0) {
		// Accepts 0 to 0xFFFFFFFE; 2147483648 is stored as Integer.MIN_VALUE and getRfu0 returns
		// 2147483648 again.
		if (rfu0 < 0x00000000 || rfu0 > 0xFFFFFFFEL) {
			throw new IllegalArgumentException();
		}
		this.rfu0 = (int)rfu0;
	}

	
	public short getProtocolVersion() {
		// The byte getters mask to 0..255, e.g. a stored (byte)0xC8, which is -56, reads as 200.
		return (short)(protocolVersion & 0xFF);
	}

	
	public void setProtocolVersion(short protocolVersion) {
		// The byte setters accept 0 to 0xFE and throw IllegalArgumentException for anything else.
		if (protocolVersion < 0x00 || protocolVersion > 0xFE) {
			throw new IllegalArgumentException();
		}
		this.protocolVersion = (byte)protocolVersion;
	}

	
	public short getRfu1() {
		return (short)(rfu1 & 0xFF);
	}

	
	public void setRfu1(short rfu1) {
		if (rfu1 < 0x00 || rfu1 > 0xFE) {
			throw new IllegalArgumentException();
		}
		this.rfu1 = (byte)rfu1;
	}

	
	public short getPacketType() {
		return (short)(packetType & 0xFF);
	}

	
	public void setPacketType(short packetType) {
		if (packetType < 0x00 || packetType > 0xFE) {
			throw new IllegalArgumentException();
		}
		this.packetType = (byte)packetType;
	}

	
	public short getPacketVersion() {
		return (short)(packetVersion & 0xFF);
	}

	
	public void setPacketVersion(short packetVersion) {
		if (packetVersion < 0x00 || packetVersion > 0xFE) {
			throw new IllegalArgumentException();
		}
		this.packetVersion = (byte)packetVersion;
	}

	
	public short getRfu2() {
		return (short)(rfu2 & 0xFF);
	}

	
	public void setRfu2(short rfu2) {
		if (rfu2 < 0x00 || rfu2 > 0xFE) {
			throw new IllegalArgumentException();
		}
		this.rfu2 = (byte)rfu2;
	}

	
	public byte getSsn() {
		return ssn;
	}

	
	public void setSsn(byte ssn) {
		this.ssn = ssn;
	}

	
	public String getRequestReference() {
		try {
			// Bytes are decoded with the platform default charset; an unset reference yields null.
			return new String(requestReference.getValue().getBuffer());
		}
		catch (ValueNotSetException e) {
			return null;
		}
	}

	
	public void setRequestReference(String requestReference) {
		// A null argument is ignored and the previous reference stays.
		if (requestReference != null)
			this.requestReference.setValue(new ByteBuffer(requestReference.getBytes()));
	}
}
