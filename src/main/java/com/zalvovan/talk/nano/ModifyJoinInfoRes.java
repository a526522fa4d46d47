/*
 * Holds an int error code and an optional RoomInfo, and converts them to and from protocol buffer
 * bytes. An error of 0 and a null roomInfo are not written, so a cleared instance encodes to zero
 * bytes and parses back to the same state. mergeFrom overwrites error with the last value it reads
 * and merges repeated roomInfo entries into one object.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class ModifyJoinInfoRes extends MessageNano {
    private static volatile ModifyJoinInfoRes[] _emptyArray;
    /**
     * Because 0 is never written, a reader cannot tell an error of 0 from an absent field.
     */
    public int error;
    public com.zalvovan.talk.nano.RoomInfo roomInfo;

    public static ModifyJoinInfoRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyJoinInfoRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyJoinInfoRes() {
        clear();
    }

    public ModifyJoinInfoRes clear() {
        error = 0;
        roomInfo = null;
        // Marks the cached size stale so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomInfo != null) {
            output.writeMessage(2, this.roomInfo);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must keep the same condition as writeTo; a negative error takes ten varint bytes plus
        // one tag byte.
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.roomInfo);
        }
        return size;
    }

    public ModifyJoinInfoRes mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // A false result means the tag closes a group, which ends reading of this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    this.error = input.readInt32();
                    break;
                }
                // Tag 18 is field 2, length-delimited; the RoomInfo is created only the first time
                // it appears, so later entries merge into it.
                case 18: {
                    if (this.roomInfo == null) {
                        this.roomInfo = new com.zalvovan.talk.nano.RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                }
            }
        }
    }

    public static ModifyJoinInfoRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses the whole array into a new instance; malformed bytes come back as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new ModifyJoinInfoRes(), data);
    }

    public static ModifyJoinInfoRes parseFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        return new ModifyJoinInfoRes().mergeFrom(input);
    }
}
