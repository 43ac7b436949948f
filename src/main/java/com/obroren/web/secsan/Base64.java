/*
 * Encodes bytes to standard Base64 with '=' padding and decodes it back, with String helpers that
 * map each char to one byte and back. Encoding writes four alphabet symbols for each three input
 * bytes. Decoding strips padding, maps symbols through a reverse table and rebuilds three bytes
 * from each four symbols.
 */
package com.obroren.web.secsan;

/**
 * This class provides encoder/decoder of data based the <code>Base64</code> scheme with padding.
 */
public class Base64 {

    /**
     * Entry i is the symbol for the 6-bit value i.
     */
    private final static byte [] ALPHABET = {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I',
        (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
        (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a',
        (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
        (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
        (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
        (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
        (byte) '/'
    };
    /**
     * Reverse of ALPHABET for 7-bit codes: each alphabet character maps to its 6-bit value and
     * every other code holds 127.
     */
    private final static byte [] DECODE_TABLE = new byte[128];
    static {
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = Byte.MAX_VALUE;              // 127 for illegal characters
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    private final static char PAD = '=';

    /**
     * Goes through stringToBytes, so only the low 8 bits of each char are encoded.
     */
    public static final String encodeString(String string) {
        return encodeBytes(stringToBytes(string));
    }
    public static final String encodeBytes(byte[] bytes) {
        return bytesToString(encode(bytes, 0, bytes.length));
    }
    /**
     * Encodes a byte array into <code>Base64</code> scheme.
     */
    public static final byte[] encode(byte[] data, int start, int count) {
        if (data == null || start < 0 || count < 0 || start + count > data.length) {
            throw new IllegalArgumentException();
        }

        // Each started group of three bytes yields four symbols; for example, 2 bytes give
        // ((2+2)/3)*4 = 4.
        byte[] out = new byte[((count + 2) / 3) * 4];

        int end = start + count;

        int i = start;
        int index = 0;

        // Full 3-byte groups. The & 63 and & 15 masks discard the sign extension Java applies when
        // a negative byte is promoted to int.
        for (; i < end - 2; i += 3) {
            out[index++] = ALPHABET[(data[i] >>> 2) & 63];
            out[index++] = ALPHABET[(data[i + 1] >>> 4 & 15) | data[i] << 4 & 63];
            out[index++] = ALPHABET[(data[i + 2] >>> 6 & 3) | data[i + 1] << 2 & 63];
            out[index++] = ALPHABET[data[i + 2] & 63];
        }

        // Tail of one or two bytes. For "Ma" (0x4D 0x61) the symbols are 19, 22 and 4, which is
        // "TWE", and the loop below adds one '=' to give "TWE=".
        if (i < end) {
            out[index++] = ALPHABET[(data[i] >>> 2) & 63];
            if (i < end - 1) {
                out[index++] = ALPHABET[(data[i + 1] >>> 4 & 15) | data[i] << 4 & 63];
                out[index++] = ALPHABET[data[i + 1] << 2 & 63];
            } else
                out[index++] = ALPHABET[data[i] << 4 & 63];
        }
        for (; index < out.length; index++)
            out[index] = (byte) PAD;

        return out;
    }

    public static final String decodeString(String string) {
        return decodeBytes(stringToBytes(string));
    }

    public static final String decodeBytes(byte[] bytes) {
        return bytesToString(decodeBlock(bytes, 0, bytes.length));
    }
    /**
     * Decodes a byte array from <code>Base64</code> scheme. Malformed data causes an
     * <code>IllegalArgumentException</code>.
     */
    public static final byte[] decodeBlock(byte[] data, int start, int count) throws IllegalArgumentException {
        if (data == null || start < 0 || count < 0 || start + count > data.length) {
            throw new IllegalArgumentException();
        }

        int end = start + count;

        /* remove trailing '=' */
        for (; end > start && data[end - 1] == PAD; end--)
            ;
        // Input made only of '=' is rejected; empty input yields an empty array.
        if (end == start && count > 0)
            throw new IllegalArgumentException("Invalid Base64 encoding data");
        // Output size is the unpadded symbol count minus one per 4-symbol group: "TWE=" has 3
        // symbols in 1 group, giving 2 bytes.
        byte out[] = new byte[end - start - (count / 4)];

        byte [] symbols = new byte[count];

        for (int i = 0; i < count; i++) {
            // A negative byte would index the table below zero, so any byte above 127 is rejected
            // here.
            if (data[start + i] < 0)
                throw new IllegalArgumentException("Invalid Base64 encoding data");
            symbols[i] = DECODE_TABLE[data[start + i]];
        }

        int index = 0;
        int j=0;
		try{
	        // Whole 3-byte groups come first, then up to two trailing bytes. Reading past the
	        // symbols on short input raises an index error, which becomes
	        // IllegalArgumentException.
	        for (j = 0; j < out.length - 2; j+=3) {

	            out[j] = (byte)((symbols[index] << 2 & 0xFF) | (symbols[index + 1] >>> 4 & 3));
	            out[j + 1] = (byte)((symbols[index + 1] << 4 & 0xFF) | (symbols[index + 2] >>> 2 & 15));
	            out[j + 2] = (byte)((symbols[index + 2] << 6 & 0xFF) | (symbols[index + 3] & 63));

	            index += 4;
	        }
	        if (j < out.length)
	            out[j] = (byte)((symbols[index] << 2 & 0xFF) | (symbols[index + 1] >>> 4 & 3));
	        j++;
	        if (j < out.length)
	            out[j] = (byte)((symbols[index + 1] << 4 & 0xFF) | (symbols[index + 2] >>> 2 & 15));
		}catch(Exception e){
			throw new IllegalArgumentException("Invalid Base64 encoding data");
		}

        return out;
    }

    /**
     * Maps each byte to the char with the same unsigned value, 0 to 255.
     */
    public static String bytesToString(byte[] bytes){
    	StringBuffer sb = new StringBuffer();
  		for(int i=0;i<bytes.length;i++){
   			sb.append((char)(bytes[i] & 0xFF));
   		}
  		return sb.toString();
    }
    /**
     * Keeps only the low 8 bits of each char, so chars above 255 lose their high bits.
     */
    public static byte[] stringToBytes(String string){
  		byte[] bytes = new byte[string.length()];
   		for(int i=0;i<bytes.length;i++){
   			bytes[i] = (byte)string.charAt(i);
   		}
  		return bytes;
    }
}
