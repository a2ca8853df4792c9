/*
 * Reads a stream to its end in 1024-byte chunks and returns all bytes held in memory; the stream
 * is closed even when a read throws, and an empty stream gives an empty array.
 */
package io.dcloud.uniplugin.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTool {
    public static byte[] read(InputStream inStream) throws Exception {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        return outstream.toByteArray();
    }
}
