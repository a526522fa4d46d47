/*
 * Represents a request message with no fields: decoding skips whatever fields arrive, and encoding
 * relies on the inherited MessageNano writeTo and size logic. Instances come from the constructor
 * or from the parseFrom helpers, which start from a new instance and call mergeFrom.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetChatPushOnOffReq extends MessageNano {

    /**
     * One shared zero-length array, created under InternalNano's lock on first use; volatile makes
     * the finished reference visible to other threads.
     */
    private static volatile GetChatPushOnOffReq[] _emptyArray;

    public static GetChatPushOnOffReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetChatPushOnOffReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetChatPushOnOffReq() {
        clear();
    }

    /**
     * Nothing to reset but the cached size, which -1 marks as not yet computed.
     */
    public GetChatPushOnOffReq clear() {
        cachedSize = -1;
        return this;
    }

    @Override
    public GetChatPushOnOffReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped rather than kept; only an end-group tag makes
                    // parseUnknownField return false and end the loop.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Errors in the byte array are reported as InvalidProtocolBufferNanoException by
     * MessageNano.mergeFrom.
     */
    public static GetChatPushOnOffReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetChatPushOnOffReq(), data);
    }

    public static GetChatPushOnOffReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetChatPushOnOffReq().mergeFrom(input);
    }
}
