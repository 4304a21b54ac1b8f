/*
 * Compresses and decompresses whole byte arrays in gzip format, entirely in memory. Both methods
 * return the input unchanged when it is null or empty, and also when an IOException occurs, so a
 * caller cannot tell a failure from a pass-through.
 */
package com.veldefen.linglong.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    /**
     * 压缩字节数组
     */
    public static byte[] compress(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] output = data;

        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzipOutputStream = null;

        try {
            bos = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(bos);
            gzipOutputStream.write(data);
            // finish writes the gzip trailer, and the bytes are taken only after close so the
            // output is complete.
            gzipOutputStream.finish();
            gzipOutputStream.flush();
            gzipOutputStream.close();

            output = bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * 解压字节数组
     */
    public static byte[] decompress(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }

        byte[] decompressed = null;

        ByteArrayInputStream bis = null;
        GZIPInputStream gzipInputStream = null;

        byte[] buffer = new byte[100];
        int n;

        try {
            bis = new ByteArrayInputStream(data);
            gzipInputStream = new GZIPInputStream(bis);

            byte[] decompressedPartial;
            decompressed = new byte[0];

            // Reads in chunks of up to 100 bytes and copies everything read so far into a new
            // array each time, so reads of 100, 100 and 50 bytes give arrays of 100, 200 and 250.
            // The loop stops when available drops to 0 at the end of the stream, or when a read
            // returns -1.
            while (gzipInputStream.available() > 0) {
                n = gzipInputStream.read(buffer);
                if (n <= 0) break;
                decompressedPartial = new byte[decompressed.length + n];//申请数组存储实际数量的字节
                System.arraycopy(decompressed, 0, decompressedPartial, 0, decompressed.length);
                System.arraycopy(buffer, 0, decompressedPartial, decompressed.length, n);
                decompressed = decompressedPartial;
            }

            gzipInputStream.close();

            return decompressed;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

}
