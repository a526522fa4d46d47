/*
 * Carries an int32 error code and a repeated list of SimpleRoomInfo messages in protobuf nano wire
 * form. Encoding writes the code when it is nonzero, then each non-null room as a length-prefixed
 * message under field 2. computeSerializedSize mirrors those checks so the cached size matches the
 * written bytes. mergeFrom appends rooms to any already held, so parsing into a used instance
 * grows the list instead of replacing it.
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
 * Reply with an error (1) and the repeated joined rooms in short form (2).
 */
public final class GetSimpleJoinedRoomsRes extends MessageNano {

    /**
     * Lazily created shared empty array, guarded by double-checked locking on the library lock.
     */
    private static volatile GetSimpleJoinedRoomsRes[] _emptyArray;
    public int error;
    /**
     * Set to the shared empty SimpleRoomInfo array by clear, so it is not null on a fresh
     * instance; null entries are skipped when writing and sizing.
     */
    public SimpleRoomInfo[] rooms;

    public static GetSimpleJoinedRoomsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetSimpleJoinedRoomsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetSimpleJoinedRoomsRes() {
        clear();
    }

    public GetSimpleJoinedRoomsRes clear() {
        error = 0;
        rooms = SimpleRoomInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // An empty or null array writes nothing for field 2.
        if (rooms != null && rooms.length > 0) {
            for (int i = 0; i < rooms.length; i++) {
                SimpleRoomInfo element = rooms[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        // Must skip the same null entries as writeTo, because a length prefix taken from this
        // total has to equal the bytes writeTo emits.
        if (rooms != null && rooms.length > 0) {
            for (int i = 0; i < rooms.length; i++) {
                SimpleRoomInfo element = rooms[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetSimpleJoinedRoomsRes mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 8 is field 1 as a varint; if it appears twice, the later value overwrites
                // the earlier one.
                case 8: {
                    error = input.readInt32();
                    break;
                }
                case 18: {
                    // Counts the back-to-back tag-18 entries (field 2, length-delimited,
                    // (2<<3)|2), including the one just read, then rewinds the input to its
                    // position before counting.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    // Held rooms are kept and new ones go after them: with 2 rooms held and 3
                    // consecutive tags, newArray has 5 slots and indices 2 to 4 are filled.
                    int i = rooms == null ? 0 : rooms.length;
                    SimpleRoomInfo[] newArray = new SimpleRoomInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(rooms, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SimpleRoomInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the next tag, which the count guarantees is 18, so the
                        // following readMessage starts on that entry's payload.
                        input.readTag();
                    }
                    // The last element is read without consuming a tag, leaving the next tag for
                    // the outer loop's readTag.
                    newArray[i] = new SimpleRoomInfo();
                    input.readMessage(newArray[i]);
                    rooms = newArray;
                    break;
                }
            }
        }
    }

    public static GetSimpleJoinedRoomsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetSimpleJoinedRoomsRes(), data);
    }

    public static GetSimpleJoinedRoomsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetSimpleJoinedRoomsRes().mergeFrom(input);
    }
}
