/*
 * Holds a reply to an invitation as a protobuf nano message with three nested messages (fields 1,
 * 3 and 4) and one boolean (field 2). clear() sets every field to its default. writeTo() emits
 * only the fields that differ from those defaults, and computeSerializedSize() adds up the bytes
 * writeTo() would produce. mergeFrom() reads tags until the input ends, and parseFrom() merges
 * into a fresh instance so no earlier values carry over.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class RespondInvitationReq extends MessageNano {
    /**
     * One zero-length array shared by all callers and built on first request; volatile plus the
     * lock in emptyArray() make concurrent callers see one fully built instance.
     */
    private static volatile RespondInvitationReq[] _emptyArray;
    public UserInfo inviter;
    public boolean accept;
    public Message message;
    public RoomID roomId;

    public static RespondInvitationReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RespondInvitationReq[0];
                }
            }
        }

        return _emptyArray;
    }

    public RespondInvitationReq() {
        this.clear();
    }

    public RespondInvitationReq clear() {
        this.inviter = null;
        this.accept = false;
        this.message = null;
        this.roomId = null;
        // -1 marks the size as not yet computed, so the next size query recomputes it instead of
        // reusing a value from before the reset.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.inviter != null) {
            output.writeMessage(1, this.inviter);
        }

        // false is the default and is left out; a reader that finds no field 2 keeps accept false
        // from clear(), so both ends agree.
        if (this.accept) {
            output.writeBool(2, this.accept);
        }

        if (this.message != null) {
            output.writeMessage(3, this.message);
        }

        if (this.roomId != null) {
            output.writeMessage(4, this.roomId);
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        // Each branch must match its branch in writeTo(), because this size becomes the length
        // prefix when the message is nested inside another one.
        int size = super.computeSerializedSize();
        if (this.inviter != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.inviter);
        }

        if (this.accept) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.accept);
        }

        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }

        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, this.roomId);
        }

        return size;
    }

    public RespondInvitationReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with wire type 2 (1 << 3 | 2); an existing inviter is reused,
                // so a second field 1 merges into it rather than replacing it.
                case 10:
                    if (this.inviter == null) {
                        this.inviter = new UserInfo();
                    }

                    input.readMessage(this.inviter);
                    break;
                // Tag 16 is field 2 as a varint; a later occurrence overwrites an earlier one.
                case 16:
                    this.accept = input.readBool();
                    break;
                case 26:
                    if (this.message == null) {
                        this.message = new Message();
                    }

                    input.readMessage(this.message);
                    break;
                case 34:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }

                    input.readMessage(this.roomId);
                    break;
                // Unrecognised tags are skipped and reading continues; parseUnknownField() returns
                // false only for an end-group tag, which ends the merge.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static RespondInvitationReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RespondInvitationReq(), data);
    }

    public static RespondInvitationReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new RespondInvitationReq()).mergeFrom(input);
    }
}
