/*
 * Reply with an int32 error in field 1 and the joined channels, each a separate field-2
 * sub-message, in the nano wire format. Serialization writes the error if nonzero, then every
 * non-null channel in array order, and computeSerializedSize adds up exactly the same pieces.
 * Parsing appends each run of field-2 entries to the channels already held, growing the array once
 * per run rather than once per entry.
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
 * Reply with an error (1) and the repeated joined channels (2).
 */
public final class GetJoinedChannelsRes extends MessageNano {

    private static volatile GetJoinedChannelsRes[] _emptyArray;
    public int error;
    public ChannelID[] channels;

    public static GetJoinedChannelsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedChannelsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetJoinedChannelsRes() {
        clear();
    }

    public GetJoinedChannelsRes clear() {
        error = 0;
        // An empty reply therefore has channels.length == 0 rather than a null array.
        channels = ChannelID.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // Null slots are skipped here and in computeSerializedSize alike, keeping the size and the
        // bytes in agreement.
        if (channels != null && channels.length > 0) {
            for (int i = 0; i < channels.length; i++) {
                ChannelID element = channels[i];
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
        if (channels != null && channels.length > 0) {
            for (int i = 0; i < channels.length; i++) {
                ChannelID element = channels[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetJoinedChannelsRes mergeFrom(CodedInputByteBufferNano input)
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
                case 18: {
                    // Looks ahead and counts the consecutive field-2 tags, this one included, then
                    // returns to the current position; three channels in a row give 3.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = channels == null ? 0 : channels.length;
                    ChannelID[] newArray = new ChannelID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(channels, 0, newArray, 0, i);
                    }
                    // Each entry but the last is followed by another tag 18. readTag consumes it
                    // so the next readMessage starts at the entry's length.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new ChannelID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The final entry leaves the next tag unread for the outer loop. With no prior
                    // channels and a run of 1, the loop body never runs and only this read
                    // happens.
                    newArray[i] = new ChannelID();
                    input.readMessage(newArray[i]);
                    channels = newArray;
                    break;
                }
            }
        }
    }

    public static GetJoinedChannelsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetJoinedChannelsRes(), data);
    }

    public static GetJoinedChannelsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedChannelsRes().mergeFrom(input);
    }
}
