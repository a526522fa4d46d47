/*
 * Wraps a room ID and a push header string as a protobuf message, read and written with the nano
 * runtime. roomId is field 1 (tag 10) and pushHeader is field 99 (tag 794). Each is omitted when
 * at its default of null or the empty string. mergeFrom merges a repeated roomId into the existing
 * object, lets a later pushHeader overwrite an earlier one, and skips any other tag.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DestroyRoomReq extends MessageNano {
    private static volatile DestroyRoomReq[] _emptyArray;
    public RoomID roomId;
    public String pushHeader;

    public static DestroyRoomReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new DestroyRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public DestroyRoomReq() {
        clear();
    }

    public DestroyRoomReq clear() {
        roomId = null;
        pushHeader = "";
        // -1 forces the next size query to call computeSerializedSize again instead of reusing a
        // stale value.
        cachedSize = -1;
        return this;
    }


    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (roomId != null) {
            output.writeMessage(1, roomId);
        }
        // Requires a non-null pushHeader. clear() guarantees "", and an empty header is not
        // written.
        if (!pushHeader.equals("")) {
            output.writeString(99, pushHeader);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, roomId);
        }
        if (!pushHeader.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(99, pushHeader);
        }
        return size;
    }

    @Override
    public DestroyRoomReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    // A second roomId record merges into the same object instead of replacing it.
                    input.readMessage(roomId);
                    continue;
                }
                case 794: {
                    pushHeader = input.readString();
                    continue;
                }
            }
            // Unknown tags are skipped. Only an end-group tag stops parsing here, returning the
            // fields read so far.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public static DestroyRoomReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new DestroyRoomReq(), data);
    }

    /**
     * Stops at the end of input or at an end-group tag, without checking which one ended it.
     */
    public static DestroyRoomReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new DestroyRoomReq().mergeFrom(input);
    }
}
