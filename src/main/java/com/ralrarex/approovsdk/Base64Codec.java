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
            int triple = ((paddedBytes[i] & 0xFF) << 16) + ((paddedBytes[i + 1] & 0xFF) << 8) + (paddedBytes[i + 2] & 0xFF);
            encodedBytes = encodedBytes + base64Chars.charAt((triple >> 18) & 0x3F) + base64Chars.charAt((triple >> 12) & 0x3F) + base64Chars.charAt((triple >> 6) & 0x3F) + base64Chars.charAt(triple  & 0x3F);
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

    /**
     * Encode byte array to base64 using the URL-safe alphabet
     *
     * @param bytes the bytes to encode
     * @return the encoded string
     */
    static String encodeBase64Url(byte[] bytes) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        byte[] pad_bytes = new byte[bytes.length + ((3 - ((bytes.length) % 3)) % 3)];
        System.arraycopy(bytes, 0, pad_bytes, 0, bytes.length);
        String b64bin = "";
        for (int i = 0; i < pad_bytes.length; i += 3) {
            int triple = ((pad_bytes[i]&0xff)<<16) + ((pad_bytes[i+1]&0xff)<<8) + (pad_bytes[i+2]&0xff);
            b64bin += chars.charAt((triple >> 18) & 0x3f);
            b64bin += chars.charAt((triple >> 12) & 0x3f);
            b64bin += chars.charAt((triple >> 6) & 0x3f);
            b64bin += chars.charAt(triple & 0x3f);
        }
        // The URL-safe form drops the fill characters with no '=' padding, so 4 bytes give 6
        // characters.
        return b64bin.substring(0, b64bin.length() - ((3 - bytes.length % 3) % 3));
    }

    /**
     * Decode base64 alphabet using the provided decoding alphabet
     *
     * @param decoderInput the alphabet to decode using
     * @param b64 the string to decode
     * @return the decoded bytes, ignoring trailing padding, or null if the encoded string is malformed
     */
    private static byte[] decodeBase64WithAlphabet(final String decoderInput, final String b64) {
        int length = b64.getBytes().length;

        // Count the leading characters that belong to the alphabet
        int numberOfChars = 0;
        // Characters are matched by byte value, so each character must be single-byte ASCII to be
        // found in the alphabet.
        while (numberOfChars < length && decoderInput.indexOf(b64.getBytes()[numberOfChars]) >= 0) {
            numberOfChars++;
        }
        // Only '=' padding may follow them
        int end = numberOfChars;
        while (end < length && b64.getBytes()[end] == '=') {
            end++;
        }
        // Anything other than '=' after the alphabet characters, including '=' in the middle,
        // makes the input malformed.
        if (end != length) {
            return null;
        }

        // Use a byte buffer in case b64 is not a multiple of 4, the amount of bytes will be
        // less than length.
        ByteBuffer buffer = ByteBuffer.allocate(length);

        int i = 0;
        // Strict greater-than leaves the final 1 to 4 characters to the tail code below, so a full
        // last group of 4 is also decoded there.
        while (numberOfChars > 4) {
            int b_1 = decoderInput.indexOf(b64.getBytes()[i]);
            int b_2 = decoderInput.indexOf(b64.getBytes()[i + 1]);
            int b_3 = decoderInput.indexOf(b64.getBytes()[i + 2]);
            int b_4 = decoderInput.indexOf(b64.getBytes()[i + 3]);

            buffer.put((byte) ((b_1 << 2) | (b_2 >> 4)));
            buffer.put((byte) ((b_2 << 4) | (b_3 >> 2)));
            buffer.put((byte) ((b_3 << 6) | b_4));

            numberOfChars -= 4;
            i += 4;
        }

        // A tail of n characters yields n - 1 bytes: 2 give 1 byte, 3 give 2 and 4 give 3. A
        // single leftover character yields nothing.
        if (numberOfChars > 1) {
            int b_1 = decoderInput.indexOf(b64.getBytes()[i]);
            int b_2 = decoderInput.indexOf(b64.getBytes()[i + 1]);
            buffer.put((byte) ((b_1 << 2) | (b_2 >> 4)));
        }
        if (numberOfChars > 2) {
            int b_2 = decoderInput.indexOf(b64.getBytes()[i + 1]);
            int b_3 = decoderInput.indexOf(b64.getBytes()[i + 2]);
            buffer.put((byte) ((b_2 << 4) | (b_3 >> 2)));
        }

        if (numberOfChars > 3) {
            int b_3 = decoderInput.indexOf(b64.getBytes()[i + 2]);
            int b_4 = decoderInput.indexOf(b64.getBytes()[i + 3]);
            buffer.put((byte) ((b_3 << 6) | b_4));
        }

        // Only the bytes actually written are returned, which can be fewer than the buffer's
        // capacity of one byte per input character.
        byte [] b = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(b);
        return b;
    }

    /**
     * Decode standard base64 alphabet
     *
     * @param b64 the string to decode
     * @return the decoded bytes, ignoring trailing padding, or null if the encoded string is malformed
     */
    static byte[] decodeBase64(final String b64) {
        return decodeBase64WithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", b64);
    }

    /**
     * Decode URL-safe base64 alphabet
     *
     * @param b64 the string to decode
     * @return the decoded bytes, ignoring trailing padding, or null if the encoded string is malformed
     */
    static byte[] decodeBase64Url(final String b64) {
        return decodeBase64WithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", b64);
    }
}
