/*
 * Carries a result code and an optional chat message, and encodes them to and decodes them from
 * the protocol buffer wire format. A zero code and a null message are left out.
 * computeSerializedSize counts exactly what writeTo writes, so a parent's length prefix stays
 * correct. mergeFrom lays decoded values over the current ones until the input ends.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class WorldChatRes extends MessageNano {
    private static volatile WorldChatRes[] _emptyArray;
    public int error;
    public Message message;

    public static WorldChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new WorldChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public WorldChatRes() {
        clear();
    }

    public WorldChatRes clear() {
        this.error = 0;
        this.message = null;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is omitted; a reader that finds no field 1 leaves error at 0.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.message != null) {
            // Counts a tag byte, the varint length of the message and its bytes; a 5-byte message
            // adds 1 + 1 + 5 = 7.
            return size + CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        return size;
    }

    public WorldChatRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // 8 is field 1 as a varint and 18 is field 2 length-delimited. Unknown tags are
            // skipped, and a false return from the skip stops parsing.
            if (tag != 8) {
                if (tag == 18) {
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                this.error = input.readInt32();
            }
        }
    }

    public static WorldChatRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new WorldChatRes(), data);
    }

    public static WorldChatRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new WorldChatRes().mergeFrom(input);
    }
}
