/*
 * Carries a notice built from three optional sub-messages: a RoomInfo, a Message and the acting
 * UserInfo. It is serialized with the protobuf nano runtime, and each field is written only when
 * it is non-null. computeSerializedSize adds the same fields under the same conditions, so the
 * cached size agrees with writeTo. mergeFrom loops over tags and reuses any sub-message already
 * present, so repeated occurrences merge; it stops at the end of input.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class JoinRoomNtf extends MessageNano {
    /**
     * A lazily created zero-length array shared by all callers. volatile plus the second check
     * inside the lock keep creation to once.
     */
    private static volatile JoinRoomNtf[] _emptyArray;
    public RoomInfo roomInfo;
    public Message message;
    public UserInfo actor;

    public static JoinRoomNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomNtf() {
        this.clear();
    }

    public JoinRoomNtf clear() {
        this.roomInfo = null;
        this.message = null;
        this.actor = null;
        // Resetting to -1 forces the size to be recomputed, since every field has just changed.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields go out in ascending field number, 1 to 3.
        if(this.roomInfo != null) {
            output.writeMessage(1, this.roomInfo);
        }

        if(this.message != null) {
            output.writeMessage(2, this.message);
        }

        if(this.actor != null) {
            output.writeMessage(3, this.actor);
        }

        super.writeTo(output);
    }

    /**
     * Each term counts the tag, the length prefix and the body of a sub-message. A field added to
     * writeTo must be added here too, or the cached size will be wrong.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if(this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomInfo);
        }

        if(this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }

        if(this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.actor);
        }

        return size;
    }

    public JoinRoomNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                // Tags 10, 18 and 26 are fields 1, 2 and 3 with the length-delimited wire type
                // (field << 3 | 2).
                case 10:
                    if(this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }

                    input.readMessage(this.roomInfo);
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
                default:
                    // Unrecognised fields are skipped. An end-group tag makes this return false
                    // and ends parsing.
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException when the bytes are not a valid encoding.
     */
    public static JoinRoomNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinRoomNtf(), data);
    }

    public static JoinRoomNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new JoinRoomNtf()).mergeFrom(input);
    }
}
