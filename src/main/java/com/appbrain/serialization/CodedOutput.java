package com.appbrain.serialization;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes values that CodedInput reads back: a string as its UTF-8 length (4 bytes, big-endian) and
 * bytes, a long as 8 bytes, big-endian.
 */
public final class CodedOutput {
    private final DataOutputStream out;

    private CodedOutput(OutputStream os, int bufferSize) {
        out = new DataOutputStream(new BufferedOutputStream(os, bufferSize));
    }

    public static CodedOutput newInstance(OutputStream os, int bufferSize) {
        return new CodedOutput(os, bufferSize);
    }

    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public void writeLong(long value) throws IOException {
        out.writeLong(value);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
