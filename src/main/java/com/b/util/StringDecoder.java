/*
 * Reverses a two-key character XOR, producing a string of the same length. The last character is
 * XORed with 71, the one before it with 55, and so on toward index 0. A null input throws at
 * length().
 */
package com.b.util;

public final class StringDecoder {

    public static String decode(String encoded) {
        int length = encoded.length();
        char[] decoded = new char[length];
        int i = length - 1;
        // Two XOR keys, alternating from the last character backwards
        while (i >= 0) {
            char currentChar = encoded.charAt(i);
            decoded[i] = (char) (currentChar ^ 71);

            i--;
            // For odd lengths, index 0 takes key 71 and the loop stops here. For example, length 3
            // uses 71, 55, 71 from index 2 down to index 0.
            if (i < 0) {
                break;
            }

            currentChar = encoded.charAt(i);
            decoded[i] = (char) (currentChar ^ 55);
            i--;
        }
        return new String(decoded);
    }
}
