/*
 * Encodes a notice with a RoomID, a Message, the acting UserInfo and an int32 reason code, using
 * the protobuf nano runtime. mergeFrom stores a decoded reason only if it is one of the five
 * constants declared here. writeTo and computeSerializedSize check the same fields under the same
 * conditions. mergeFrom merges repeated sub-message fields into the objects it already holds.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class LeaveRoomNtf extends MessageNano {
    private static volatile LeaveRoomNtf[] _emptyArray;
    /**
     * The reason codes mergeFrom accepts, 0 to 4. BY_REQUEST equals the default, so it is never
     * put on the wire.
     */
    public static final int BY_REQUEST = 0;
    public static final int BY_ADMIN = 1;
    public static final int SIGN_OUT = 2;
    public static final int DESTROYED_ROOM = 3;
    public static final int KICKED = 4;
    public RoomID roomId;
    public Message message;
    public UserInfo actor;
    public int reason;

    public static LeaveRoomNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveRoomNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveRoomNtf() {
        this.clear();
    }

    public LeaveRoomNtf clear() {
        this.roomId = null;
        this.message = null;
        this.actor = null;
        this.reason = 0;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if(this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }

        if(this.message != null) {
            output.writeMessage(2, this.message);
        }

        if(this.actor != null) {
            output.writeMessage(3, this.actor);
        }

        // A reason of BY_REQUEST (0) is omitted and decodes back as the 0 set by clear.
        if(this.reason != 0) {
            output.writeInt32(4, this.reason);
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if(this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }

        if(this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }

        if(this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.actor);
        }

        // The same zero test as writeTo, so an omitted reason adds no bytes.
        if(this.reason != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, this.reason);
        }

        return size;
    }

    public LeaveRoomNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                // Tags 10, 18 and 26 are fields 1 to 3 with the length-delimited wire type. An
                // existing sub-message is reused so the new bytes merge into it.
                case 10:
                    if(this.roomId == null) {
                        this.roomId = new RoomID();
                    }

                    input.readMessage(this.roomId);
                    break;
                case 18:
                    if(this.message == null) {
                        this.message = new Message();
                    }

                    input.readMessage(this.message);
                    break;
                case 26:
                    if(this.actor == null) {
                        this.actor = new UserInfo();
                    }

                    input.readMessage(this.actor);
                    break;
                case 32:
                    // The varint is consumed in every case, so an unrecognised value still leaves
                    // the stream positioned at the next tag.
                    int value = input.readInt32();
                    // unknown reason values are ignored
                    switch(value) {
                        // Example: a decoded 2 sets SIGN_OUT, while a decoded 7 leaves reason at
                        // its prior value, which is 0 after clear. Case 4 falls through into the
                        // default branch, which only breaks.
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            this.reason = value;
                        default:
                            break;
                    }
                    break;
                default:
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException if the bytes are not a valid encoding.
     */
    public static LeaveRoomNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveRoomNtf(), data);
    }

    public static LeaveRoomNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new LeaveRoomNtf()).mergeFrom(input);
    }
}
