/*
 * Serializes and parses the packet envelope in the protobuf wire format on the nano runtime.
 * writeTo and computeSerializedSize walk the four fields in the same order and skip each field
 * still at its default, so the two must change together. mergeFrom reads tags until the input ends
 * and leaves any field it does not see as it was. The parseFrom helpers start from a fresh
 * instance, so a field missing from the data keeps its clear() default.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Envelope of every packet on the TCP session: msgType (1), serviceCode (2), payload (3)
 * and sequence (4).
 */
public final class BasePacket extends MessageNano {

    /**
     * One zero-length array is shared by every caller and is created lazily under the library's
     * lock; volatile and the second null check make concurrent first callers end up with the same
     * array.
     */
    private static volatile BasePacket[] _emptyArray;
    public int msgType;
    public String serviceCode;
    public byte[] payload;
    public long sequence;

    public static BasePacket[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BasePacket[0];
                }
            }
        }
        return _emptyArray;
    }

    public BasePacket() {
        clear();
    }

    public BasePacket clear() {
        msgType = 0;
        serviceCode = "";
        payload = WireFormatNano.EMPTY_BYTES;
        sequence = 0L;
        // -1 marks the size as not computed, so the next size query runs computeSerializedSize
        // again instead of reusing a value from before the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (msgType != 0) {
            output.writeInt32(1, msgType);
        }
        if (!serviceCode.equals("")) {
            output.writeString(2, serviceCode);
        }
        // Arrays.equals compares contents, so any zero-length payload counts as the default and is
        // left out, not just the shared empty array.
        if (!java.util.Arrays.equals(payload, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(3, payload);
        }
        if (sequence != 0L) {
            output.writeInt64(4, sequence);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Starts from the base class's count so the total matches what super.writeTo adds at the
        // end of writeTo.
        int size = super.computeSerializedSize();
        if (msgType != 0) {
            // Tag and value are both varints: msgType 5 takes 1 tag byte plus 1 value byte, 2
            // bytes in all, while a negative msgType is sign-extended to 10 value bytes.
            size += CodedOutputByteBufferNano.computeInt32Size(1, msgType);
        }
        if (!serviceCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, serviceCode);
        }
        if (!java.util.Arrays.equals(payload, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(3, payload);
        }
        if (sequence != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, sequence);
        }
        return size;
    }

    @Override
    public BasePacket mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // A tag is the field number shifted left by three, OR'd with the wire type: field 1 as
            // a varint gives 8, field 2 length-delimited gives 18, field 3 gives 26 and field 4 as
            // a varint gives 32. Tag 0 means the input is used up.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Fields this class does not know are skipped; a false return, which comes
                    // from an end-group tag, stops parsing and keeps what was read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    msgType = input.readInt32();
                    break;
                }
                case 18: {
                    serviceCode = input.readString();
                    break;
                }
                case 26: {
                    payload = input.readBytes();
                    break;
                }
                case 32: {
                    sequence = input.readInt64();
                    break;
                }
            }
        }
    }

    public static BasePacket parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BasePacket(), data);
    }

    public static BasePacket parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BasePacket().mergeFrom(input);
    }
}
