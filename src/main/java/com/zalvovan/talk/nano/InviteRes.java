/*
 * Protocol buffer nano message carrying an integer error code and a list of user records under the
 * name unsent. writeTo skips a zero error and null list entries, computeSerializedSize counts the
 * same bytes, and mergeFrom reads them back, appending users to any list already present.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class InviteRes extends MessageNano {
    /**
     * Zero-length array created once and shared by all callers.
     */
    private static volatile InviteRes[] _emptyArray;
    public int error;
    public UserInfo[] unsent;

    /**
     * The null test runs again inside the lock so two racing threads still store only one array.
     */
    public static InviteRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteRes() {
        clear();
    }

    /**
     * Error returns to 0 and the list to a shared empty array; cachedSize -1 forces the next size
     * request to recompute.
     */
    public InviteRes clear() {
        error = 0;
        unsent = UserInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is not written, so an error-free response with no users
        // serializes to no bytes of its own.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.unsent != null && this.unsent.length > 0) {
            for (int i = 0; i < this.unsent.length; i++) {
                UserInfo element = this.unsent[i];
                if (element != null) {
                    // Each non-null user becomes a separate field 2 entry.
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // E.g. error 1 costs the tag byte 8 plus one varint byte, 2 bytes in all.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.unsent != null && this.unsent.length > 0) {
            for (int i = 0; i < this.unsent.length; i++) {
                UserInfo element = this.unsent[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public InviteRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 8 is field 1 as a varint and 18 is field 2 as a nested message; 0 ends the loop.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    this.error = input.readInt32();
                    continue;
                }
                case 18: {
                    // Counts how many tag 18 entries follow back to back so the array is sized
                    // once.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.unsent == null ? 0 : this.unsent.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.unsent, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Reads past the tag in front of the next user; the final user in the run
                        // skips this step so the following tag reaches the switch.
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.unsent = newArray;
                    continue;
                }
                default: {
                    // Unknown fields are skipped; parsing stops at an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }
        }
    }

    public static InviteRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance, throwing if it is not a well-formed
        // message.
        return MessageNano.mergeFrom(new InviteRes(), data);
    }

    public static InviteRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        // Reads from the stream into a fresh instance until input ends.
        return new InviteRes().mergeFrom(input);
    }
}
