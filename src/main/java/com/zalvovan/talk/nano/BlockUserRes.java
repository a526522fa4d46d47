/*
 * Response message carrying an int32 error code and an optional nested BlockHistory. writeTo and
 * computeSerializedSize both skip a zero error and a null history, so the computed size matches
 * the bytes written. mergeFrom fills this instance field by field until input ends.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class BlockUserRes extends MessageNano {

    private static volatile BlockUserRes[] _emptyArray;
    public int error;
    public BlockHistory history;

    public static BlockUserRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserRes() {
        clear();
    }

    public BlockUserRes clear() {
        error = 0;
        history = null;
        // Invalidates the cached serialized size so a cleared message is measured afresh.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Error 0 is the default and is not sent. A negative code is encoded as a ten-byte varint,
        // which computeInt32Size also accounts for.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (history != null) {
            output.writeMessage(2, history);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (history != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, history);
        }
        return size;
    }

    @Override
    public BlockUserRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unrecognised fields are skipped; a false result signals an end-group tag and
                    // ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 8 is field 1 as a varint: (1 << 3) | 0.
                case 8: {
                    error = input.readInt32();
                    break;
                }
                // Tag 18 is field 2, length-delimited. readMessage merges into an existing
                // history, so a second occurrence of the field updates the fields it sets and
                // keeps the rest.
                case 18: {
                    if (history == null) {
                        history = new BlockHistory();
                    }
                    input.readMessage(history);
                    break;
                }
            }
        }
    }

    public static BlockUserRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserRes(), data);
    }

    public static BlockUserRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads from an already open coded stream until its end or an end-group tag.
        return new BlockUserRes().mergeFrom(input);
    }
}
