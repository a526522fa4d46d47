/*
 * Response message returning an int32 error code along with a channel id, a message and a flag.
 * Unlike the request, its field numbers shift by one, with error as field 1, and it has no filter
 * list. Only non-default values are written, and the size computation checks the same conditions
 * in the same order. Parsing merges nested messages into existing objects.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ChannelChatRes extends MessageNano {

    private static volatile ChannelChatRes[] _emptyArray;
    public int error;
    public ChannelID channelId;
    public Message message;
    public boolean toChannelSet;

    public static ChannelChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelChatRes() {
        clear();
    }

    public ChannelChatRes clear() {
        error = 0;
        channelId = null;
        message = null;
        toChannelSet = false;
        // Marks the serialized size as unknown so it is recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A zero error is the default and is omitted, so a reader of a successful response sees 0
        // whether or not the field was sent.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (channelId != null) {
            output.writeMessage(2, channelId);
        }
        if (message != null) {
            output.writeMessage(3, message);
        }
        // Field 4 here, whereas the request uses field 3 for its flag. Mixing up the two classes
        // would misread this value.
        if (toChannelSet != false) {
            output.writeBool(4, toChannelSet);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, channelId);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, message);
        }
        if (toChannelSet != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, toChannelSet);
        }
        return size;
    }

    @Override
    public ChannelChatRes mergeFrom(CodedInputByteBufferNano input)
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
                // Tag 8 is field 1 as a varint: (1 << 3) | 0.
                case 8: {
                    error = input.readInt32();
                    break;
                }
                // Tag 18 is field 2, length-delimited. In the request the same tag carries the
                // message instead of the channel id.
                case 18: {
                    if (channelId == null) {
                        channelId = new ChannelID();
                    }
                    input.readMessage(channelId);
                    break;
                }
                // Tag 26 is field 3, length-delimited: (3 << 3) | 2. It merges into any existing
                // message.
                case 26: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    break;
                }
                // Tag 32 is field 4 as a varint: (4 << 3) | 0.
                case 32: {
                    toChannelSet = input.readBool();
                    break;
                }
            }
        }
    }

    public static ChannelChatRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelChatRes(), data);
    }

    public static ChannelChatRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelChatRes().mergeFrom(input);
    }
}
