/*
 * Holds the reply to a sign-out as a single int32 error in field 1. A zero error is not written,
 * and the size pass applies the same rule. Parsing reads tag 8 into the field and skips everything
 * else.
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
 * Reply to a sign-out: an int32 error in field 1.
 */
public final class SignOutRes extends MessageNano {

    /**
     * Shared empty array, created once through a volatile double-checked lock.
     */
    private static volatile SignOutRes[] _emptyArray;
    public int error;

    public static SignOutRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignOutRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignOutRes() {
        clear();
    }

    public SignOutRes clear() {
        error = 0;
        // Clears the cached size so it is recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A nonzero error costs one tag byte plus its varint, two bytes for small positive codes
        // and eleven for any negative one.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Matches writeTo exactly so the measured size is what gets written.
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        return size;
    }

    @Override
    public SignOutRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 8 is field 1 as a varint; the last occurrence read wins.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Skips tags this type does not define, stopping if one cannot be skipped.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    error = input.readInt32();
                    break;
                }
            }
        }
    }

    public static SignOutRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException for malformed input.
        return MessageNano.mergeFrom(new SignOutRes(), data);
    }

    public static SignOutRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignOutRes().mergeFrom(input);
    }
}
