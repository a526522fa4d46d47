/*
 * Represents a sign-out request that has no fields. clear() only resets the cached size, and
 * mergeFrom() skips every tag it meets until the input ends or an end-group tag appears.
 * parseFrom() therefore returns an empty instance for any well-formed input.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SignOutReq extends MessageNano {
    /**
     * Shared zero-length array, created once under InternalNano.LAZY_INIT_LOCK and published
     * through volatile.
     */
    private static volatile SignOutReq[] _emptyArray;

    public static SignOutReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignOutReq[0];
                }
            }
        }

        return _emptyArray;
    }

    public SignOutReq() {
        this.clear();
    }

    public SignOutReq clear() {
        this.cachedSize = -1;
        return this;
    }

    /**
     * Every tag is unknown here, so each field is read past and discarded; no sent content is
     * kept.
     */
    public SignOutReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static SignOutReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignOutReq(), data);
    }

    public static SignOutReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new SignOutReq()).mergeFrom(input);
    }
}
