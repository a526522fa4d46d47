/*
 * Holds the reply to a notification read, with an int32 error in field 1 and an int64 message
 * index in field 2. Serialization omits zero fields, and the size pass mirrors the write pass
 * field for field so cached lengths stay right. Parsing loops over tags, fills known fields and
 * skips the rest, and the static parseFrom methods wrap it for byte arrays and open streams.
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
 * Reply with an error (1) and the last read message index (2).
 */
public final class ReadNotificationRes extends MessageNano {

    /**
     * Shared zero-length array, created once under the library's lazy-init lock.
     */
    private static volatile ReadNotificationRes[] _emptyArray;
    public int error;
    public long messageIndex;

    public static ReadNotificationRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ReadNotificationRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ReadNotificationRes() {
        clear();
    }

    public ReadNotificationRes clear() {
        error = 0;
        messageIndex = 0L;
        // Resetting the cached size forces a recount, since the fields it was computed from have
        // just changed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // An int64 uses a varint; a message index of 300 takes two varint bytes plus one tag byte,
        // three in all.
        if (messageIndex != 0L) {
            output.writeInt64(2, messageIndex);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (messageIndex != 0L) {
            // Must test the same condition as writeTo, or the length prefix of an enclosing
            // message would disagree with the bytes emitted.
            size += CodedOutputByteBufferNano.computeInt64Size(2, messageIndex);
        }
        return size;
    }

    @Override
    public ReadNotificationRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 8 carries field 1 and tag 16 carries field 2, both varints; a later duplicate
            // overwrites the earlier value.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    error = input.readInt32();
                    break;
                }
                case 16: {
                    messageIndex = input.readInt64();
                    break;
                }
            }
        }
    }

    public static ReadNotificationRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed bytes surface as InvalidProtocolBufferNanoException rather than a partly
        // filled result.
        return MessageNano.mergeFrom(new ReadNotificationRes(), data);
    }

    public static ReadNotificationRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ReadNotificationRes().mergeFrom(input);
    }
}
