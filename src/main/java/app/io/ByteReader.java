/*
 * Reads a whole InputStream into one byte array by filling a queue of growing chunks and then
 * joining them, with the total capped at 2147483639 bytes.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import app.util.CoreUtils;

public abstract class ByteReader {
    static {
        com.google.common.io.ByteStreams.nullOutputStream();
    }

    /**
     * Joins queued chunks into an array of exactly i bytes, where the last chunk may be only
     * partly filled. Example: chunks of 128 and 512 with i = 300 copy all 128 bytes of the first,
     * then 172 bytes of the second at offset 128.
     */
    public static byte[] concatChunks(ArrayDeque deq, int i) {
        int read;
        if (deq.isEmpty()) {
            return new byte[0];
        }
        byte[] bArr = (byte[]) deq.remove();
        if (bArr.length == i) {
            return bArr;
        }
        int length = i - bArr.length;
        bArr = Arrays.copyOf(bArr, i);
        while (length > 0) {
            byte[] bArr2 = (byte[]) deq.remove();
            read = Math.min(length, bArr2.length);
            System.arraycopy(bArr2, 0, bArr, i - length, read);
            length -= read;
        }
        return bArr;
    }

    public static byte[] readFully(InputStream inputStream) throws IOException {
        // fails fast on a null stream
        inputStream.getClass();

        ArrayDeque arrayDeque = new ArrayDeque(20);
        // highestOneBit(0) is 0, so the first chunk is 128 bytes; later chunks grow fourfold below
        // 4096 and double after that: 128, 512, 2048, 8192, 16384.
        int length = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));

        int read = 0;
        while (read < 2147483639) {
            byte[] obj;
            int min = Math.min(length, 2147483639 - read);
            obj = new byte[min];
            arrayDeque.add(obj);
            int i2 = 0;
            while (i2 < min) {
                int read2 = inputStream.read(obj, i2, min - i2);
                if (read2 == -1) {
                    return concatChunks(arrayDeque, read);
                }
                i2 += read2;
                read += read2;
            }
            long j2 = (long) length;
            length = CoreUtils.clampToInt(j2 * (length < 4096 ? 4 : 2));
        }
        // At the cap, reading one more byte decides the result: end of stream returns the full
        // array, and any further data throws OutOfMemoryError.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return concatChunks(arrayDeque, 2147483639);
    }
}
