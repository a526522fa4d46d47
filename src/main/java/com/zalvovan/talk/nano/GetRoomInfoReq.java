/*
 * Request message holding a repeated RoomID list (1) and two boolean flags (2 and 3), serialized
 * in the protobuf nano format. clear seeds the list with the shared empty array. writeTo emits
 * each non-null RoomID as its own field-1 entry and then the flags that are true, and
 * computeSerializedSize counts the same entries. mergeFrom appends runs of field-1 entries to the
 * list and overwrites the flags, and the parseFrom helpers apply it to a new instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetRoomInfoReq extends MessageNano {

    /**
     * Shared zero-length array, lazily created with double-checked locking on a volatile field.
     */
    private static volatile GetRoomInfoReq[] _emptyArray;

    public static GetRoomInfoReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetRoomInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public RoomID[] roomId;

    public boolean needLastMessage;

    public boolean needMyInfo;

    public GetRoomInfoReq() {
        clear();
    }

    public GetRoomInfoReq clear() {
        // Uses the shared empty array instead of null; mergeFrom replaces the reference rather
        // than writing into it.
        roomId = RoomID.emptyArray();
        needLastMessage = false;
        needMyInfo = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // One field-1 entry per non-null element; null slots are dropped, so a round trip can
        // shorten the array.
        if (roomId != null && roomId.length > 0) {
            for (int i = 0; i < roomId.length; i++) {
                RoomID element = roomId[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        // False is the default and is not written, so an absent flag and a false flag decode the
        // same.
        if (needLastMessage != false) {
            output.writeBool(2, needLastMessage);
        }
        if (needMyInfo != false) {
            output.writeBool(3, needMyInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Sums the same entries that writeTo emits; the null checks and field numbers must stay
        // identical in both methods.
        if (roomId != null && roomId.length > 0) {
            for (int i = 0; i < roomId.length; i++) {
                RoomID element = roomId[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        if (needLastMessage != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, needLastMessage);
        }
        if (needMyInfo != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, needMyInfo);
        }
        return size;
    }

    @Override
    public GetRoomInfoReq mergeFrom(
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
                // tag = 1, wiretype = length-delimited, length = message
                case 10: {
                    // Counts the run of consecutive tag-10 entries, starting from the one just
                    // read, so the list is resized once per run.
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 10);
                    // Earlier elements are kept, so separate runs of field 1 concatenate.
                    int i = roomId == null ? 0 : roomId.length;
                    RoomID[] newArray =
                            new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(roomId, 0, newArray, 0, i);
                    }
                    // For example, with 1 existing id and a run of 2, newArray has 3 slots: index
                    // 0 is copied, index 1 is read here followed by the tag of the next entry, and
                    // index 2 is read after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag().
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    roomId = newArray;
                    break;
                }
                // tag = 2 , wiretype = varint, type = bool
                case 16: {
                    // Each boolean overwrites the earlier value, so the last occurrence wins.
                    needLastMessage = input.readBool();
                    break;
                }
                // tag = 3 , wiretype = varint, type = bool
                case 24: {
                    needMyInfo = input.readBool();
                    break;
                }
            }
        }
    }

    /**
     * Starts from a cleared instance, so roomId holds only the decoded entries; bad bytes raise
     * InvalidProtocolBufferNanoException.
     */
    public static GetRoomInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetRoomInfoReq(), data);
    }

    public static GetRoomInfoReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetRoomInfoReq().mergeFrom(input);
    }
}
