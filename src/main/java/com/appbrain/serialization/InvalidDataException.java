package com.appbrain.serialization;

import java.io.IOException;

/**
 * Thrown by CodedInput on data it can't read, such as a stream cut short or a bad length.
 */
public class InvalidDataException extends IOException {
    public InvalidDataException(String message) {
        super(message);
    }
}
