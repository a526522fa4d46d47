/*
 * Defines a protobuf message with no fields, handled by the nano runtime. It has no writeTo or
 * computeSerializedSize override, so it serializes to whatever the MessageNano base produces.
 * mergeFrom reads and discards every field until the input ends.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class CheckHealthReq extends MessageNano {
    private static volatile CheckHealthReq[] _emptyArray;

    public static CheckHealthReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new CheckHealthReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public CheckHealthReq() {
        clear();
    }

    public CheckHealthReq clear() {
        // With no fields, resetting the cached size is the only state to clear.
        cachedSize = -1;
        return this;
    }

    @Override
    public CheckHealthReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Every tag other than 0 falls through to parseUnknownField and is skipped. Input carrying
        // fields this type does not define therefore still parses.
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
            }
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public static CheckHealthReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CheckHealthReq(), data);
    }

    public static CheckHealthReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new CheckHealthReq().mergeFrom(input);
    }
}
