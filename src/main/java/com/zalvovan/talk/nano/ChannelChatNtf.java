/*
 * Protocol-buffer message pairing a ChannelID and a Message with a boolean flag and a repeated
 * list of SessionProperty filters. clear() seeds the list with the shared empty array rather than
 * null. writeTo and computeSerializedSize walk the list the same way, skipping null entries, so
 * the two agree. mergeFrom appends incoming filter entries to any it already holds.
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

public final class ChannelChatNtf extends MessageNano {

    private static volatile ChannelChatNtf[] _emptyArray;
    public ChannelID channelId;
    public Message message;
    public boolean toChannelSet;
    /**
     * Repeated field 4. clear() leaves it as an empty array, and both writers also accept null.
     */
    public SessionProperty[] targetFilter;

    public static ChannelChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelChatNtf() {
        clear();
    }

    public ChannelChatNtf clear() {
        channelId = null;
        message = null;
        toChannelSet = false;
        targetFilter = SessionProperty.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (channelId != null) {
            output.writeMessage(1, channelId);
        }
        if (message != null) {
            output.writeMessage(2, message);
        }
        // Only true is written, since false is the default. A written bool here costs two bytes:
        // one tag byte and one value byte.
        if (toChannelSet != false) {
            output.writeBool(3, toChannelSet);
        }
        // Each non-null element goes out as its own field-4 record, unpacked. Null slots are
        // dropped, so a reader may see fewer elements than the array length.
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
    public ChannelChatNtf mergeFrom(CodedInputByteBufferNano input)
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
                    toChannelSet = input.readBool();
                    break;
                }
                // Tag 34 is field 4, length-delimited: (4 << 3) | 2.
                case 34: {
                    // Counts the consecutive field-4 records ahead, including the current one,
                    // then rewinds so the array can be grown in one step.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = targetFilter == null ? 0 : targetFilter.length;
                    // Existing elements are kept and new ones appended. For example, with 2
                    // filters already held and 3 records ahead, the new array has length 5 and
                    // reading starts at index 2.
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(targetFilter, 0, newArray, 0, i);
                    }
                    // Every element except the last is followed by readTag, which consumes the
                    // next field-4 tag. In the example, indices 2 and 3 do this; index 4 is read
                    // after the loop, leaving the following tag for the outer loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    // The field is swapped only after all elements are read, so a failure partway
                    // through leaves the old array in place.
                    targetFilter = newArray;
                    break;
                }
            }
        }
    }

    public static ChannelChatNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelChatNtf(), data);
    }

    public static ChannelChatNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelChatNtf().mergeFrom(input);
    }
}
