/*
 * Holds a result made of an error code, an optional room identifier, a list of users and a list of
 * int codes, and converts it to and from protocol buffer bytes. Fields at their defaults (0, null,
 * empty arrays) are left out when writing, and computeSerializedSize follows writeTo branch for
 * branch so the two agree on length. mergeFrom accepts failedReason both as one tag per value and
 * as a single packed block, and appends to whatever the array already holds. Nothing in the class
 * ties the lengths of failedUser and failedReason together.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class LeaveRoomRes extends MessageNano {
    private static volatile LeaveRoomRes[] _emptyArray;
    /**
     * Zero is both the default and the value that is never written, so a parsed message with no
     * field 1 reads back as error 0.
     */
    public int error;
    public com.zalvovan.talk.nano.RoomID roomId;
    public com.zalvovan.talk.nano.UserInfo[] failedUser;
    public int[] failedReason;

    public static LeaveRoomRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveRoomRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveRoomRes() {
        clear();
    }

    public LeaveRoomRes clear() {
        error = 0;
        roomId = null;
        failedUser = com.zalvovan.talk.nano.UserInfo.emptyArray();
        // Shared empty int array; mergeFrom puts a newly allocated array in failedReason and does
        // not write into this one.
        failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (this.failedUser != null && this.failedUser.length > 0) {
            for (int i = 0; i < this.failedUser.length; i++) {
                com.zalvovan.talk.nano.UserInfo element = this.failedUser[i];
                // Null elements are skipped, so the written count can be less than
                // failedUser.length.
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        if (this.failedReason != null && this.failedReason.length > 0) {
            for (int i = 0; i < this.failedReason.length; i++) {
                // Each value goes out with its own tag 32 instead of a packed block, which is why
                // computeSerializedSize adds one tag byte per element.
                output.writeInt32(4, this.failedReason[i]);
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.roomId);
        }
        if (this.failedUser != null && this.failedUser.length > 0) {
            for (int i = 0; i < this.failedUser.length; i++) {
                com.zalvovan.talk.nano.UserInfo element = this.failedUser[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(3, element);
                }
            }
        }
        if (this.failedReason != null && this.failedReason.length > 0) {
            // dataSize sums only the varint bytes of the values; under int32 encoding a negative
            // value takes ten bytes.
            int dataSize = 0;
            for (int i = 0; i < this.failedReason.length; i++) {
                int element = this.failedReason[i];
                dataSize += CodedOutputByteBufferNano
                        .computeInt32SizeNoTag(element);
            }
            size += dataSize;
            // One byte per element for the tag, because tag 32 (field 4, varint) fits in a single
            // byte. Example: reasons {1, 300} cost 1 + 2 data bytes plus 2 tag bytes, 5 in all.
            size += 1 * this.failedReason.length;
        }
        return size;
    }

    public LeaveRoomRes mergeFrom(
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
                // Tag 8 is field 1 as a varint; a later occurrence overwrites the earlier one.
                case 8: {
                    this.error = input.readInt32();
                    break;
                }
                case 18: {
                    if (this.roomId == null) {
                        this.roomId = new com.zalvovan.talk.nano.RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                }
                case 26: {
                    // Same counting scheme as for user lists: the run of back-to-back tag-26
                    // entries is counted first, then read in order, and each entry except the last
                    // is followed by a readTag that consumes the next tag 26.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.failedUser == null ? 0 : this.failedUser.length;
                    com.zalvovan.talk.nano.UserInfo[] newArray = new com.zalvovan.talk.nano.UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedUser, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                    input.readMessage(newArray[i]);
                    this.failedUser = newArray;
                    break;
                }
                // Unpacked form of field 4, where each value carries its own tag 32. Example:
                // failedReason holding 1 value and two tag-32 entries in a row gives a 3-slot
                // array; slot 1 is read in the loop and slot 2 after it.
                case 32: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    newArray[i] = input.readInt32();
                    this.failedReason = newArray;
                    break;
                }
                // Packed form of field 4 (tag 34): a byte length followed by varints. The block is
                // scanned once under a pushed limit to count the values, rewound to startPos, then
                // read again into the grown array; popLimit restores the outer limit so reading
                // continues past the block.
                case 34: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // getBytesUntilLimit falls to 0 exactly at the end of the packed block, which
                    // ends the count.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.failedReason = newArray;
                    input.popLimit(limit);
                    break;
                }
            }
        }
    }

    public static LeaveRoomRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveRoomRes(), data);
    }

    /**
     * Reads until the input's end or its current limit, so a caller can read this message from
     * inside a larger stream after pushing a limit.
     */
    public static LeaveRoomRes parseFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        return new LeaveRoomRes().mergeFrom(input);
    }
}
