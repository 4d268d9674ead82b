/*
 * Static helpers that convert byte arrays to and from uppercase hex text and compare byte arrays
 * as unsigned values.
 */
package com.lantavel.hype;

public final class HexUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data)
    {
        if (data == null || data.length == 0) return "";

        char[] out = new char[data.length << 1];
        for (int i=0; i<data.length; i++) {
            // Masking maps negative bytes to 128..255: (byte)0xAB is -85, becomes 171, and gives
            // 'A' from 171>>>4=10 and 'B' from 171&0xF=11.
            int value = data[i] & 0xFF;
            out[ i<<1 ] = HEX_DIGITS[ value>>>4 ];
            out[(i<<1)+1] = HEX_DIGITS[ value&0xF ];
        }
        return new String(out);
    }

    public static byte[] fromHex(String hex) {
        int len = hex.length();
        // Two characters make one byte, so an odd-length string makes the final charAt(i+1) throw.
        byte[] data = new byte[len/2];
        for (int i=0; i<len; i+=2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Compares the first len bytes; both arrays need at least len bytes.
     */
    public static int compareBytes(byte[] a, byte[] b, int len)
    {
        for (int i=0;i<len;i++) {
            if (a[i] != b[i]) {
                // Bytes order as unsigned: a negative byte stands for 128..255 and so beats any
                // non-negative one, e.g. 0x80 against 0x7F returns 1. Two negatives return their
                // signed difference, which keeps the same order.
                if (a[i] >= 0 && b[i] >= 0) {
                    return a[i] - b[i];
                } else if (a[i] < 0 && b[i] >= 0)  {
                    return 1;
                } else if (b[i] < 0 && a[i] >= 0) {
                    return -1;
                } else if (a[i] < 0 && b[i] < 0)  {
                    return (byte)(256 + a[i]) - (byte)(256 + b[i]);
                }
            }
        }

        return 0;
    }
}
