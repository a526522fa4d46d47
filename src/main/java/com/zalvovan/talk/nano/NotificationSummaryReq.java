/*
 * Carries a single int32 in field 1 and moves it to and from the protobuf nano wire format. Zero
 * is treated as unset: writeTo leaves it out, computeSerializedSize does not count it, and a parse
 * that finds no tag 8 keeps the zero set by clear. mergeFrom overwrites the value on each tag 8
 * and skips unknown tags.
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
 * Request for the notice summary of one notice type (field 1).
 */
public final class NotificationSummaryReq extends MessageNano {

    /**
     * Lazily created shared empty array, guarded by the library's lock.
     */
    private static volatile NotificationSummaryReq[] _emptyArray;
    public int type;

    public static NotificationSummaryReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationSummaryReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationSummaryReq() {
        clear();
    }

    public NotificationSummaryReq clear() {
        // Zero is both the default and the value that produces no output.
        type = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A negative value is still written, as a ten-byte varint, since only zero is skipped.
        if (type != 0) {
            output.writeInt32(1, type);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must test the same condition as writeTo so the cached size matches the bytes.
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        }
        return size;
    }

    @Override
    public NotificationSummaryReq mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 8 is (1<<3)|0, field 1 as a varint; a second occurrence replaces the first.
                case 8: {
                    type = input.readInt32();
                    break;
                }
            }
        }
    }

    public static NotificationSummaryReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException when the bytes are not a well-formed message.
        return MessageNano.mergeFrom(new NotificationSummaryReq(), data);
    }

    public static NotificationSummaryReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationSummaryReq().mergeFrom(input);
    }
}
