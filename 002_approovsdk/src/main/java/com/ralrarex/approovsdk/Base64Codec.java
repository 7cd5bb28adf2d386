package com.ralrarex.approovsdk;

import java.nio.ByteBuffer;

/**
 * Base64 encoder and decoder for the standard and URL-safe alphabets; it uses only java.nio, not
 * any platform Base64 helper.
 */
class Base64Codec
{
    static String encodeBase64(byte[] bytes)
    {
        String encodedBytes = "";
        // Number of zero bytes needed to fill the last 3-byte group: 0 for a length of 3, 2 for a
        // length of 4, 1 for a length of 5.
        int paddingCount = (3 - bytes.length % 3) % 3;

        byte[] paddedBytes = new byte[bytes.length + paddingCount];
        System.arraycopy(bytes, 0, paddedBytes, 0, bytes.length);
        String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        for (int i = 0; i < paddedBytes.length; i += 3)
        {
            // Packs three bytes into 24 bits; masking with 0xFF stops sign extension of negative
            // bytes.
            int j = ((paddedBytes[i] & 0xFF) << 16) + ((paddedBytes[i + 1] & 0xFF) << 8) + (paddedBytes[i + 2] & 0xFF);
            encodedBytes = encodedBytes + base64Chars.charAt((j >> 18) & 0x3F) + base64Chars.charAt((j >> 12) & 0x3F) + base64Chars.charAt((j >> 6) & 0x3F) + base64Chars.charAt(j  & 0x3F);
        }

        // Each padding byte encodes as a trailing 'A', so that many characters are cut and
        // replaced by '='. Example: 4 input bytes give 8 characters, the last two are swapped for
        // "==".
        return encodedBytes.substring(0, encodedBytes.length() - paddingCount) +"==".substring(0, paddingCount);
    }


    private static byte[] decodeWithAlphabet(String charAlphabet, String base64)
    {
        // Uses the default charset; alphabet lookups compare byte values against alphabet
        // characters.
        byte[] base64Bytes = base64.getBytes();
        int l = base64Bytes.length;
        int c = 0;
        int p = 0;

        // Counts the leading characters that belong to the alphabet, then only '=' may follow;
        // anything else makes the input invalid and null is returned.
        for (c = 0; c < l && charAlphabet.indexOf(base64Bytes[c]) >= 0; c++) {}
        for (p = c; p < l && base64Bytes[p] == '='; p++) {}

        if (p != l) return null;

        // The input length is an upper bound on the decoded size, since every 4 characters yield
        // at most 3 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(l);
        // Leaves 1 to 4 characters for the tail handling below, so a full final group is also
        // decoded there.
        for (p = 0; c > 4; p += 4, c -= 4)
        {
            int b1 = charAlphabet.indexOf(base64Bytes[p]);
            int b2 = charAlphabet.indexOf(base64Bytes[p + 1]);
            int b3 = charAlphabet.indexOf(base64Bytes[p + 2]);
            int b4 = charAlphabet.indexOf(base64Bytes[p + 3]);

            buffer.put((byte) ((b1 << 2) | (b2 >> 4)));
            buffer.put((byte) ((b2 << 4) | (b3 >> 2)));
            buffer.put((byte) ((b3 << 6) | b4));
        }

        // The tail emits one byte per character beyond the first. A single leftover character
        // gives no byte.
        if (c > 1) buffer.put((byte) ((charAlphabet.indexOf(base64Bytes[p]) << 2) | (charAlphabet.indexOf(base64Bytes[p + 1]) >> 4)));
        if (c > 2) buffer.put((byte) ((charAlphabet.indexOf(base64Bytes[p + 1]) << 4) | (charAlphabet.indexOf(base64Bytes[p + 2]) >> 2)));
        if (c > 3) buffer.put((byte) ((charAlphabet.indexOf(base64Bytes[p + 2]) << 6) | charAlphabet.indexOf(base64Bytes[p + 3])));

        // Copies out only the bytes written, not the whole oversized buffer.
        byte[] bytes = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(bytes);
        return bytes;
    }


    static byte[] decodeStandardBase64(String base64)
    {
        return decodeWithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", base64);
    }


    static byte[] decodeUrlSafeBase64(String encoded)
    {
        return decodeWithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" + "-_", encoded);
    }
}
