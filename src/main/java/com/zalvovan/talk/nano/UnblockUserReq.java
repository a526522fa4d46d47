/*
 * Carries a request to unblock the user nested as a UserInfo in field 1. A null user is not
 * written, and the size pass uses the same null check. Parsing merges the nested bytes into a
 * UserInfo created when first needed and skips unknown tags.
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
 * Request to unblock the user in field 1.
 */
public final class UnblockUserReq extends MessageNano {

    /**
     * Shared empty array, published through a volatile field after a locked check.
     */
    private static volatile UnblockUserReq[] _emptyArray;
    public UserInfo user;

    public static UnblockUserReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UnblockUserReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public UnblockUserReq() {
        clear();
    }

    public UnblockUserReq clear() {
        // The user starts absent and is created only when set or parsed.
        user = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // The nested UserInfo is prefixed by its cached size, so changing it after measuring
        // without clearing would leave the prefix wrong.
        if (user != null) {
            output.writeMessage(1, user);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Counts the tag, the length varint and the nested UserInfo size, including its session
        // entries.
        if (user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, user);
        }
        return size;
    }

    @Override
    public UnblockUserReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped; parsing stops if one cannot be skipped.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited; a second entry merges into the same
                // UserInfo, appending its sessions.
                case 10: {
                    if (user == null) {
                        user = new UserInfo();
                    }
                    input.readMessage(user);
                    break;
                }
            }
        }
    }

    public static UnblockUserReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UnblockUserReq(), data);
    }

    public static UnblockUserReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads the request from an open stream into a fresh instance.
        return new UnblockUserReq().mergeFrom(input);
    }
}
