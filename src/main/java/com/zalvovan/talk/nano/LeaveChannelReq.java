/*
 * Wraps a single optional ChannelID for the protobuf nano wire format. Output includes field 1
 * only when the channel is non-null, and the size computation follows the same rule. Parsing stops
 * at the end of input or an end-group tag, filling the channel from tag 10 and dropping anything
 * else.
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
 * Request to leave the channel in field 1.
 */
public final class LeaveChannelReq extends MessageNano {

    /**
     * Lazily built shared empty array; volatile plus the lock keeps it to one instance.
     */
    private static volatile LeaveChannelReq[] _emptyArray;
    public ChannelID channelId;

    public static LeaveChannelReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveChannelReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveChannelReq() {
        clear();
    }

    public LeaveChannelReq clear() {
        // Null marks the field as absent and results in an empty encoding.
        channelId = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Written as a length-delimited record under field 1.
        if (channelId != null) {
            output.writeMessage(1, channelId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Kept in step with writeTo; a mismatch would corrupt any length prefix using this size.
        if (channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, channelId);
        }
        return size;
    }

    @Override
    public LeaveChannelReq mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 10 is field 1 with wire type 2; the existing channel, if any, is merged into
                // rather than replaced.
                case 10: {
                    // Only a missing channel is created here.
                    if (channelId == null) {
                        channelId = new ChannelID();
                    }
                    input.readMessage(channelId);
                    break;
                }
            }
        }
    }

    public static LeaveChannelReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException for bytes that are not a well-formed message.
        return MessageNano.mergeFrom(new LeaveChannelReq(), data);
    }

    public static LeaveChannelReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new LeaveChannelReq().mergeFrom(input);
    }
}
