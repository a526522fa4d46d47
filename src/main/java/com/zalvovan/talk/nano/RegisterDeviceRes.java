/*
 * Holds the reply to a device registration as a single int32 error in field 1. A zero error writes
 * nothing, so an all-default reply serializes to zero bytes. The parser reads the field from tag
 * 8, skips any unknown tags, and returns at end of input.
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
 * Reply to a device registration: an int32 error in field 1.
 */
public final class RegisterDeviceRes extends MessageNano {

    /**
     * Lazily built shared empty array, guarded by double-checked locking on the library's lock.
     */
    private static volatile RegisterDeviceRes[] _emptyArray;
    public int error;

    public static RegisterDeviceRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RegisterDeviceRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceRes() {
        clear();
    }

    public RegisterDeviceRes clear() {
        error = 0;
        // Invalidates the cached size so a reused instance does not report the length of its
        // previous contents.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A negative error is sign-extended to a ten-byte varint, so with its tag byte it costs
        // eleven bytes, while error 5 costs two.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Mirrors the condition in writeTo so the computed size matches exactly what is written.
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        return size;
    }

    @Override
    public RegisterDeviceRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 0 ends the loop at end of input; tag 8 is field 1 as a varint, and a repeated
            // occurrence keeps the last value.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // A false result from the library, as for an end-group tag, stops parsing and
                    // returns what was read so far.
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

    public static RegisterDeviceRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RegisterDeviceRes(), data);
    }

    public static RegisterDeviceRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RegisterDeviceRes().mergeFrom(input);
    }
}
