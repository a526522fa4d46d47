/*
 * Holds a response with an int32 error code (field 1) and an optional RoomID (field 2), and
 * converts it to and from the protobuf nano wire format. writeTo and computeSerializedSize emit
 * only the fields that differ from their defaults. mergeFrom reads tagged fields until the input
 * ends. The parseFrom helpers create a fresh instance and delegate to mergeFrom, so decoded values
 * never mix with earlier ones.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DestroyRoomRes extends MessageNano {

    /**
     * Shared zero-length array, created on first request; the volatile field and the second null
     * check under the lock let threads publish a single instance.
     */
    private static volatile DestroyRoomRes[] _emptyArray;

    public static DestroyRoomRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new DestroyRoomRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public int error;

    public RoomID roomId;

    public DestroyRoomRes() {
        clear();
    }

    /**
     * Resets every field to its default and sets cachedSize to -1, so a size cached before the
     * reset is not reused; returns this for chaining.
     */
    public DestroyRoomRes clear() {
        error = 0;
        roomId = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is omitted, so a reader cannot tell a zero error from an absent
        // one.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (roomId != null) {
            output.writeMessage(2, roomId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must test the same fields under the same conditions as writeTo, or the size won't match
        // the bytes written. For example, error 5 costs 2 bytes: the tag byte 8 and a one-byte
        // varint.
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, roomId);
        }
        return size;
    }

    @Override
    public DestroyRoomRes mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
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
                // tag = 1 , wire_type = varint
                case 8: {
                    error = input.readInt32();
                    break;
                }
                // tag = 2 , wire_type = length-delimited
                case 18: {
                    // An existing roomId is kept and merged into, so a repeated field 2 combines
                    // with the data already read instead of replacing it.
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
            }
        }
    }

    public static DestroyRoomRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new DestroyRoomRes(), data);
    }

    public static DestroyRoomRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new DestroyRoomRes().mergeFrom(input);
    }
}
