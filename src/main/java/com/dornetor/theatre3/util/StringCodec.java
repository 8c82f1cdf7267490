package com.dornetor.theatre3.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text helpers, and the UTF-8 URL encoding of the online highscore protocol.
 */
public class StringCodec {
    public static String padNumber(int number, char pad, int width) {
        StringBuffer s = new StringBuffer(String.valueOf(number));
        while (s.length() < width)
            s.insert(0, pad);
        return s.toString();
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            s.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        return s.toString();
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Returns the input unchanged when it is not valid encoded text.
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
