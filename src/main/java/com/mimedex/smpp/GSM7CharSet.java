package com.mimedex.smpp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The GSM 03.38 default alphabet, one septet per octet (unpacked, as SMPP
 * carries it), with the extension table reached by the escape 0x1B.
 */
public class GSM7CharSet
{
    /**
     * ESC also sits in BASIC at septet 0x1B, so encode skips it there.
     */
    private static final char ESCAPE = 0x1B;

    /**
     * 128 characters indexed by septet value, so '@' is 0x00 and 'A' is 0x41.
     */
    private static final String BASIC =
        "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5" +
        "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9" +
        " !\"#\u00a4%&'()*+,-./0123456789:;<=>?" +
        "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7" +
        "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /**
     * Pairs of septet and character of the extension table.
     */
    private static final String EXTENSION =
        "\n\f\u0014^({)}/\\<[=~>]@|e\u20ac";

    /**
     * @return the septets of the text; a character the alphabet lacks becomes '?'
     */
    public static byte[] encode(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A literal ESC in the text is never written as a bare escape. It has no place among
            // the extension characters, so it becomes '?'.
            int septet = c == ESCAPE ? -1 : BASIC.indexOf(c);
            if (septet >= 0) {
                out.write(septet);
            } else {
                // For example, '{' is at position 5, so it encodes as 0x1B followed by '(' (0x28),
                // the septet before it.
                int pos = extensionIndex(c);
                if (pos >= 0) {
                    out.write(ESCAPE);
                    out.write(EXTENSION.charAt(pos - 1));
                } else {
                    out.write('?');
                }
            }
        }
        return out.toByteArray();
    }

    private static int extensionIndex(char c)
    {
        // Only odd positions are searched, because those hold the characters and even positions
        // hold septets.
        for (int i = 1; i < EXTENSION.length(); i += 2) {
            if (EXTENSION.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @exception UnsupportedEncodingException if an octet is not a septet
     */
    public static String decode(byte[] septets) throws UnsupportedEncodingException
    {
        StringBuffer text = new StringBuffer(septets.length);
        for (int i = 0; i < septets.length; i++) {
            int septet = septets[i];
            // An octet of 0x80 or more is negative as a Java byte and is no septet.
            if (septet < 0) {
                throw new UnsupportedEncodingException("Octet 0x" + Integer.toHexString(septet & 0xff) +
                                                       " is not a GSM 7-bit septet");
            }
            // An ESC in the last octet has no follower and reads as BASIC's own ESC.
            if (septet == ESCAPE && i + 1 < septets.length) {
                septet = septets[++i];
                if (septet < 0) {
                    throw new UnsupportedEncodingException("Octet 0x" + Integer.toHexString(septet & 0xff) +
                                                           " is not a GSM 7-bit septet");
                }
                int pos = EXTENSION.indexOf((char)septet);
                // a septet the extension table lacks reads as in the basic table
                text.append(pos >= 0 && pos % 2 == 0 ? EXTENSION.charAt(pos + 1) : BASIC.charAt(septet & 0x7f));
            } else {
                text.append(BASIC.charAt(septet));
            }
        }
        return text.toString();
    }
}
