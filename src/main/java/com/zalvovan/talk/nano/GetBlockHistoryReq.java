/*
 * Represents a request message with no fields of its own. mergeFrom consumes and skips every field
 * it meets. Writing and sizing use the inherited MessageNano behaviour, since neither is
 * overridden here. The parseFrom helpers build a new instance and delegate to mergeFrom.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetBlockHistoryReq extends MessageNano {

    /**
     * Lazily created zero-length array shared by all callers; the volatile field and the locked
     * second null check make it a single instance.
     */
    private static volatile GetBlockHistoryReq[] _emptyArray;

    public static GetBlockHistoryReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetBlockHistoryReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetBlockHistoryReq() {
        clear();
    }

    /**
     * Only invalidates the cached size, since there are no fields to reset.
     */
    public GetBlockHistoryReq clear() {
        cachedSize = -1;
        return this;
    }

    @Override
    public GetBlockHistoryReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // parseUnknownField skips the field and returns false only for an end-group
                    // tag, which stops parsing here; a tag of 0 above marks the end of input.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException from MessageNano.mergeFrom.
     */
    public static GetBlockHistoryReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetBlockHistoryReq(), data);
    }

    public static GetBlockHistoryReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetBlockHistoryReq().mergeFrom(input);
    }
}
