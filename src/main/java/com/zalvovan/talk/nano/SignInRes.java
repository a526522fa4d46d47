/*
 * Carries a sign-in result as a protobuf nano message: an int32 error code (field 1), a nested
 * user message (field 2) and a repeated list of room identifiers (field 3). writeTo() emits only
 * non-default values, and computeSerializedSize() sums the same bytes. mergeFrom() appends room
 * ids for each run of field-3 entries and stops at the end of input.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SignInRes extends MessageNano {
    /**
     * Shared zero-length array, built once under the library lock and published through volatile.
     */
    private static volatile SignInRes[] _emptyArray;
    public int error;
    public UserInfo userInfo;
    public RoomID[] roomIds;

    public static SignInRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInRes[0];
                }
            }
        }

        return _emptyArray;
    }

    public SignInRes() {
        this.clear();
    }

    public SignInRes clear() {
        this.error = 0;
        this.userInfo = null;
        // roomIds starts as RoomID's shared empty array, so the first run of field 3 in
        // mergeFrom() appends to a length of 0.
        this.roomIds = RoomID.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An error of 0 is the default and is omitted; a reader that sees no field 1 keeps 0.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }

        if (this.userInfo != null) {
            output.writeMessage(2, this.userInfo);
        }

        if (this.roomIds != null && this.roomIds.length > 0) {
            for(int i = 0; i < this.roomIds.length; ++i) {
                RoomID element = this.roomIds[i];
                // Null elements are skipped, so fewer entries than the array length can reach the
                // wire.
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // writeInt32() sign-extends a negative value to a 10-byte varint, so an error of -1
            // counts 11 bytes with its tag, while 5 counts 2.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }

        if (this.userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.userInfo);
        }

        if (this.roomIds != null && this.roomIds.length > 0) {
            for(int i = 0; i < this.roomIds.length; ++i) {
                RoomID element = this.roomIds[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }

        return size;
    }

    public SignInRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    if (this.userInfo == null) {
                        this.userInfo = new UserInfo();
                    }

                    input.readMessage(this.userInfo);
                    break;
                case 26:
                    // Tag 26 is field 3 with wire type 2. The run of consecutive field-3 entries
                    // is counted without moving the read position, and the array grows once to the
                    // old length plus that count.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.roomIds == null ? 0 : this.roomIds.length;
                    RoomID[] newArray = new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomIds, 0, newArray, 0, i);
                    }

                    // Reads the tag between elements; the last element is read below without a tag
                    // read. Example: no earlier ids and a run of 1 gives length 1, so the loop is
                    // skipped and slot 0 is filled after it.
                    while(i < newArray.length - 1) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        ++i;
                    }

                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    this.roomIds = newArray;
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static SignInRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignInRes(), data);
    }

    public static SignInRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new SignInRes()).mergeFrom(input);
    }
}
