/*
 * Protocol buffer nano message with two optional nested messages, a room ID as field 2 and a
 * message as field 3. Either may be null and is then left out of the output, with
 * computeSerializedSize counting the same fields writeTo writes. Parsing creates each nested
 * object only when its tag first appears.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class InviteNtf extends MessageNano {
    /**
     * Zero-length array built once on first use and shared afterwards.
     */
    private static volatile InviteNtf[] _emptyArray;
    public RoomID roomId;
    public Message message;

    public static InviteNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteNtf() {
        clear();
    }

    /**
     * Both nested fields are set to null, meaning absent, and the cached size is cleared with -1.
     */
    public InviteNtf clear() {
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Null means the field is absent, so no bytes are written for it.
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
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        return size;
    }

    @Override
    public InviteNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 18: {
                    // A repeated field 2 merges into the object already present instead of
                    // replacing it, as readMessage merges into its target.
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
                    // Unknown tags are skipped; an end-group tag makes parseUnknownField return
                    // false and ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }
        }
    }

    public static InviteNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new InviteNtf(), data);
    }

    /**
     * Builds a new instance and reads fields into it until end of input.
     */
    public static InviteNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new InviteNtf().mergeFrom(input);
    }
}
