/*
 * Reply with an int32 error in field 1 and a list of block-history entries, each sent as its own
 * field-2 sub-message. writeTo emits the error only when nonzero, then each non-null entry in
 * array order, and computeSerializedSize walks the same elements with the same null test.
 * mergeFrom appends parsed entries to whatever history already holds, so merging two replies
 * concatenates their lists.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Reply with an error (1) and the repeated block history (2).
 */
public final class GetBlockHistoryRes extends MessageNano {

    private static volatile GetBlockHistoryRes[] _emptyArray;
    public int error;
    public BlockHistory[] history;

    public static GetBlockHistoryRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetBlockHistoryRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetBlockHistoryRes() {
        clear();
    }

    public GetBlockHistoryRes clear() {
        error = 0;
        // history is never null after clear, so callers can read history.length directly; the
        // shared empty array has length zero.
        history = BlockHistory.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // Null elements are dropped without notice: an array {a, null, b} encodes two entries.
        if (history != null && history.length > 0) {
            for (int i = 0; i < history.length; i++) {
                BlockHistory element = history[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (history != null && history.length > 0) {
            for (int i = 0; i < history.length; i++) {
                BlockHistory element = history[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetBlockHistoryRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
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
                    error = input.readInt32();
                    break;
                }
                // Tag 18 is field 2, length-delimited. getRepeatedFieldArrayLength counts how many
                // field-2 tags follow in a row, this one included, and rewinds the input to this
                // point.
                case 18: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    // Entries are appended, not replaced: with 2 entries held and 3 on the wire,
                    // the new array has 5 slots, slots 0 and 1 are copied, and slots 2 to 4 are
                    // parsed.
                    int i = history == null ? 0 : history.length;
                    BlockHistory[] newArray = new BlockHistory[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(history, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new BlockHistory();
                        input.readMessage(newArray[i]);
                        // Consumes the tag before the next entry, which the earlier count
                        // guarantees is another tag 18.
                        input.readTag();
                    }
                    // The last entry is read without taking the following tag, so the outer loop
                    // reads that tag and dispatches it normally.
                    newArray[i] = new BlockHistory();
                    input.readMessage(newArray[i]);
                    history = newArray;
                    break;
                }
            }
        }
    }

    public static GetBlockHistoryRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetBlockHistoryRes(), data);
    }

    public static GetBlockHistoryRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetBlockHistoryRes().mergeFrom(input);
    }
}
