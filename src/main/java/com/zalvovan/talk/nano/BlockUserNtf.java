/*
 * Carries one block-history entry as protobuf field 1, a length-delimited sub-message, in the nano
 * runtime's binary format. writeTo and computeSerializedSize both skip the field when history is
 * null, so their results stay in step. mergeFrom reads tags until the input ends and fills
 * history, or merges into it if it is already set. clear resets to that empty state, and both
 * parseFrom methods build a fresh instance and merge into it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Tells of a block, with its history entry (field 1).
 */
public final class BlockUserNtf extends MessageNano {

    /**
     * Shared zero-length array, created on the first emptyArray call. It is volatile so that once
     * one thread has set it, other threads see it fully built.
     */
    private static volatile BlockUserNtf[] _emptyArray;
    public BlockHistory history;

    public static BlockUserNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserNtf() {
        clear();
    }

    public BlockUserNtf clear() {
        history = null;
        // -1 marks the cached serialized size as unknown, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (history != null) {
            output.writeMessage(1, history);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (history != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, history);
        }
        return size;
    }

    @Override
    public BlockUserNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is (1 << 3) | 2: field 1, length-delimited. A second occurrence merges
                // into the existing history rather than replacing it.
                case 10: {
                    if (history == null) {
                        history = new BlockHistory();
                    }
                    input.readMessage(history);
                    break;
                }
            }
        }
    }

    public static BlockUserNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserNtf(), data);
    }

    public static BlockUserNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockUserNtf().mergeFrom(input);
    }
}
