/*
 * Builds two interned string constants when the class loads, by decoding byte arrays in place with
 * decodeBytes and reading the result as UTF-8, and offers toJson, which returns a JSON object for
 * a holder.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ConstantStrings {
	public static final String emptyStringOne;
	static {
		// Each pair is decoded before its String is built, since decodeBytes rewrites data in
		// place; intern() lets equal text share one instance.
		byte[] data = new byte[] {};
		byte[] key = new byte[] {};
		decodeBytes(data, key);
		emptyStringOne = new String(data, StandardCharsets.UTF_8).intern();
		data = new byte[] {};
		key = new byte[] {};
		decodeBytes(data, key);
		emptyStringTwo = new String(data, StandardCharsets.UTF_8).intern();
	}
	public static final String emptyStringTwo;
	public JSONObject toJson(ProviderHolder holder) {
		final JSONObject result = new JSONObject();
		// A null holder yields the new object at once, without calling the holder.
		if (holder == null) {
			return result;
		}

		holder.getCallback();
		return result;
	}
    // Decodes data in place using the key bytes at the same positions.
    public static void decodeBytes(byte[] data, byte[] key) {
        int length = data.length;
        // Rounds down to a multiple of 4, e.g. length 6 gives 4: one word at offsets 0 to 3, then
        // tail bytes 4 and 5.
        int blockEnd = length - length % 4;
        // Whole 4-byte blocks: little-endian words XORed with the key word plus a fixed offset
        for (int offset = 0; offset < blockEnd; offset += 4) {
            int keyWord = (key[offset + 3] << 24)
                    | ((key[offset + 2] & 0xff) << 16)
                    | ((key[offset + 1] & 0xff) << 8)
                    | (key[offset] & 0xff);
            int dataWord = (data[offset + 3] << 24)
                    | ((data[offset + 2] & 0xff) << 16)
                    | ((data[offset + 1] & 0xff) << 8)
                    | (data[offset] & 0xff);
            int decoded = (keyWord + 418000873) ^ dataWord;
            data[offset] = (byte) decoded;
            data[offset + 1] = (byte) (decoded >>> 8);
            data[offset + 2] = (byte) (decoded >>> 16);
            data[offset + 3] = (byte) (decoded >>> 24);
        }
        // Trailing bytes are XORed with the key byte directly
        for (int remaining = length % 4; remaining >= 1; remaining--) {
            int index = length - remaining;
            data[index] = (byte) (key[index] ^ data[index]);
        }
    }
}
