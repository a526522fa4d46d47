/*
 * Reports that another session has signed out, nesting a SessionInfo in field 1. The write pass
 * and the size pass both skip a null session. mergeFrom merges field-1 bytes into a lazily created
 * SessionInfo and skips unknown tags until input ends.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;

import java.io.IOException;

/**
 * Tells that another session (field 1) signed out.
 */
public final class SignOutNtf extends MessageNano {

    /**
     * Shared empty array, created lazily under the library's global init lock.
     */
    private static volatile SignOutNtf[] _emptyArray;
    public SessionInfo others;

    public static SignOutNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignOutNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignOutNtf() {
        clear();
    }

    public SignOutNtf clear() {
        others = null;
        // Resetting the cached size forces the next serialization to measure the cleared message
        // again.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Omitted when null; a reader then sees the field as null, not as an empty SessionInfo.
        if (others != null) {
            output.writeMessage(1, others);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // The same null check as writeTo keeps the outer length equal to the written bytes.
        if (others != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, others);
        }
        return size;
    }

    @Override
    public SignOutNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped; a false result from the library stops parsing
                    // early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Field 1 with length-delimited wire type gives tag 10; multiple entries merge
                // into one object rather than the last replacing the rest.
                case 10: {
                    if (others == null) {
                        others = new SessionInfo();
                    }
                    input.readMessage(others);
                    break;
                }
            }
        }
    }

    public static SignOutNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignOutNtf(), data);
    }

    public static SignOutNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads from an open stream into a new instance until end of input.
        return new SignOutNtf().mergeFrom(input);
    }
}
