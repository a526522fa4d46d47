/*
 * Encodes a reply with an int32 error, a RoomInfo, a repeated UserInfo list and a repeated int32
 * list, using the protobuf nano runtime. writeTo emits the int32 list unpacked, one tagged varint
 * per value, and computeSerializedSize counts it the same way. mergeFrom accepts both that form
 * (tag 32) and the packed form (tag 34), and appends either to the values already held. Repeated
 * UserInfo entries are appended the same way, with the array grown once per run of equal tags.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class JoinRoomRes extends MessageNano {
    private static volatile JoinRoomRes[] _emptyArray;
    public int error;
    public RoomInfo roomInfo;
    public UserInfo[] failedUser;
    public int[] failedReason;

    public static JoinRoomRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomRes() {
        this.clear();
    }

    public JoinRoomRes clear() {
        this.error = 0;
        this.roomInfo = null;
        this.failedUser = UserInfo.emptyArray();
        // Both repeated fields start empty rather than null, though every loop here also tolerates
        // null.
        this.failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i;
        if(this.error != 0) {
            output.writeInt32(1, this.error);
        }

        if(this.roomInfo != null) {
            output.writeMessage(2, this.roomInfo);
        }

        // Null UserInfo slots are dropped, so the reader may see fewer entries than the array
        // holds.
        if(this.failedUser != null && this.failedUser.length > 0) {
            for(i = 0; i < this.failedUser.length; ++i) {
                UserInfo element = this.failedUser[i];
                if(element != null) {
                    output.writeMessage(3, element);
                }
            }
        }

        // Each value gets its own tag. Zeros are written too, because only whether the array is
        // empty is checked.
        if(this.failedReason != null && this.failedReason.length > 0) {
            for(i = 0; i < this.failedReason.length; ++i) {
                output.writeInt32(4, this.failedReason[i]);
            }
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if(this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }

        if(this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomInfo);
        }

        int i;
        if(this.failedUser != null && this.failedUser.length > 0) {
            for(i = 0; i < this.failedUser.length; ++i) {
                UserInfo element = this.failedUser[i];
                if(element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }

        // Mirrors the unpacked form used by writeTo: the varint size of every value, plus one tag
        // byte per value because tag 32 fits in one byte. Example: {1, 300} gives 1 + 2 data bytes
        // plus 2 tag bytes, 5 in total. A negative value takes 10 data bytes because int32 varints
        // are sign-extended.
        if(this.failedReason != null && this.failedReason.length > 0) {
            int dataSize = 0;

            for(i = 0; i < this.failedReason.length; ++i) {
                int element = this.failedReason[i];
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(element);
            }

            size += dataSize;
            size += 1 * this.failedReason.length;
        }

        return size;
    }

    public JoinRoomRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    if(this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }

                    input.readMessage(this.roomInfo);
                    break;
                case 26: {
                    // Counts the run of consecutive tag-26 entries ahead so the array grows once.
                    // Existing entries are copied in front.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.failedUser == null?0:this.failedUser.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if(i != 0) {
                        System.arraycopy(this.failedUser, 0, newArray, 0, i);
                    }

                    // All entries except the last also read the next tag, which the count says is
                    // another 26. The last one leaves the next tag to the outer loop.
                    while(i < newArray.length - 1) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        ++i;
                    }

                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.failedUser = newArray;
                    break;
                }
                // Tag 32 is field 4 as a single varint. The same count-and-append scheme applies,
                // so 3 held values plus a run of 2 yield an array of 5.
                case 32: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                    int i = this.failedReason == null?0:this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if(i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }

                    while(i < newArray.length - 1) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                        ++i;
                    }

                    newArray[i] = input.readInt32();
                    this.failedReason = newArray;
                    break;
                }
                case 34: {
                    // packed encoding of failedReason
                    int length = input.readRawVarint32();
                    // The limit confines reads to the packed payload, and the previous limit is
                    // kept so it can be restored afterwards.
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();

                    // The first pass only counts the varints so the array can be sized exactly.
                    // Rewinding then lets the second pass read them for real.
                    while(input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        ++arrayLength;
                    }

                    input.rewindToPosition(startPos);
                    int i = this.failedReason == null?0:this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if(i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }

                    // No tag sits between packed values, so unlike the tag-32 loop this one reads
                    // every element, the last included, without calling readTag.
                    while(i < newArray.length) {
                        newArray[i] = input.readInt32();
                        ++i;
                    }

                    this.failedReason = newArray;
                    // Restores the outer limit so parsing continues past the payload.
                    input.popLimit(limit);
                    break;
                }
                default:
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static JoinRoomRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinRoomRes(), data);
    }

    public static JoinRoomRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new JoinRoomRes()).mergeFrom(input);
    }
}
