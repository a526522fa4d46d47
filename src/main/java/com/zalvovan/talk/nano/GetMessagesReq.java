/*
 * Request message with five fields: a RoomID (1), an int64 start index (2), an int32 count (3) and
 * two booleans (4 and 5), serialized in the protobuf nano format. writeTo and
 * computeSerializedSize emit fields in field-number order and skip any field still at its default
 * (null, 0 or false), so a request with every field at its default encodes to no bytes of its own.
 * mergeFrom dispatches on the full tag value. It merges field 1 into any existing RoomID and
 * overwrites scalars, so the last occurrence of a scalar field wins.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetMessagesReq extends MessageNano {

    private static volatile GetMessagesReq[] _emptyArray;

    public static GetMessagesReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetMessagesReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public RoomID roomId;

    public long firstIndex;

    public int count;

    public boolean forwardOrder;

    public boolean originMessage;

    public GetMessagesReq() {
        clear();
    }

    /**
     * Restores the defaults that writeTo treats as absent, and marks the cached size stale with
     * -1.
     */
    public GetMessagesReq clear() {
        roomId = null;
        firstIndex = 0L;
        count = 0;
        forwardOrder = false;
        originMessage = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (roomId != null) {
            output.writeMessage(1, roomId);
        }
        // int64 is written as a varint, so a negative firstIndex takes ten bytes; zero is omitted
        // and reads back as 0.
        if (firstIndex != 0L) {
            output.writeInt64(2, firstIndex);
        }
        if (count != 0) {
            output.writeInt32(3, count);
        }
        // Only true is written; false is the default and produces no bytes.
        if (forwardOrder != false) {
            output.writeBool(4, forwardOrder);
        }
        if (originMessage != false) {
            output.writeBool(5, originMessage);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Mirrors writeTo field by field; a field added to one method needs the same condition in
        // the other. For example, count 20 with everything else at its default gives 2 bytes.
        int size = super.computeSerializedSize();
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, roomId);
        }
        if (firstIndex != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, firstIndex);
        }
        if (count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, count);
        }
        if (forwardOrder != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, forwardOrder);
        }
        if (originMessage != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(5, originMessage);
        }
        return size;
    }

    @Override
    public GetMessagesReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Each case value is (field number << 3) | wire type: field 3 as a varint is 3*8+0 =
            // 24, and field 1 as length-delimited is 1*8+2 = 10.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // tag = 1, wiretype = length-delimited, length = message,
                case 10: {
                    // The existing RoomID is reused and merged into, so split occurrences of field
                    // 1 combine.
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
                // tag = 2, wiretype = varint, length = variable (int64)
                case 16: {
                    firstIndex = input.readInt64();
                    break;
                }
                // tag = 3, wiretype = varint, length = variable (int32)
                case 24: {
                    count = input.readInt32();
                    break;
                }
                // tag = 4 wiretype = varint, length = variable (bool)
                case 32: {
                    // Any nonzero varint reads as true.
                    forwardOrder = input.readBool();
                    break;
                }
                // tag = 5 wiretype = varint, length = variable (bool)
                case 40: {
                    originMessage = input.readBool();
                    break;
                }
            }
        }
    }

    /**
     * Wraps the bytes in an input buffer through MessageNano.mergeFrom; bad data raises
     * InvalidProtocolBufferNanoException.
     */
    public static GetMessagesReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetMessagesReq(), data);
    }

    public static GetMessagesReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetMessagesReq().mergeFrom(input);
    }
}
