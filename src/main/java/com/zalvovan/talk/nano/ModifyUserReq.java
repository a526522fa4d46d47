/*
 * Holds one optional UserInfo and converts it to and from protobuf nano bytes. writeTo and
 * computeSerializedSize both include field 1 only for a non-null user, so size and output agree.
 * Parsing reads tags until the input ends or an end-group tag appears, merging field 1 into the
 * user and discarding other fields.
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
 * Request to change the signed-in user's info (field 1).
 */
public final class ModifyUserReq extends MessageNano {

    /**
     * One shared empty array, made lazily and published through a volatile field.
     */
    private static volatile ModifyUserReq[] _emptyArray;
    public UserInfo userInfo;

    public static ModifyUserReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyUserReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyUserReq() {
        clear();
    }

    public ModifyUserReq clear() {
        // Resetting to null makes the next encoding empty.
        userInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Sent as a nested message under field 1, prefixed by its length.
        if (userInfo != null) {
            output.writeMessage(1, userInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Follows the same rule as writeTo; both must change together.
        if (userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, userInfo);
        }
        return size;
    }

    @Override
    public ModifyUserReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Field 1 with wire type 2 gives tag 10; an existing user object absorbs the new
                // fields instead of being replaced.
                case 10: {
                    // Allocation only on the first field-1 record.
                    if (userInfo == null) {
                        userInfo = new UserInfo();
                    }
                    input.readMessage(userInfo);
                    break;
                }
            }
        }
    }

    public static ModifyUserReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException if the input is not a complete, valid message.
        return MessageNano.mergeFrom(new ModifyUserReq(), data);
    }

    public static ModifyUserReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyUserReq().mergeFrom(input);
    }
}
