/*
 * Requests that chat push be switched on or off, carried as a bool in field 1, and serializes to
 * and from the nano wire format. false is the default, so it is never written: an off request is
 * an empty message, and an on request is two bytes, tag 8 then 1. writeTo and
 * computeSerializedSize test the same condition, so the declared size matches the bytes. mergeFrom
 * lets the last occurrence of field 1 win.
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
 * Turns chat push on or off (field 1).
 */
public final class ChatPushOnOffReq extends MessageNano {

    private static volatile ChatPushOnOffReq[] _emptyArray;
    public boolean onOff;

    public static ChatPushOnOffReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatPushOnOffReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatPushOnOffReq() {
        clear();
    }

    public ChatPushOnOffReq clear() {
        // Because of this reset, an "off" request and an unset one encode identically.
        onOff = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Only true is sent. When the field is absent, mergeFrom leaves the cleared false in
        // place.
        if (onOff) {
            output.writeBool(1, onOff);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (onOff) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, onOff);
        }
        return size;
    }

    @Override
    public ChatPushOnOffReq mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 8 is field 1 as a varint; any nonzero varint reads as true.
                case 8: {
                    onOff = input.readBool();
                    break;
                }
            }
        }
    }

    public static ChatPushOnOffReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatPushOnOffReq(), data);
    }

    public static ChatPushOnOffReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatPushOnOffReq().mergeFrom(input);
    }
}
