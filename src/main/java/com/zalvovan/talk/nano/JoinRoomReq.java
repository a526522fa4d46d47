/*
 * Encodes a request that lists users, a target RoomID, a boolean flag and a string header, using
 * the protobuf nano runtime. user is a repeated field: each non-null element is written as its own
 * field-1 entry. mergeFrom appends incoming entries to whatever array is already held. writeTo and
 * computeSerializedSize walk the same fields under the same conditions, which keeps the cached
 * size consistent with the bytes written.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class JoinRoomReq extends MessageNano {
    private static volatile JoinRoomReq[] _emptyArray;
    public UserInfo[] user;
    public RoomID roomId;
    public boolean failUnlessAllSuccess;
    public String pushHeader;

    public static JoinRoomReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomReq() {
        this.clear();
    }

    public JoinRoomReq clear() {
        // Starts as the shared empty array rather than null, so callers can read its length
        // without a null check.
        this.user = UserInfo.emptyArray();
        this.roomId = null;
        this.failUnlessAllSuccess = false;
        // pushHeader must stay non-null, because writeTo and computeSerializedSize call equals on
        // it.
        this.pushHeader = "";
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i;
        // Null slots are skipped, so a decoded array can be shorter than the one written.
        if(this.user != null && this.user.length > 0) {
            for(i = 0; i < this.user.length; ++i) {
                UserInfo element = this.user[i];
                if(element != null) {
                    output.writeMessage(1, element);
                }
            }
        }

        if(this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }

        // false is the default and is omitted.
        if(this.failUnlessAllSuccess) {
            output.writeBool(3, this.failUnlessAllSuccess);
        }

        if(!this.pushHeader.equals("")) {
            // Field 99 needs a two-byte tag, 794 = 99 << 3 | 2, and mergeFrom matches that value
            // below.
            output.writeString(99, this.pushHeader);
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must apply the same null-element and default checks as writeTo, entry for entry.
        if(this.user != null && this.user.length > 0) {
            for(int i = 0; i < this.user.length; ++i) {
                UserInfo element = this.user[i];
                if(element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }

        if(this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }

        if(this.failUnlessAllSuccess) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.failUnlessAllSuccess);
        }

        if(!this.pushHeader.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.pushHeader);
        }

        return size;
    }

    public JoinRoomReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                case 10:
                    // Counts how many field-1 entries follow back to back, including this one, so
                    // the array is grown only once for the whole run.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.user == null?0:this.user.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if(i != 0) {
                        System.arraycopy(this.user, 0, newArray, 0, i);
                    }

                    // Every entry but the last also consumes the next tag, which the count
                    // guarantees is another 10. The last entry leaves the following tag for the
                    // outer loop. Example: with 2 users held and 3 in the run, the new length is
                    // 5; slots 2 and 3 each read a message plus a tag, and slot 4 reads only the
                    // message.
                    while(i < newArray.length - 1) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        ++i;
                    }

                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    // The field gets a new array, and the old array object is not modified.
                    this.user = newArray;
                    break;
                case 18:
                    if(this.roomId == null) {
                        this.roomId = new RoomID();
                    }

                    input.readMessage(this.roomId);
                    break;
                case 24:
                    this.failUnlessAllSuccess = input.readBool();
                    break;
                // 794 is field 99 with the length-delimited wire type.
                case 794:
                    this.pushHeader = input.readString();
                    break;
                default:
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static JoinRoomReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinRoomReq(), data);
    }

    public static JoinRoomReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new JoinRoomReq()).mergeFrom(input);
    }
}
