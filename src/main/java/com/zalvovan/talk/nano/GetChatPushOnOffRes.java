/*
 * Answers a query for the chat push setting with an int32 error in field 1 and the setting as a
 * bool in field 2, encoded in the nano wire format. Zero and false are left off the wire, so a
 * reader cannot tell an omitted field from one set to its default. computeSerializedSize applies
 * writeTo's two tests, so the size it reports matches the written bytes. mergeFrom takes the
 * fields in any order, and later values overwrite earlier ones.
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
 * Reply with an error (1) and the chat push setting (2).
 */
public final class GetChatPushOnOffRes extends MessageNano {

    /**
     * Created once on demand by emptyArray and then handed to every caller.
     */
    private static volatile GetChatPushOnOffRes[] _emptyArray;
    public int error;
    public boolean onOff;

    public static GetChatPushOnOffRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetChatPushOnOffRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetChatPushOnOffRes() {
        clear();
    }

    public GetChatPushOnOffRes clear() {
        error = 0;
        onOff = false;
        // Clearing the cached size forces a recount after the reset, since the fields that size
        // was based on have changed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (onOff) {
            output.writeBool(2, onOff);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (onOff) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, onOff);
        }
        return size;
    }

    @Override
    public GetChatPushOnOffRes mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Any field this class does not know, such as a field 3 from a sender, is
                    // skipped and parsing goes on.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 8 is field 1 as a varint.
                case 8: {
                    error = input.readInt32();
                    break;
                }
                case 16: {
                    onOff = input.readBool();
                    break;
                }
            }
        }
    }

    public static GetChatPushOnOffRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetChatPushOnOffRes(), data);
    }

    public static GetChatPushOnOffRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetChatPushOnOffRes().mergeFrom(input);
    }
}
