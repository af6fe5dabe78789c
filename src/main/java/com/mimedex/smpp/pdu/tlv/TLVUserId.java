/*
 * A TLV whose value is one type byte followed by raw user id bytes, with the id read and written
 * as ISO-8859-1 text. setValueData parses that layout, and getValueData writes it back in the same
 * order. The constructor marks the value as set, so a fresh instance serializes as type 0x01 with
 * an empty id.
 */
package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

import java.io.UnsupportedEncodingException;

public class TLVUserId extends TLV {
	private byte userIdType = 0x01;
	private ByteBuffer userId = new ByteBuffer();
	
	public byte getUserIdType() {
		return this.userIdType;
	}
	
	public TLVUserId(short tag) {
		super(tag);
		markValueSet();
	}

	protected void setValueData(ByteBuffer buffer) throws TLVException {
		// Both fields are reset before parsing, so a buffer that runs out leaves type 0 and an
		// empty id instead of the old values.
		userIdType = 0;
		userId = new ByteBuffer();
		try {
			userIdType = buffer.removeByte();
			// Every byte after the type byte becomes the id.
			userId = buffer.readBytes(buffer.length());
		}
		catch (NotEnoughDataInByteBufferException e) {
			throw new TLVException("Not enough data for user id: " + e.getMessage());
		}
	}

	protected ByteBuffer getValueData() throws ValueNotSetException {
		ByteBuffer buffer = new ByteBuffer();
        buffer.appendByte(userIdType);
        buffer.appendBuffer(userId);
		return buffer;
	}
	
	public void setUserIdType(short idType) {
		// Accepts 0 to 0xFE; other values throw IllegalArgumentException.
		if (idType < 0x00 || idType > 0xFE) {
			throw new IllegalArgumentException();
		}
		userIdType = (byte)idType;
	}
	
	public void setUserIdData(ByteBuffer buffer) throws TLVException {
		this.setValueData(buffer);
	}
	
	public void setUserId (String userId) {
		try {
			this.userId.setBuffer(userId.getBytes("ISO8859-1"));
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public String getUserId() {
		try {
			return new String(userId.getBuffer(), "ISO8859-1");
		} catch (UnsupportedEncodingException e) {			
			return null;
		}		
	}
}
