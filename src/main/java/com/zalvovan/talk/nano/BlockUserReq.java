/*
 * Holds the user to block as field 1, a length-delimited sub-message, and converts it to and from
 * the nano runtime's wire format. A null user writes nothing, so an empty request encodes to zero
 * bytes. The size computation applies the same null test, so it matches what writeTo emits.
 * Parsing loops over tags, reads field 1 into user and passes every other tag to the library's
 * skipper.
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
 * Request to block the user in field 1.
 */
public final class BlockUserReq extends MessageNano {

    private static volatile BlockUserReq[] _emptyArray;
    public UserInfo user;

    /**
     * Double-checked lazy creation under the library-wide lock; every caller gets the same
     * zero-length array.
     */
    public static BlockUserReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserReq() {
        clear();
    }

    public BlockUserReq clear() {
        user = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (user != null) {
            output.writeMessage(1, user);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, user);
        }
        return size;
    }

    @Override
    public BlockUserReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped. A false result, which the library gives for a
                    // group-end tag, stops parsing with what has been read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, wire type 2. An existing user is reused, so repeated
                // occurrences merge.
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

    public static BlockUserReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserReq(), data);
    }

    public static BlockUserReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockUserReq().mergeFrom(input);
    }
}
