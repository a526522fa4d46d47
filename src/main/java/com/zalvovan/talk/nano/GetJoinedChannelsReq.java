/*
 * Asks for the channels joined under a game code, sent as the string in field 1, and converts the
 * request to and from the nano wire format. An empty gameCode is left off the wire, so a cleared
 * request encodes to zero bytes; otherwise field 1 carries the string's UTF-8 bytes after a length
 * prefix. writeTo and computeSerializedSize make the same emptiness test, and mergeFrom keeps the
 * last field-1 value it reads.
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
 * Request for the channels joined in a game code (field 1).
 */
public final class GetJoinedChannelsReq extends MessageNano {

    private static volatile GetJoinedChannelsReq[] _emptyArray;
    public String gameCode;

    public static GetJoinedChannelsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedChannelsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetJoinedChannelsReq() {
        clear();
    }

    public GetJoinedChannelsReq clear() {
        // gameCode must stay non-null: clear starts it at "" and both writeTo and
        // computeSerializedSize call equals on it.
        gameCode = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (!gameCode.equals("")) {
            output.writeString(1, gameCode);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!gameCode.equals("")) {
            // For gameCode "abc" this adds 5 bytes: one tag byte, one length byte and three UTF-8
            // bytes.
            size += CodedOutputByteBufferNano.computeStringSize(1, gameCode);
        }
        return size;
    }

    @Override
    public GetJoinedChannelsReq mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 10 is field 1, length-delimited; the string read replaces any earlier value.
                case 10: {
                    gameCode = input.readString();
                    break;
                }
            }
        }
    }

    public static GetJoinedChannelsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Decodes the whole array into a fresh request; malformed bytes raise
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new GetJoinedChannelsReq(), data);
    }

    public static GetJoinedChannelsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedChannelsReq().mergeFrom(input);
    }
}
