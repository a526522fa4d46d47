/*
 * Carries a sign-in request whose only field is a nested UserInfo in field 1. A null user is
 * omitted on write. Parsing creates or reuses a UserInfo and merges the nested bytes into it, so
 * the size and write passes must agree on the null test to keep lengths valid.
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
 * Sign-in request carrying the user (field 1).
 */
public final class SignInReq extends MessageNano {

    /**
     * One zero-length array shared by all callers, published after a locked check.
     */
    private static volatile SignInReq[] _emptyArray;
    public UserInfo userInfo;

    public static SignInReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignInReq() {
        clear();
    }

    public SignInReq clear() {
        // Starts with no user; a UserInfo appears only after a caller sets it or field 1 is
        // parsed.
        userInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (userInfo != null) {
            // The nested UserInfo is written behind a length prefix taken from its cached size, so
            // it must be measured before it is written.
            output.writeMessage(1, userInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (userInfo != null) {
            // Adds the tag byte, the length varint and the nested UserInfo size, which in turn
            // counts its session entries.
            size += CodedOutputByteBufferNano.computeMessageSize(1, userInfo);
        }
        return size;
    }

    @Override
    public SignInReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 10 is field 1, length-delimited; tag 0 means end of input.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Reuses an existing UserInfo, so a second field-1 entry merges into the
                    // first, appending sessions and overwriting set scalars.
                    if (userInfo == null) {
                        userInfo = new UserInfo();
                    }
                    input.readMessage(userInfo);
                    break;
                }
            }
        }
    }

    public static SignInReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed input raises InvalidProtocolBufferNanoException instead of returning a partial
        // request.
        return MessageNano.mergeFrom(new SignInReq(), data);
    }

    public static SignInReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignInReq().mergeFrom(input);
    }
}
