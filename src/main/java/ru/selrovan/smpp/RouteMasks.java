/*
 * Stores route masks bucketed by mask length and by the length of the prefix before the first '?',
 * and resolves an address to a route id. add parses a mask into a MaskRecord and files it under
 * records[maskLen][definedLen]. lookup strips the address the same way and searches only the row
 * for its own length, from the longest prefix down to zero. Matching works because
 * ArrayList.indexOf calls SubAddress.equals against each stored MaskRecord.
 */
package ru.selrovan.smpp;

import java.util.ArrayList;

import org.apache.log4j.Category;

public class RouteMasks {

	private static Category logger = Category.getInstance(RouteMasks.class);

	/**
	 * Both indexes run 0..21, so a mask or address longer than 21 characters after stripping
	 * throws ArrayIndexOutOfBoundsException.
	 */
	ArrayList[][] records = new ArrayList[22][22];

	public RouteMasks() {

		for (int i=0; i < 22; i++) {
			for (int j=0; j < 22; j++) {
				records[i][j] = new ArrayList(10);
			}
		}

	}

	public void add(String mask, int id) {

		MaskRecord mr = new MaskRecord(mask,id);

		ArrayList lst = records[mr.maskLen][mr.definedLen];
		// Skips a mask whose prefix and route id are already in the bucket; with id -1, any route
		// with that prefix counts as a duplicate.
		if (lst.indexOf(new SubAddress(mr.defined,mr.definedLen,id)) == -1) lst.add(mr);

		if( logger.isDebugEnabled() )
			logger.debug("add mask: " + mask + " routeid=" + id + " i=" + mr.maskLen + " j=" + mr.definedLen );
	}

	public int lookup(String address) {
		return lookup(address, -1);
	}

	public int lookup(String address, int routeId) {
		int m;
		String pattern;

		// A leading '.' keeps only the text after the last '.', and a leading '+' is dropped, as
		// MaskRecord does.
		if (address.startsWith(".")) {
			pattern = address.substring(address.lastIndexOf(".")+1);
		} else if (address.startsWith("+")) {
			pattern = address.substring(1);
		} else
			pattern = address;

		int adrlen = pattern.length();

		if( logger.isDebugEnabled() )
			logger.debug("lookup address: " + pattern + " i=" + adrlen + " routeId=" + routeId);

		// longest defined prefix wins
		for (int i = adrlen; i >= 0; i--) {
			// Example: mask "79??" with route 5 sits in [4][2]; the address "+7912" becomes
			// "7912", misses at i=4 and i=3, and matches the prefix "79" at i=2, returning 5.
			m = records[adrlen][i].indexOf(new SubAddress(pattern,i,routeId));
			if( m != -1 ) {
				MaskRecord mr = (MaskRecord) records[adrlen][i].get(m);
				if( logger.isDebugEnabled() )
					logger.debug("found mask: " + mr.defined + " routeid=" + mr.routeId+ " for address: " + pattern);
				return mr.routeId;
			}
		}

		return -1;
	}

	class SubAddress  {

		String defined;
		int routeId = -1;

		public SubAddress(String full,int len) {
			this.defined = full.substring(0,len);
		}

		public SubAddress(String full,int len, int routeId) {
			this.defined = full.substring(0,len);
			this.routeId = routeId;
		}

		/**
		 * Checks whether this SubAddress matches the given MaskRecord.
		 *
		 * @return whether the defined part (and the route id, if set) match
		 **/
		public boolean equals(Object obj)  {
			if (obj instanceof MaskRecord) {
				MaskRecord mask = (MaskRecord) obj;
				// lookup(address) passes -1, so it accepts the first mask in the bucket with that
				// prefix, whatever its route.
				if( routeId == -1 )
					return defined.equals(mask.defined);
				else
					return ((defined.equals(mask.defined)) && (routeId == mask.routeId));
			} else
				return super.equals(obj);
		}

	}

	class MaskRecord {

		int maskLen;
		int definedLen;
		String defined;
		int routeId;

		public MaskRecord(String full,int route) {

			if (full.startsWith(".")) {
				full = full.substring(full.lastIndexOf(".")+1);
			} else if (full.startsWith("+")) {
				full = full.substring(1);
			}

			this.routeId = route;
			this.maskLen = full.length();
			// Only the text before the first '?' is kept, so every later position counts as a
			// wildcard; with no '?', the whole mask is defined.
			this.definedLen = full.indexOf('?');
			if (definedLen == -1) {
				this.definedLen = maskLen;
				this.defined = new String(full);
			} else {
				this.defined = full.substring(0,definedLen);
			}
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(defined);
			// Rebuilds the mask with '?' for each position after the prefix, e.g. "79??/5"; a mask
			// such as "7?9" prints as "7??".
			for (int i = definedLen; i < maskLen; i++) sb.append("?");
			sb.append("/");
			sb.append(routeId);
			return sb.toString();
		}

	}

	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("RouteMasks:");

		for (int i=0; i < 22; i++) {
			for (int j=0; j < 22; j++) {
				ArrayList lst = records[i][j];
				if (lst.size() > 0) {
					sb.append("\r\n");
					sb.append("\t[" + i + "][" + j + "]: ");
					for (int k=0; k < lst.size(); k++) {
						sb.append((lst.get(k) == null)?"":(((MaskRecord)lst.get(k)).toString() + " "));
					}
				}
			}
		}

		return sb.toString();

	}

}
