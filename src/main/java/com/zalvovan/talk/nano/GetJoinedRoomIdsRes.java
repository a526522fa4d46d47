/*
 * Carries an int32 error code (field 1) and a repeated RoomID list (field 2) in the protobuf nano
 * wire format. clear seeds roomIds with the shared empty array. writeTo and computeSerializedSize
 * walk that array and emit one length-delimited entry per non-null element. mergeFrom appends each
 * run of field-2 entries to whatever the array already holds, so a fresh instance from parseFrom
 * starts with an empty list.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetJoinedRoomIdsRes extends MessageNano {

    /**
     * Lazily built zero-length array shared across callers and used as the default for repeated
     * RoomID-style fields.
     */
    private static volatile GetJoinedRoomIdsRes[] _emptyArray;

    public static GetJoinedRoomIdsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedRoomIdsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public int error;

    public RoomID[] roomIds;

    public GetJoinedRoomIdsRes() {
        clear();
    }

    public GetJoinedRoomIdsRes clear() {
        error = 0;
        // The shared empty array is never written into, because mergeFrom builds a new array for
        // every run it reads.
        roomIds = RoomID.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // Each element is written as its own field-2 entry, not as one packed block.
        if (roomIds != null && roomIds.length > 0) {
            for (int i = 0; i < roomIds.length; i++) {
                RoomID element = roomIds[i];
                // Null slots are skipped, so they disappear on a round trip and the decoded array
                // can be shorter than the one written.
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
        // Must apply the same null and length checks as writeTo, element by element, or the
        // computed size will not match the bytes written.
        if (roomIds != null && roomIds.length > 0) {
            for (int i = 0; i < roomIds.length; i++) {
                RoomID element = roomIds[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetJoinedRoomIdsRes mergeFrom(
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
                // tag = 2 , wire_type = length-delimited, type = message
                case 18: {
                    // Counts the consecutive field-2 entries that follow, the current one
                    // included, so the array grows once per run rather than once per element; the
                    // count is at least 1.
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 18);
                    int i = roomIds == null ? 0 : roomIds.length;
                    RoomID[] newArray =
                            new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(roomIds, 0, newArray, 0, i);
                    }
                    // For example, with 2 existing ids and a run of 3, newArray has 5 slots:
                    // indices 0–1 are copied, indices 2 and 3 are read here with readTag consuming
                    // the next entry's tag, and index 4 is read after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag().
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    roomIds = newArray;
                    break;
                }
            }
        }
    }

    /**
     * Starts from a cleared instance, so roomIds holds only the decoded entries.
     */
    public static GetJoinedRoomIdsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetJoinedRoomIdsRes(), data);
    }

    public static GetJoinedRoomIdsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedRoomIdsRes().mergeFrom(input);
    }
}
