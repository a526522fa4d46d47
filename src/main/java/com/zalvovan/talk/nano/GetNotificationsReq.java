/*
 * Request message holding an int32 type (1), an int64 start index (2), an int32 count (3) and a
 * boolean order flag (4), converted to and from the protobuf nano format. Writing and sizing skip
 * default values and must stay in step. On decode, type accepts only 0 through 6: any other value
 * is read and dropped, and the field keeps what it held. The other fields take the last value
 * read.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetNotificationsReq extends MessageNano {

    /**
     * Zero-length array shared by all callers, built once on first use.
     */
    private static volatile GetNotificationsReq[] _emptyArray;

    public static GetNotificationsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetNotificationsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public int type;

    public long firstIndex;

    public int count;

    public boolean forwardOrder;

    public GetNotificationsReq() {
        clear();
    }

    /**
     * Returns to the all-default state and marks the cached size stale; a type outside 0–6 is
     * never set by mergeFrom, so after clear and a parse type stays within that range.
     */
    public GetNotificationsReq clear() {
        type = 0;
        firstIndex = 0L;
        count = 0;
        forwardOrder = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // writeTo does not check the 0–6 range that mergeFrom applies; a value of 9 is written as
        // is, and reading it back leaves type at its previous value (0 for a fresh instance).
        if (type != 0) {
            output.writeInt32(1, type);
        }
        if (firstIndex != 0L) {
            output.writeInt64(2, firstIndex);
        }
        if (count != 0) {
            output.writeInt32(3, count);
        }
        if (forwardOrder != false) {
            output.writeBool(4, forwardOrder);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must match writeTo condition for condition. For example, type 3 and count 20, with the
        // rest at defaults, give 2 + 2 = 4 bytes.
        int size = super.computeSerializedSize();
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, type);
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
        return size;
    }

    @Override
    public GetNotificationsReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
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
                // tag = 1, wiretype = varint, length = variable (int32)
                case 8: {
                    // The value is read before it is checked so that the varint is consumed
                    // whether or not it is accepted; otherwise the next readTag would start inside
                    // this field.
                    int value = input.readInt32();
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            type = value;
                            break;
                        // Out-of-range values such as 7 or -1 are discarded, and type is left
                        // unchanged.
                        default:
                            break;
                    }
                    break;
                }
                // tag = 2, wiretype = varint, length = variable (int64)
                case 16: {
                    // A repeated field 2 overwrites the earlier value, so the last occurrence
                    // wins.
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
                    forwardOrder = input.readBool();
                    break;
                }

            }
        }
    }

    /**
     * Decodes into a new instance; malformed bytes raise InvalidProtocolBufferNanoException.
     */
    public static GetNotificationsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetNotificationsReq(), data);
    }

    public static GetNotificationsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetNotificationsReq().mergeFrom(input);
    }
}
