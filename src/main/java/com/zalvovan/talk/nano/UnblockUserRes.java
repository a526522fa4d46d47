/*
 * Carries a result code and an optional block history, and encodes them to and decodes them from
 * the protocol buffer wire format. A zero code and a null history are never written.
 * computeSerializedSize counts the same fields as writeTo, so a parent's length prefix matches the
 * bytes written. mergeFrom lays decoded fields over the current values until the input ends.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class UnblockUserRes extends MessageNano {
    private static volatile UnblockUserRes[] _emptyArray;
    public int error;
    public BlockHistory history;

    public static UnblockUserRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UnblockUserRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public UnblockUserRes() {
        clear();
    }

    public UnblockUserRes clear() {
        this.error = 0;
        this.history = null;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Int32 values are varints. A negative code is sign-extended, so it costs one tag byte
        // plus ten bytes, while a code of 5 costs two bytes in total.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.history != null) {
            output.writeMessage(2, this.history);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.history != null) {
            return size + CodedOutputByteBufferNano.computeMessageSize(2, this.history);
        }
        return size;
    }

    public UnblockUserRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 8 is field 1 as a varint and tag 18 is field 2 length-delimited. Any other tag
            // is skipped, and a false return from the skip ends parsing with what has been read so
            // far.
            if (tag != 8) {
                if (tag == 18) {
                    // Reuses an existing history, so a second field 2 merges into the first.
                    if (this.history == null) {
                        this.history = new BlockHistory();
                    }
                    input.readMessage(this.history);
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                this.error = input.readInt32();
            }
        }
    }

    public static UnblockUserRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UnblockUserRes(), data);
    }

    public static UnblockUserRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new UnblockUserRes().mergeFrom(input);
    }
}
