/*
 * Encodes and decodes a response holding an int32 error in field 1 and an optional UserInfo in
 * field 2. Both output paths omit an error of 0 and a null UserInfo, so the computed size matches
 * the bytes written. Parsing reads tags until readTag returns 0, keeps the last error value seen
 * and merges repeated field 2 entries into one UserInfo.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class ModifyUserRes extends MessageNano {

    /**
     * Shared zero-length array created lazily by emptyArray under the library lock; volatile so
     * the double check sees a fully built array.
     */
    private static volatile ModifyUserRes[] _emptyArray;

    public static ModifyUserRes[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyUserRes[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional int32 error = 1;
    public int error;

    // optional UserInfo userInfo = 2;
    public UserInfo userInfo;

    public ModifyUserRes() {
        clear();
    }

    public ModifyUserRes clear() {
        error = 0;
        userInfo = null;
        // Marks the cached serialized size as not yet computed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.userInfo != null) {
            output.writeMessage(2, this.userInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Mirrors the condition in writeTo; computeInt32Size includes the 1-byte tag.
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.userInfo);
        }
        return size;
    }

    @Override
    public ModifyUserRes mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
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
                case 8: {
                    this.error = input.readInt32();
                    break;
                }
                case 18: {
                    // Created only when absent, so a second field 2 in the same input merges into
                    // the first UserInfo instead of replacing it.
                    if (this.userInfo == null) {
                        this.userInfo = new UserInfo();
                    }
                    input.readMessage(this.userInfo);
                    break;
                }
            }
        }
    }

    public static ModifyUserRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyUserRes(), data);
    }

    /**
     * Parses from an existing stream, reading until the stream reports tag 0 or an unknown-field
     * skip returns false.
     */
    public static ModifyUserRes parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new ModifyUserRes().mergeFrom(input);
    }
}
