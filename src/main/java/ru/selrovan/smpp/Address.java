/*
 * Parses and formats addresses made of a type of number (ton), a numbering plan (npi) and an
 * address string. The string constructor accepts a leading '+' for ton 1/npi 1, a dotted
 * '.ton.npi.address' form, or bare digits for ton 0/npi 1; an empty string or any other form
 * throws SMPPAddressException. getAddressString turns an address back into the shortest of those
 * forms, while toString always uses the dotted form.
 */
package ru.selrovan.smpp;

public class Address {
	public static final int MAX_ADDRESS_LENGTH = 21;
	byte ton;
	byte npi;
	String address;

	public Address() {}

	public Address(String s) throws SMPPAddressException {
		// +70001234567 -> 1-1-70001234567
		// .1.1.70001234567 -> 1-1-70001234567
		// .5.0.INFO -> 5-0-INFO
		// 70001234567 -> 0-1-70001234567

		if (s.length() == 0) throw new SMPPAddressException("address is empty");
		if (s.charAt(0) == '+') {
			// The limit counts the '+', so up to 21 characters may follow it.
			if (s.length() > MAX_ADDRESS_LENGTH+1)
			throw new SMPPAddressException("address too long: "+s);
			ton = 1;
			npi = 1;
			address = s.substring(1);
		}
		else if (s.charAt(0) == '.') {
			String tmp = s.substring(1);
			int pos = tmp.indexOf('.');
			if (pos == -1)
				throw new SMPPAddressException("invalid address format: "+s);
			try {
				// ton and npi must fit a signed byte, so ".300.1.X" fails here.
				ton = Byte.parseByte(tmp.substring(0, pos));
			}
			catch (NumberFormatException e) {
				throw new SMPPAddressException("invalid address format: "+s);
			}
			tmp = tmp.substring(pos+1);
			pos = tmp.indexOf('.');
			if (pos == -1)
				throw new SMPPAddressException("invalid address format: "+s);
			try {
				npi = Byte.parseByte(tmp.substring(0, pos));
			}
			catch (NumberFormatException e) {
				throw new SMPPAddressException("invalid address format: "+s);
			}
			// Everything after the second dot is kept, dots included: ".5.0.A.B" gives ton 5, npi
			// 0 and address "A.B".
			address = tmp.substring(pos+1);
			if (address.length() > MAX_ADDRESS_LENGTH)
				throw new SMPPAddressException("address too long: "+s);
		}
		else if (Character.isDigit(s.charAt(0))) {
			// Only the first character is checked to be a digit.
			if (s.length() > MAX_ADDRESS_LENGTH)
				throw new SMPPAddressException("address too long: "+s);
			ton = 0;
			npi = 1;
			address = new String(s);
		}
		else {
			throw new SMPPAddressException("invalid address format: "+s);
		}
	}

	public Address(byte ton, byte npi, String address) {
		this.ton = ton;
		this.npi = npi;
		this.address = address;
	}

	public byte getTon() {
		return ton;
	}

	public byte getNpi() {
		return npi;
	}

	public String getAddress() {
		return address;
	}

	public String getAddressString() {
		StringBuffer sb = new StringBuffer(64);
		// Example: ton 1/npi 1 gives "+" plus the digits, ton 0/npi 1 gives the digits alone, and
		// ton 5/npi 0 with INFO gives ".5.0.INFO".
		if (ton ==1 && npi==1) return sb.append('+').append(address).toString(); else
		if (ton ==0 && npi==1) return sb.append(address).toString(); else
		return sb.append('.').append(ton).append('.').append(npi).append('.').append(address).toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		return sb.append('.').append(ton).append('.').append(npi).append('.').append(address).toString();
	}
}
