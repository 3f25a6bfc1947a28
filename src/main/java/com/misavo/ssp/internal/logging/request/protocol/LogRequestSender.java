/*
 * Sends a log message through a RequestTransport as a map of parameters. The source id and key are
 * joined into access_token, and the message is deflated, Base64-encoded and marked with
 * compressed=1. If compression throws an IOException, the raw text is sent instead, with no
 * compressed flag. One lazily built shared instance holds the transport, and send returns whatever
 * the transport's submit returns.
 */
package com.misavo.ssp.internal.logging.request.protocol;

import android.util.Base64;

import com.misavo.ssp.internal.dev.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

public class LogRequestSender {

    private static LogRequestSender instance;
    private final RequestTransport transport;

    private LogRequestSender() {
        this.transport = new DefaultRequestTransport();
    }

    /**
     * Synchronized, so that concurrent first calls build only one instance.
     */
    public static synchronized LogRequestSender getInstance() {
        if (instance == null) {
            instance = new LogRequestSender();
        }
        return instance;
    }

    /**
     * Deflate output is binary, so it is Base64-encoded with NO_WRAP to give a single unbroken
     * line that fits in a text parameter. Closing the stream flushes the final deflate block;
     * reading bos before close would miss it.
     */
    private static String compress(String message) throws IOException {
        byte[] bytes = toBytes(message, "UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);
        dos.write(bytes);
        dos.close();
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    private static byte[] toBytes(String message, String charset) {
        if (message == null) {
            throw new IllegalArgumentException("data may not be null");
        }

        if ((charset == null) || (charset.length() == 0)) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        byte[] bytes;
        try {
            bytes = message.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset rather than failing.
            bytes = message.getBytes();
        }
        return bytes;
    }

    public int send(String message, String sourceId, String sourceKey) {
        // Keys are ordered and matched ignoring case, so two keys that differ only in case replace
        // each other.
        Map<String, String> params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        params.put("access_token", sourceId + "|" + sourceKey);
        try {
            // A null message throws IllegalArgumentException from toBytes. That is not an
            // IOException, so it is not caught here and leaves send.
            params.put("message", compress(message));
            params.put("compressed", "1");
        } catch (IOException e) {
            Debug.e("failed to compress " + e.getMessage());
            params.put("message", message);
        }
        return transport.submit(params);
    }
}
