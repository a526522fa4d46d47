/*
 * Carries a boolean and two nested messages, a Message and a RoomID, as protobuf fields 1 to 3.
 * writeTo leaves out false and null fields, and computeSerializedSize counts exactly the fields
 * writeTo emits. mergeFrom reads until the input ends: it replaces the boolean, and merges
 * repeated nested entries into the objects already held.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class RespondInvitationNtf extends MessageNano {
    /**
     * Shared zero-length array, created lazily and published through the volatile field.
     */
    private static volatile RespondInvitationNtf[] _emptyArray;
    public boolean accept;
    public Message message;
    public RoomID roomId;

    public static RespondInvitationNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new RespondInvitationNtf[0];
            }
        }
        return _emptyArray;
    }

    public RespondInvitationNtf() {
        clear();
    }

    public RespondInvitationNtf clear() {
        accept = false;
        message = null;
        roomId = null;
        // -1 marks the cached size as unknown, so it is recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // false is the default and is omitted, so a parsed message cannot tell an explicit false
        // from a missing field.
        if (accept) {
            output.writeBool(1, accept);
        }
        if (message != null) {
            output.writeMessage(2, message);
        }
        if (roomId != null) {
            output.writeMessage(3, roomId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Mirrors writeTo field by field, so the size matches what is written.
        int size = super.computeSerializedSize();
        if (accept) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, accept);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, message);
        }
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, roomId);
        }
        return size;
    }

    @Override
    public RespondInvitationNtf mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 8 is field 1 as a varint; 18 and 26 are fields 2 and 3, length-delimited.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    accept = input.readBool();
                    break;
                }
                case 18: {
                    // An existing nested object is reused, so a second field-2 entry merges into
                    // it instead of replacing it.
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    break;
                }
                case 26: {
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
            }
        }
    }

    public static RespondInvitationNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance; malformed data raises
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new RespondInvitationNtf(), data);
    }

    public static RespondInvitationNtf parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new RespondInvitationNtf().mergeFrom(input);
    }
}
