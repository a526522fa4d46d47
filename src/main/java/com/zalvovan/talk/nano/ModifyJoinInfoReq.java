/*
 * Holds a room identifier, a list of long indexes and a list of booleans, and converts them to and
 * from protocol buffer bytes. writeTo emits both lists one tag per element, and
 * computeSerializedSize counts them the same way. mergeFrom reads each list in either that
 * unpacked form or the packed, length-prefixed form, and appends each batch to the array already
 * held. Nothing here keeps the two list lengths equal.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class ModifyJoinInfoReq extends MessageNano {
    private static volatile ModifyJoinInfoReq[] _emptyArray;
    public com.zalvovan.talk.nano.RoomID roomId;
    public long[] lastReadMessageIndex;
    public boolean[] recvPush;

    public static ModifyJoinInfoReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyJoinInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyJoinInfoReq() {
        clear();
    }

    public ModifyJoinInfoReq clear() {
        roomId = null;
        // Shared empty arrays; every list case in mergeFrom assigns a newly allocated array, so
        // these shared ones are never written into.
        lastReadMessageIndex = WireFormatNano.EMPTY_LONG_ARRAY;
        recvPush = WireFormatNano.EMPTY_BOOLEAN_ARRAY;
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.roomId != null) {
            // roomId is field 1 here (tag 10), unlike LeaveRoomReq and LeaveRoomRes, where the
            // RoomID sits at field 2.
            output.writeMessage(1, this.roomId);
        }
        if (this.lastReadMessageIndex != null && this.lastReadMessageIndex.length > 0) {
            for (int i = 0; i < this.lastReadMessageIndex.length; i++) {
                // Each index is written with its own tag 16 (field 2, varint).
                output.writeInt64(2, this.lastReadMessageIndex[i]);
            }
        }
        if (this.recvPush != null && this.recvPush.length > 0) {
            for (int i = 0; i < this.recvPush.length; i++) {
                // Each flag goes out with tag 24 (field 3, varint) followed by one data byte.
                output.writeBool(3, this.recvPush[i]);
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, this.roomId);
        }
        if (this.lastReadMessageIndex != null && this.lastReadMessageIndex.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.lastReadMessageIndex.length; i++) {
                long element = this.lastReadMessageIndex[i];
                dataSize += CodedOutputByteBufferNano
                        .computeInt64SizeNoTag(element);
            }
            size += dataSize;
            // One tag byte per element, since tag 16 fits in a byte. Example: indexes {5, 200}
            // cost 1 + 2 data bytes and 2 tag bytes, 5 in all.
            size += 1 * this.lastReadMessageIndex.length;
        }
        if (this.recvPush != null && this.recvPush.length > 0) {
            int dataSize = 0;
            // A boolean always encodes as one varint byte, so the data size is just the count.
            // Example: three flags take 3 data bytes plus 3 tag bytes, 6 in all.
            dataSize = 1 * this.recvPush.length;
            size += dataSize;
            size += 1 * this.recvPush.length;
        }
        return size;
    }

    public ModifyJoinInfoReq mergeFrom(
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
                // Tag 10 is field 1, length-delimited; repeated entries merge into the same
                // RoomID.
                case 10: {
                    if (this.roomId == null) {
                        this.roomId = new com.zalvovan.talk.nano.RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                }
                // Unpacked field 2. Example: with 2 indexes held and a run of 3 tag-16 entries,
                // newArray has 5 slots; slots 2 and 3 are read in the loop, each followed by a
                // readTag that consumes the next tag 16, and slot 4 is read last so the outer loop
                // reads whatever tag follows.
                case 16: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 16);
                    int i = this.lastReadMessageIndex == null ? 0 : this.lastReadMessageIndex.length;
                    long[] newArray = new long[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.lastReadMessageIndex, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt64();
                        input.readTag();
                    }
                    newArray[i] = input.readInt64();
                    this.lastReadMessageIndex = newArray;
                    break;
                }
                // Tag 18 here is the packed form of field 2, not a nested message as in the other
                // classes. The block is read twice: once under pushLimit to count the varints,
                // then again after rewinding to startPos to store them; popLimit restores the
                // outer limit.
                case 18: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt64();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = this.lastReadMessageIndex == null ? 0 : this.lastReadMessageIndex.length;
                    long[] newArray = new long[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.lastReadMessageIndex, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt64();
                    }
                    this.lastReadMessageIndex = newArray;
                    input.popLimit(limit);
                    break;
                }
                // Unpacked field 3, counted and read the same way as tag 16.
                case 24: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
                    int i = this.recvPush == null ? 0 : this.recvPush.length;
                    boolean[] newArray = new boolean[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.recvPush, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readBool();
                        input.readTag();
                    }
                    newArray[i] = input.readBool();
                    this.recvPush = newArray;
                    break;
                }
                // Packed field 3. Example: a block of length 4 holding the bytes 1, 0, 1, 1 counts
                // 4 values, then stores true, false, true, true after the flags already held.
                case 26: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readBool();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = this.recvPush == null ? 0 : this.recvPush.length;
                    boolean[] newArray = new boolean[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.recvPush, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readBool();
                    }
                    this.recvPush = newArray;
                    input.popLimit(limit);
                    break;
                }
            }
        }
    }

    public static ModifyJoinInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyJoinInfoReq(), data);
    }

    public static ModifyJoinInfoReq parseFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        // Reads until tag 0, which is the end of the input or of the limit the caller has pushed.
        return new ModifyJoinInfoReq().mergeFrom(input);
    }
}
