/*
 * Holds a request made of a list of users, an optional room identifier and a header string, and
 * converts it to and from protocol buffer bytes. The constructor calls clear() so each field
 * starts at its default, and writeTo and computeSerializedSize both skip those defaults, so a
 * fresh instance encodes to zero bytes. mergeFrom reads tags until the input ends: it appends to
 * user, merges into roomId and overwrites pushHeader. The parseFrom methods run mergeFrom on a new
 * instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class LeaveRoomReq extends MessageNano {
    /**
     * Shared zero-length array, created on the first call to emptyArray and then handed to every
     * later caller.
     */
    private static volatile LeaveRoomReq[] _emptyArray;
    public com.zalvovan.talk.nano.UserInfo[] user;
    public com.zalvovan.talk.nano.RoomID roomId;
    public String pushHeader;

    public static LeaveRoomReq[] emptyArray() {
        // Checked once without the lock and again inside it, so two threads racing here still
        // leave a single array; volatile makes the write visible to readers that never take the
        // lock.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveRoomReq() {
        clear();
    }

    public LeaveRoomReq clear() {
        user = com.zalvovan.talk.nano.UserInfo.emptyArray();
        roomId = null;
        // pushHeader must stay non-null, because writeTo and computeSerializedSize call equals on
        // it.
        pushHeader = "";
        // Marks MessageNano's cached size as not computed, so a later size query recomputes it
        // instead of returning a value from before the reset.
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.user != null && this.user.length > 0) {
            for (int i = 0; i < this.user.length; i++) {
                com.zalvovan.talk.nano.UserInfo element = this.user[i];
                // Null slots are skipped, so an array of three users with one null writes two
                // field-1 entries.
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (!this.pushHeader.equals("")) {
            // Field 99 needs a two-byte tag, because (99 << 3) | 2 is 794, above the 127 that fits
            // in one varint byte.
            output.writeString(99, this.pushHeader);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.user != null && this.user.length > 0) {
            for (int i = 0; i < this.user.length; i++) {
                com.zalvovan.talk.nano.UserInfo element = this.user[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(1, element);
                }
            }
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (!this.pushHeader.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.pushHeader);
        }
        return size;
    }

    public LeaveRoomReq mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            // readTag returns 0 at the end of the input or of the current length limit, which ends
            // the loop through case 0.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped; a false result means the tag closes a group, so
                    // reading of this message stops there.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited. getRepeatedFieldArrayLength counts the
                // back-to-back tag-10 entries without consuming them, so the array grows once per
                // run. Example: with 2 users held and 3 entries in a row, newArray has 5 slots;
                // the loop fills slots 2 and 3, reading the next tag after each, and slot 4 is
                // read last with no trailing readTag, because the outer loop reads that tag.
                case 10: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.user == null ? 0 : this.user.length;
                    com.zalvovan.talk.nano.UserInfo[] newArray = new com.zalvovan.talk.nano.UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.user, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                    input.readMessage(newArray[i]);
                    this.user = newArray;
                    break;
                }
                case 18: {
                    // A repeated roomId entry merges into the existing RoomID instead of replacing
                    // it.
                    if (this.roomId == null) {
                        this.roomId = new com.zalvovan.talk.nano.RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                }
                // 794 is (99 << 3) | 2, field 99 as a string; a second occurrence replaces the
                // first value.
                case 794: {
                    this.pushHeader = input.readString();
                    break;
                }
            }
        }
    }

    public static LeaveRoomReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses the whole array into a new instance; malformed bytes come back as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new LeaveRoomReq(), data);
    }

    public static LeaveRoomReq parseFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        return new LeaveRoomReq().mergeFrom(input);
    }
}
