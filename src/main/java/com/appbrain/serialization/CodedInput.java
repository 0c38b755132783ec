package com.appbrain.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the values that CodedOutput writes.
 */
public final class CodedInput {
    private final DataInputStream in;

    private CodedInput(InputStream is) {
        in = new DataInputStream(is);
    }

    public static CodedInput newInstance(InputStream is) {
        return new CodedInput(is);
    }

    public String readString() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new InvalidDataException("negative string length " + length);
        }
        // Read in chunks, so that a bad length ends at the end of the data, not in a huge array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(length, 8192)];
        for (int left = length; left > 0; ) {
            int n = in.read(buffer, 0, Math.min(left, buffer.length));
            if (n < 0) {
                throw new InvalidDataException("string cut short");
            }
            bytes.write(buffer, 0, n);
            left -= n;
        }
        return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
    }

    public long readLong() throws IOException {
        try {
            return in.readLong();
        } catch (EOFException e) {
            throw new InvalidDataException("long cut short");
        }
    }

    private int readInt() throws IOException {
        try {
            return in.readInt();
        } catch (EOFException e) {
            throw new InvalidDataException("length cut short");
        }
    }
}
