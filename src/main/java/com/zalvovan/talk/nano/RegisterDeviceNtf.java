/*
 * Defines a protobuf message with no fields. clear only resets the cached size, and mergeFrom
 * reads through the input, skipping every field because it knows no tag. Writing and sizing are
 * left to MessageNano's base methods.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class RegisterDeviceNtf extends MessageNano {
    private static volatile RegisterDeviceNtf[] _emptyArray;

    public static RegisterDeviceNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new RegisterDeviceNtf[0];
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceNtf() {
        clear();
    }

    public RegisterDeviceNtf clear() {
        // -1 marks the cached size as not yet computed.
        cachedSize = -1;
        return this;
    }

    @Override
    public RegisterDeviceNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Every nonzero tag lands here. Parsing stops at the end of input, or when the
                    // helper reports an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static RegisterDeviceNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a byte array into a new instance; the content is skipped, but malformed data
        // still raises InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new RegisterDeviceNtf(), data);
    }

    public static RegisterDeviceNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RegisterDeviceNtf().mergeFrom(input);
    }
}
