/*
 * Holds an int32 error code, a room ID and a nested Message, and moves them between object and
 * protobuf wire form with the nano runtime. writeTo and computeSerializedSize test the same
 * conditions in the same field order, so the cached size stays equal to the bytes written.
 * mergeFrom loops over tags until the input ends, filling known fields and skipping the rest.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ChatRes extends MessageNano {
    private static volatile ChatRes[] _emptyArray;
    public int error;
    public RoomID roomId;
    public Message message;

    public static ChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatRes() {
        clear();
    }

    public ChatRes clear() {
        error = 0;
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An error of 0 is the default and is not written, so a reader sees 0 both when 0 was sent
        // and when the field is absent.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (roomId != null) {
            output.writeMessage(2, roomId);
        }
        if (message != null) {
            output.writeMessage(3, message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano
                    .computeInt32Size(1, error);
        }
        if (roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, roomId);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(3, message);
        }
        return size;
    }

    @Override
    public ChatRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint (1 << 3 | 0). A repeated occurrence overwrites the
                // earlier value.
                case 8: {
                    error = input.readInt32();
                    continue;
                }
                // Here roomId is field 2 (tag 18) and message is field 3 (tag 26), unlike ChatReq.
                // An existing nested object is merged into rather than replaced.
                case 18: {
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    continue;
                }
                case 26: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    continue;
                }
            }
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    /**
     * Parses a complete byte array into a new instance. Malformed input raises
     * InvalidProtocolBufferNanoException.
     */
    public static ChatRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatRes(), data);
    }

    /**
     * Reads from the current position until tag 0 or an end-group tag, so the stream may hold more
     * data after this message.
     */
    public static ChatRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatRes().mergeFrom(input);
    }
}
