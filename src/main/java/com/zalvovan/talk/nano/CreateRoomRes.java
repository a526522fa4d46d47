/*
 * Holds an int32 error code, a RoomInfo, a repeated UserInfo field and a repeated int32 field, and
 * converts them with the nano protobuf runtime. writeTo always emits the int list unpacked, one
 * tag per value. mergeFrom accepts both that form (tag 32) and the packed form (tag 34), so either
 * encoding parses. During a merge, both repeated fields are appended to rather than replaced.
 * computeSerializedSize mirrors writeTo's choices so the cached size matches the written bytes.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class CreateRoomRes extends MessageNano {
    private static volatile CreateRoomRes[] _emptyArray;
    public int error;
    public RoomInfo roomInfo;
    public UserInfo[] failedUser;
    public int[] failedReason;

    public static CreateRoomRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new CreateRoomRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public CreateRoomRes() {
        clear();
    }

    public CreateRoomRes clear() {
        error = 0;
        roomInfo = null;
        failedUser = com.zalvovan.talk.nano.UserInfo.emptyArray();
        // Both repeated fields start as shared empty arrays after clear(), not null.
        failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (roomInfo != null) {
            output.writeMessage(2, roomInfo);
        }
        if (failedUser != null && failedUser.length > 0) {
            for (com.zalvovan.talk.nano.UserInfo element : failedUser) {
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // Written unpacked: each int gets its own tag-32 record, which case 32 of mergeFrom reads
        // back.
        if (failedReason != null && failedReason.length > 0) {
            for (int element : failedReason) {
                output.writeInt32(4, element);
            }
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
        if (roomInfo != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, roomInfo);
        }
        if (failedUser != null && failedUser.length > 0) {
            for (com.zalvovan.talk.nano.UserInfo element : failedUser) {
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(3, element);
                }
            }
        }
        // Unpacked size is the varint bytes of each value plus one byte per value for tag 32,
        // which fits in a single varint byte. Example: values 1 and 300 take 1 and 2 bytes, plus 2
        // tag bytes, for 5 in total. A negative int32 takes 10 bytes.
        if (failedReason != null && failedReason.length > 0) {
            int dataSize = 0;
            for (int element : failedReason) {
                dataSize += CodedOutputByteBufferNano
                        .computeInt32SizeNoTag(element);
            }
            size += dataSize;
            size += 1 * failedReason.length;
        }
        return size;
    }

    @Override
    public CreateRoomRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    error = input.readInt32();
                    continue;
                }
                case 18: {
                    if (roomInfo == null) {
                        roomInfo = new RoomInfo();
                    }
                    input.readMessage(roomInfo);
                    continue;
                }
                case 26: {
                    int arrayLength = 0;
                    // Counts consecutive tag-26 records from here, then rewinds. The loop reads
                    // each UserInfo plus the tag after it. The last record is read after the loop,
                    // so the tag that follows it is left for the outer read.
                    arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = failedUser == null ? 0 : failedUser.length;
                    com.zalvovan.talk.nano.UserInfo[] newArray = new com.zalvovan.talk.nano.UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedUser, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                    input.readMessage(newArray[i]);
                    failedUser = newArray;
                    continue;
                }
                case 32: {
                    int arrayLength = 0;
                    // Unpacked ints: counts consecutive tag-32 varints, grows failedReason by that
                    // many and reads them, consuming the tag between values.
                    arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                    int i = failedReason == null ? 0 : failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    newArray[i] = input.readInt32();
                    failedReason = newArray;
                    continue;
                }
                // Packed ints (field 4, wire type 2) are a byte length followed by raw varints.
                // pushLimit keeps reads inside that payload. A first pass counts the values, then
                // the reader rewinds to read them into the grown array, and popLimit restores the
                // outer limit. Example: 3 payload bytes holding 1 and 300 count as 2 values.
                case 34: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = failedReason == null ? 0 : failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedReason, 0, newArray, 0, i);
                    }
                    // No tags sit between packed values, so every slot, including the last, is
                    // filled inside this loop.
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    failedReason = newArray;
                    input.popLimit(limit);
                    continue;
                }
            }
            // Other tags are skipped. Only an end-group tag ends the message early.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    /**
     * Parses a complete byte array into a new instance. Malformed input raises
     * InvalidProtocolBufferNanoException.
     */
    public static CreateRoomRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CreateRoomRes(), data);
    }

    public static CreateRoomRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new CreateRoomRes().mergeFrom(input);
    }
}
