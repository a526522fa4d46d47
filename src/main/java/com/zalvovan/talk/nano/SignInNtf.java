/*
 * Reports that another session has signed in, with its SessionInfo nested in field 1. A null field
 * is simply not written. Parsing fills that field by merging into a SessionInfo object. The size
 * pass and write pass use the same null test, which keeps the nested length prefix in step with
 * the nested bytes.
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
 * Tells that another session (field 1) signed in.
 */
public final class SignInNtf extends MessageNano {

    /**
     * Shared empty array, built on first use and reused afterwards.
     */
    private static volatile SignInNtf[] _emptyArray;
    public SessionInfo others;

    public static SignInNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignInNtf() {
        clear();
    }

    public SignInNtf clear() {
        // Null means the field is absent; the nested object is created only when parsing meets
        // field 1.
        others = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // writeMessage writes a length prefix before the nested bytes, and that prefix comes from
        // the nested message's cached size.
        if (others != null) {
            output.writeMessage(1, others);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (others != null) {
            // Counts the tag, the length varint and the nested message's own size.
            size += CodedOutputByteBufferNano.computeMessageSize(1, others);
        }
        return size;
    }

    @Override
    public SignInNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // An unknown tag is skipped, and parsing returns early if the library reports
                    // it cannot be skipped.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1 as a length-delimited message; reusing an existing object
                // makes repeated occurrences merge field by field instead of replacing it.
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

    public static SignInNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Builds a fresh instance so no earlier session data is merged into the result.
        return MessageNano.mergeFrom(new SignInNtf(), data);
    }

    public static SignInNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignInNtf().mergeFrom(input);
    }
}
