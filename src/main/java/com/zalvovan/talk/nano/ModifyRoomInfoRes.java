/*
 * Encodes and decodes a reply to a room change: an int32 error in field 1 and an optional RoomInfo
 * in field 2. A zero error is treated as unset, so writeTo and computeSerializedSize leave it out
 * and a decoded message with no field 1 reports 0. mergeFrom loops over tags until the input ends,
 * overwriting the error and merging into any RoomInfo already present.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * 방 정보 변경
 */
public final class ModifyRoomInfoRes extends MessageNano {

    private static volatile ModifyRoomInfoRes[] _emptyArray;

    public static ModifyRoomInfoRes[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyRoomInfoRes[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional int32 error = 1;
    public int error;

    // optional RoomInfo roomInfo = 2;
    public RoomInfo roomInfo;

    public ModifyRoomInfoRes() {
        clear();
    }

    public ModifyRoomInfoRes clear() {
        error = 0;
        roomInfo = null;
        // Resetting the cached size forces a recount after clear, since the earlier size may no
        // longer match.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        // Error 0 is the default and is not written; any other value, including negatives, goes
        // out as an int32 varint.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomInfo != null) {
            output.writeMessage(2, this.roomInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomInfo);
        }
        return size;
    }

    @Override
    public ModifyRoomInfoRes mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Skips fields this message does not know; a false return ends the parse
                    // early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 8 is field 1 as a varint; a later occurrence overwrites an earlier one.
                case 8: {
                    this.error = input.readInt32();
                    break;
                }
                // Tag 18 is field 2, length-delimited.
                case 18: {
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                }
            }
        }
    }

    public static ModifyRoomInfoRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyRoomInfoRes(), data);
    }

    public static ModifyRoomInfoRes parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new ModifyRoomInfoRes().mergeFrom(input);
    }
}
