/*
 * Holds a notification read request as a protocol buffers nano message, with an int32 type in
 * field 1 and an int64 message index in field 2, both set directly as public fields. writeTo and
 * computeSerializedSize test the same fields under the same conditions. That keeps the size the
 * library caches equal to the bytes actually written. mergeFrom reads tag by tag until the input
 * ends, and both parseFrom helpers run it on a fresh instance.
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
 * Marks notices of a type (1) read up to a message index (2).
 */
public final class ReadNotificationReq extends MessageNano {

    /**
     * One shared zero-length array, built lazily; volatile lets the unlocked first check in
     * emptyArray see a fully published array.
     */
    private static volatile ReadNotificationReq[] _emptyArray;
    public int type;
    public long messageIndex;

    public static ReadNotificationReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ReadNotificationReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ReadNotificationReq() {
        clear();
    }

    public ReadNotificationReq clear() {
        type = 0;
        messageIndex = 0L;
        // -1 marks the cached serialized size as unknown, so the next size query recomputes it for
        // the cleared values.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A zero field is omitted and reads back as zero; type 1 costs two bytes, one tag byte and
        // one varint byte.
        if (type != 0) {
            output.writeInt32(1, type);
        }
        if (messageIndex != 0L) {
            output.writeInt64(2, messageIndex);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        }
        if (messageIndex != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, messageIndex);
        }
        return size;
    }

    @Override
    public ReadNotificationReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 8 is field 1 and tag 16 is field 2, both varints; tag 0 means the input is
            // exhausted. If a field repeats, the last value read wins.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped so newer senders stay readable; parsing ends early
                    // when the library cannot skip a tag, such as an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    type = input.readInt32();
                    break;
                }
                case 16: {
                    messageIndex = input.readInt64();
                    break;
                }
            }
        }
    }

    public static ReadNotificationReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ReadNotificationReq(), data);
    }

    public static ReadNotificationReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ReadNotificationReq().mergeFrom(input);
    }
}
