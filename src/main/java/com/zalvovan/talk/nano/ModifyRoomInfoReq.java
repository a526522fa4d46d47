/*
 * Holds a room-change request, an optional RoomID plus three repeated fields for names, user
 * counts and extra strings, and encodes or decodes it in protobuf nano format. writeTo emits each
 * element with its own tag, skipping null strings, and computeSerializedSize counts exactly those
 * same elements. mergeFrom appends decoded elements to whatever the arrays already hold, and
 * accepts user counts either one per tag or as a single packed block.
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
public final class ModifyRoomInfoReq extends MessageNano {

    private static volatile ModifyRoomInfoReq[] _emptyArray;

    public static ModifyRoomInfoReq[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyRoomInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional RoomID roomId = 1;
    public RoomID roomId;

    // repeated string roomName = 2;
    public String[] roomName;

    // repeated int32 maxUserCount = 3;
    public int[] maxUserCount;

    // repeated string extraData = 4;
    public String[] extraData;

    public ModifyRoomInfoReq() {
        clear();
    }

    public ModifyRoomInfoReq clear() {
        roomId = null;
        // Repeated fields start as the library's shared empty arrays, so an untouched request
        // writes and sizes none of them.
        roomName = WireFormatNano.EMPTY_STRING_ARRAY;
        maxUserCount = WireFormatNano.EMPTY_INT_ARRAY;
        extraData = WireFormatNano.EMPTY_STRING_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        // Null strings inside the array are skipped, so they are left off the wire instead of
        // failing the write.
        if (this.roomName != null && this.roomName.length > 0) {
            for (int i = 0; i < this.roomName.length; i++) {
                String element = this.roomName[i];
                if (element != null) {
                    output.writeString(2, element);
                }
            }
        }
        // Counts are written unpacked, one tag 24 plus a varint per element, although mergeFrom
        // also reads the packed form.
        if (this.maxUserCount != null && this.maxUserCount.length > 0) {
            for (int i = 0; i < this.maxUserCount.length; i++) {
                output.writeInt32(3, this.maxUserCount[i]);
            }
        }
        if (this.extraData != null && this.extraData.length > 0) {
            for (int i = 0; i < this.extraData.length; i++) {
                String element = this.extraData[i];
                if (element != null) {
                    output.writeString(4, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        // Only non-null strings add to the size, matching what writeTo emits. Tags for fields 2 to
        // 4 fit in one byte, hence 1 per element: for ["ab", null, "c"] dataSize is 3 + 2 = 5 and
        // dataCount is 2, giving 7 bytes.
        if (this.roomName != null && this.roomName.length > 0) {
            int dataCount = 0;
            int dataSize = 0;
            for (int i = 0; i < this.roomName.length; i++) {
                String element = this.roomName[i];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                }
            }
            size += dataSize;
            size += 1 * dataCount;
        }
        // Every int is written, so the element count is the array length. A negative int32 takes
        // 10 bytes as a varint: [5, -1] gives 1 + 10 plus 2 tag bytes = 13.
        if (this.maxUserCount != null && this.maxUserCount.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.maxUserCount.length; i++) {
                int element = this.maxUserCount[i];
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(element);
            }
            size += dataSize;
            size += 1 * this.maxUserCount.length;
        }
        if (this.extraData != null && this.extraData.length > 0) {
            int dataCount = 0;
            int dataSize = 0;
            for (int i = 0; i < this.extraData.length; i++) {
                String element = this.extraData[i];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                }
            }
            size += dataSize;
            size += 1 * dataCount;
        }
        return size;
    }

    @Override
    public ModifyRoomInfoReq mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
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
                case 10: {
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                }
                case 18: {
                    // The library counts how many tag-18 entries follow in a row, the current one
                    // included, then rewinds, so the array grows once per run rather than once per
                    // element.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    // Existing elements are kept and new ones appended: with 2 names already held
                    // and a run of 3, newArray has length 5 and filling starts at index 2.
                    int i = this.roomName == null ? 0 : this.roomName.length;
                    String[] newArray = new String[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomName, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readString();
                        // Consumes the next tag, already known to be 18, so the following read
                        // lands on the value.
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readString();
                    this.roomName = newArray;
                    break;
                }
                case 24: {
                    // Tag 24 is field 3 as plain varints; the same run-counting and append pattern
                    // as for the names applies.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
                    int i = this.maxUserCount == null ? 0 : this.maxUserCount.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.maxUserCount, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readInt32();
                    this.maxUserCount = newArray;
                    break;
                }
                case 26: {
                    // Tag 26 is field 3 in packed form: a byte length followed by back-to-back
                    // varints.
                    int length = input.readRawVarint32();
                    // The limit confines reads to this block; popLimit restores the outer limit
                    // after decoding.
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // Varints have no fixed width, so the block is decoded once just to count
                    // them, then rewound and decoded again into the array; a 3-byte block holding
                    // 1, 2 and 3 yields arrayLength 3.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = this.maxUserCount == null ? 0 : this.maxUserCount.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.maxUserCount, 0, newArray, 0, i);
                    }
                    // No readTag here, because packed values carry no tags between them.
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.maxUserCount = newArray;
                    input.popLimit(limit);
                    break;
                }
                case 34: {
                    // Same run counting and appending as for the names, for tag 34 (field 4).
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.extraData == null ? 0 : this.extraData.length;
                    String[] newArray = new String[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.extraData, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readString();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readString();
                    this.extraData = newArray;
                    break;
                }
            }
        }
    }

    public static ModifyRoomInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Decodes a whole byte array into a freshly cleared request; malformed data surfaces as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new ModifyRoomInfoReq(), data);
    }

    public static ModifyRoomInfoReq parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new ModifyRoomInfoReq().mergeFrom(input);
    }
}
