/*
 * Request message with the same wire layout as the channel notification: fields 1 and 2 hold
 * nested messages, field 3 a bool, and field 4 a repeated SessionProperty message. Serialization
 * writes only non-default values, with sizing mirroring writing. Parsing merges nested fields into
 * existing objects and appends filter entries rather than replacing them.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionProperty;

import java.io.IOException;

public final class ChannelChatReq extends MessageNano {

    private static volatile ChannelChatReq[] _emptyArray;
    public ChannelID channelId;
    public Message message;
    public boolean toChannelSet;
    public SessionProperty[] targetFilter;

    public static ChannelChatReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelChatReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelChatReq() {
        clear();
    }

    public ChannelChatReq clear() {
        channelId = null;
        message = null;
        toChannelSet = false;
        // Using the shared empty array instead of null means a fresh request has no filters, and
        // the length checks in both writers are simply false.
        targetFilter = SessionProperty.emptyArray();
        // Resetting the cached size matters because getCachedSize would otherwise return the size
        // of the pre-clear contents.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (channelId != null) {
            output.writeMessage(1, channelId);
        }
        if (message != null) {
            output.writeMessage(2, message);
        }
        if (toChannelSet != false) {
            output.writeBool(3, toChannelSet);
        }
        if (targetFilter != null && targetFilter.length > 0) {
            for (int i = 0; i < targetFilter.length; i++) {
                SessionProperty element = targetFilter[i];
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, channelId);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, message);
        }
        if (toChannelSet != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, toChannelSet);
        }
        // This loop must skip the same null elements as writeTo. Otherwise the computed size would
        // disagree with the bytes written, and an enclosing message would get a wrong length
        // prefix.
        if (targetFilter != null && targetFilter.length > 0) {
            for (int i = 0; i < targetFilter.length; i++) {
                SessionProperty element = targetFilter[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    @Override
    public ChannelChatReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                // Tag 10 is field 1, length-delimited. If channelId appears twice, the second
                // copy's set fields overwrite the first's and the others remain; to replace it
                // outright, assign a new ChannelID before merging.
                case 10: {
                    if (channelId == null) {
                        channelId = new ChannelID();
                    }
                    input.readMessage(channelId);
                    break;
                }
                case 18: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    break;
                }
                case 24: {
                    // Tag 24 is field 3 as a varint; the last value read wins.
                    toChannelSet = input.readBool();
                    break;
                }
                case 34: {
                    // Looks ahead over the run of field-4 records to size the array, without
                    // consuming them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    // Starting at the current length makes successive merges concatenate filters;
                    // a null array counts as empty.
                    int i = targetFilter == null ? 0 : targetFilter.length;
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(targetFilter, 0, newArray, 0, i);
                    }
                    // With an empty array and a single record, arrayLength is 1 and the new length
                    // is 1. The condition 0 < 0 fails, so the loop is skipped and the element is
                    // read at index 0.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    targetFilter = newArray;
                    break;
                }
            }
        }
    }

    public static ChannelChatReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelChatReq(), data);
    }

    public static ChannelChatReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Builds a new instance and fills it from the stream until its end or an end-group tag.
        return new ChannelChatReq().mergeFrom(input);
    }
}
