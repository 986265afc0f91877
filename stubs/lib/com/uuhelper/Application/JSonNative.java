/*
 * Stand-in for the OBD dongle vendor's native codec (com.uuhelper.Application.JSonNative, a JNI
 * library): here a message on the wire is a frame of two bytes of length (big-endian) followed by
 * the JSON text in UTF-8, so a byte stream can be split back into messages.
 */
package com.uuhelper.Application;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class JSonNative {

    /** One frame holding the JSON text. */
    public static byte[] JSONToByte(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        if (text.length > 0xFFFF) {
            throw new IllegalArgumentException("message too long: " + text.length + " bytes");
        }
        byte[] frame = new byte[text.length + 2];
        frame[0] = (byte) (text.length >> 8);
        frame[1] = (byte) text.length;
        System.arraycopy(text, 0, frame, 2, text.length);
        return frame;
    }

    /**
     * Takes the first whole frame off the front of the bytes received so far and returns its JSON
     * text; null while that frame is still incomplete.
     */
    public static String byteToJSON(ByteArrayOutputStream received) {
        byte[] bytes = received.toByteArray();
        if (bytes.length < 2) {
            return null;
        }
        int end = 2 + (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        if (bytes.length < end) {
            return null;
        }
        received.reset();
        received.write(bytes, end, bytes.length - end);
        return new String(bytes, 2, end - 2, StandardCharsets.UTF_8);
    }
}
