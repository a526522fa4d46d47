/*
 * Pairs a RoomInfo with a UserInfo and encodes them as protobuf fields 1 and 2 with the nano
 * runtime. clear() nulls both. writeTo and computeSerializedSize skip whichever is null, and
 * mergeFrom fills them back from tags 10 and 18. An instance with both fields null writes no field
 * bytes at all.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class CreateRoomNtf extends MessageNano {
    private static volatile CreateRoomNtf[] _emptyArray;
    public RoomInfo roomInfo;
    public UserInfo actor;

    public static CreateRoomNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new CreateRoomNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public CreateRoomNtf() {
        clear();
    }

    public CreateRoomNtf clear() {
        roomInfo = null;
        actor = null;
        // Reset to -1 so a size cached before clear() is not reused.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (roomInfo != null) {
            output.writeMessage(1, roomInfo);
        }
        if (actor != null) {
            output.writeMessage(2, actor);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // computeMessageSize counts each nested message's tag, its length prefix and its own
        // serialized size.
        int size = super.computeSerializedSize();
        if (roomInfo != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, roomInfo);
        }
        if (actor != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, actor);
        }
        return size;
    }

    @Override
    public CreateRoomNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 (field 1, length-delimited). The RoomInfo is created only when missing,
                // so two occurrences merge into one object instead of the second replacing the
                // first.
                case 10: {
                    if (roomInfo == null) {
                        roomInfo = new RoomInfo();
                    }
                    input.readMessage(roomInfo);
                    continue;
                }
                case 18: {
                    if (actor == null) {
                        actor = new UserInfo();
                    }
                    input.readMessage(actor);
                    continue;
                }
            }
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    /**
     * Parses a whole byte array into a new instance. Bytes that break the wire format raise
     * InvalidProtocolBufferNanoException.
     */
    public static CreateRoomNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CreateRoomNtf(), data);
    }

    public static CreateRoomNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new CreateRoomNtf().mergeFrom(input);
    }
}
