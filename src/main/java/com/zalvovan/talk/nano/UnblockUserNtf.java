/*
 * Reports an unblock and carries a nested BlockHistory entry in field 1. The entry is written only
 * when set, behind a length prefix the size pass also counts. Parsing merges field-1 bytes into a
 * BlockHistory created on first need and skips unknown tags.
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
 * Tells of an unblock, with its history entry (field 1).
 */
public final class UnblockUserNtf extends MessageNano {

    /**
     * Shared zero-length array, lazily created and reused by every caller.
     */
    private static volatile UnblockUserNtf[] _emptyArray;
    public BlockHistory history;

    public static UnblockUserNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UnblockUserNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public UnblockUserNtf() {
        clear();
    }

    public UnblockUserNtf clear() {
        // Null marks the history as absent until a caller sets it or parsing fills it.
        history = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Writes tag 10, the nested length from its cached size, then the BlockHistory bytes.
        if (history != null) {
            output.writeMessage(1, history);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Counts the tag, the length varint and the nested size, the same parts writeTo emits.
        if (history != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, history);
        }
        return size;
    }

    @Override
    public UnblockUserNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // A tag the library cannot skip ends parsing and returns the fields read so
                    // far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited; an existing object is reused, so repeated
                // entries merge into one history.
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

    public static UnblockUserNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a full byte array into a new instance, raising InvalidProtocolBufferNanoException
        // on bad input.
        return MessageNano.mergeFrom(new UnblockUserNtf(), data);
    }

    public static UnblockUserNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new UnblockUserNtf().mergeFrom(input);
    }
}
