/*
 * Encodes bytes as standard Base64 with '=' padding, using an alphabet table filled once in a
 * static block.
 */
package mobi.melvivex.calorix.util;

public class Base64Encoder {
	// mapping table from 6-bit nibbles to Base64 characters
	private static char[] alphabet = new char[64];

	// mapping table from Base64 characters to 6-bit nibbles
	private static byte[] decodeTable = new byte[128];

	static {

		int i = 0;
		for (char c = 'A'; c <= 'Z'; c = (char) (c + 1), ++i) {
			alphabet[i] = c;
		}

		for (char c = 'a'; c <= 'z'; c = (char) (c + 1), ++i) {
			alphabet[i] = c;
		}

		for (char c = '0'; c <= '9'; c = (char) (c + 1), ++i) {
			alphabet[i] = c;
		}

		alphabet[i++] = '+';
		alphabet[i] = '/';

		for (i = 0; i < decodeTable.length; ++i) {
			decodeTable[i] = -1;
		}
		for (i = 0; i < 64; ++i) {
			decodeTable[alphabet[i]] = (byte) i;
		}

	}
	/**
	 * Only the first numBytes bytes are read, so numBytes must not exceed the array length. Each
	 * group of 3 input bytes becomes 4 output characters.
	 */
	public static char[] encode(byte[] binaryData, int numBytes) {
		// For numBytes = 2, this gives (8+2)/3 = 3 real characters and rawCharacters = 4, so
		// exactly one '=' is written.
		int encodedCharactersWithoutPadding = ((numBytes * 4) + 2) / 3;
		int rawCharacters = (numBytes + 2) / 3 * 4;
		char[] encoded = new char[rawCharacters];
		int inCursor = 0;
		int outCursor = 0;
		while (inCursor < numBytes) {
			// read three bytes
			int i0 = binaryData[inCursor++] & 0xff;
			// Missing trailing bytes count as zero, so the last word bits are defined; those
			// positions are replaced by '=' below.
			int i1 = 0;
			int i2 = 0;
			if (inCursor < numBytes) {
				i1 = binaryData[inCursor++] & 0xff;
				if (inCursor < numBytes) {
					i2 = binaryData[inCursor++] & 0xff;
				}
			}

			int word0 = i0 >>> 2;
			int word1 = (i0 & 0x3) << 4 | i1 >>> 4;
			int word2 = (i1 & 0xf) << 2 | i2 >>> 6;
			int word3 = i2 & 0x3f;
			encoded[outCursor++] = alphabet[word0];
			encoded[outCursor++] = alphabet[word1];
			encoded[outCursor] = outCursor >= encodedCharactersWithoutPadding ? '='
					: alphabet[word2];
			outCursor++;
			encoded[outCursor] = outCursor >= encodedCharactersWithoutPadding ? '='
					: alphabet[word3];
			outCursor++;
			

		}

		return encoded;
	}

	public static char[] encode(byte[] binaryData) {
		return encode(binaryData, binaryData.length);
	}

	/**
	 * Returns null instead of throwing if encoding fails.
	 */
	public static String encodeString(String data) {
		try {
			return new String(encode(data.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}




}
