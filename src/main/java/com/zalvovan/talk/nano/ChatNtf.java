/*
 * Notification message pairing a RoomID with a Message, both optional nested messages, as fields 1
 * and 2. writeTo and computeSerializedSize skip nulls under the same conditions, so the computed
 * size matches the output. mergeFrom creates each nested object on first sight and merges into it
 * on later occurrences.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ChatNtf extends MessageNano {

    private static volatile ChatNtf[] _emptyArray;
    public RoomID roomId;
    public Message message;

    public static ChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatNtf() {
        clear();
    }

    public ChatNtf clear() {
        // Both fields are absent by default; a cleared notification serializes to zero bytes of
        // its own.
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Each nested message's length prefix comes from its cached size, which is computed on
        // demand if it was reset to -1.
        if (roomId != null) {
            output.writeMessage(1, roomId);
        }
        if (message != null) {
            output.writeMessage(2, message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, roomId);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, message);
        }
        return size;
    }

    @Override
    public ChatNtf mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped; false means an end-group tag ended this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited: (1 << 3) | 2. A second occurrence merges
                // into the existing roomId rather than replacing it.
                case 10: {
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
                // Tag 18 is field 2, length-delimited: (2 << 3) | 2.
                case 18: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    break;
                }
            }
        }
    }

    public static ChatNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a fresh instance, reporting malformed input as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new ChatNtf(), data);
    }

    public static ChatNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatNtf().mergeFrom(input);
    }
}
