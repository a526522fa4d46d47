/*
 * Protocol buffer nano message with a list of user records as field 1, an optional room ID as
 * field 2 and an optional message as field 3. writeTo emits them in field order, skipping nulls,
 * and computeSerializedSize counts the same bytes. mergeFrom appends incoming users to the
 * existing list and merges repeated room ID or message fields into the objects already held.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class InviteReq extends MessageNano {
    /**
     * Shared empty array, lazily built under the library lock.
     */
    private static volatile InviteReq[] _emptyArray;
    public UserInfo[] invitee;
    public RoomID roomId;
    public Message message;

    public static InviteReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteReq() {
        clear();
    }

    /**
     * The user list becomes a shared empty array, not null, while the two single fields become
     * null; -1 marks the size as not yet computed.
     */
    public InviteReq clear() {
        invitee = UserInfo.emptyArray();
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each non-null user is written as its own field 1 entry; null slots are dropped.
        if (this.invitee != null && this.invitee.length > 0) {
            for (int i = 0; i < this.invitee.length; i++) {
                UserInfo element = this.invitee[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (this.message != null) {
            output.writeMessage(3, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must match writeTo exactly, including skipping null users, or the cached size will not
        // equal the bytes written.
        int size = super.computeSerializedSize();
        if (this.invitee != null && this.invitee.length > 0) {
            for (int i = 0; i < this.invitee.length; i++) {
                UserInfo element = this.invitee[i];
                if (element != null) {
                    // Size of tag, length prefix and nested message body together.
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        return size;
    }

    @Override
    public InviteReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 10 is field 1 as a length-delimited message; 18 and 26 are fields 2 and 3.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    // Counts the run of tag 10 entries starting here, e.g. three users in a row
                    // give 3, so the array grows only once.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    // Existing users are kept at the front and new ones are appended after them.
                    int i = this.invitee == null ? 0 : this.invitee.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.invitee, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the tag of the next user in the run; the run count guarantees
                        // it is tag 10.
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new UserInfo();
                    // The last user in the run is read without consuming a tag, leaving the next
                    // field's tag for the loop.
                    input.readMessage(newArray[i]);
                    this.invitee = newArray;
                    continue;
                }
                case 18: {
                    // Created only on first occurrence; later occurrences merge into the same
                    // object.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    continue;
                }
                case 26: {
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    continue;
                }
                default: {
                    // Skips unknown fields and stops at an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }
        }
    }

    public static InviteReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Parses a full byte array into a new instance or throws if the bytes are malformed.
        return MessageNano.mergeFrom(new InviteReq(), data);
    }

    public static InviteReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new InviteReq().mergeFrom(input);
    }
}
