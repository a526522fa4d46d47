/*
 * Encodes and decodes a notification envelope: an int32 type, optional RoomID, ChannelID and
 * Message, and a repeated list of SessionProperty entries in field 5. The target list defaults to
 * SessionProperty's shared empty array, and both writeTo and computeSerializedSize walk it
 * skipping null entries, so size and output agree. mergeFrom handles each tag in turn, merging
 * into nested messages already set and appending decoded SessionProperty entries to the existing
 * list.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionProperty;

public final class NotificationNtf extends MessageNano {

    private static volatile NotificationNtf[] _emptyArray;

    public static NotificationNtf[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            // Lock shared across nano message classes; the re-check inside means one array is
            // stored even when callers race.
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional int32 notificationType = 1;
    public int notificationType;

    // optional RoomID roomId = 2;
    public RoomID roomId;

    // optional ChannelID channelId = 3;
    public ChannelID channelId;

    // optional Message message = 4;
    public Message message;

    // repeated SessionProperty targetFilter = 5;
    public SessionProperty[] targetFilter;

    public NotificationNtf() {
        clear();
    }

    public NotificationNtf clear() {
        notificationType = 0;
        roomId = null;
        channelId = null;
        message = null;
        // Uses SessionProperty's shared empty array, so an empty filter is an empty array rather
        // than null.
        targetFilter = SessionProperty.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        // A type of 0 is the default and is not sent.
        if (this.notificationType != 0) {
            output.writeInt32(1, this.notificationType);
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (this.channelId != null) {
            output.writeMessage(3, this.channelId);
        }
        if (this.message != null) {
            output.writeMessage(4, this.message);
        }
        // Each non-null element goes out as its own field 5 entry; null slots are dropped
        // silently.
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                if (element != null) {
                    output.writeMessage(5, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.notificationType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.notificationType);
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.channelId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, this.message);
        }
        // Each element's size comes from computeMessageSize, which covers tag, length prefix and
        // body, so no separate per-tag count is added here.
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                }
            }
        }
        return size;
    }

    @Override
    public NotificationNtf mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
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
                    // Tag 8 is field 1 as a varint; any int32 is accepted, with no range check.
                    this.notificationType = input.readInt32();
                    break;
                }
                case 18: {
                    // Tags 18 (field 2), 26 (field 3) and 34 (field 4) each merge into an existing
                    // nested message if one is present.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                }
                case 26: {
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                }
                case 34: {
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                }
                case 42: {
                    // Counts the run of consecutive tag-42 entries, the current one included, then
                    // rewinds so the array is sized once.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                    int i = this.targetFilter == null ? 0 : this.targetFilter.length;
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.targetFilter, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        // Every element gets a fresh SessionProperty, so appended entries never
                        // merge into earlier ones, unlike the single nested fields above.
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        // Consumes the next tag 42 so the next readMessage starts at the length
                        // prefix.
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    // Replaces the reference with the grown array; earlier elements were copied
                    // over, so nothing decoded before is lost.
                    this.targetFilter = newArray;
                    break;
                }
            }
        }
    }

    public static NotificationNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationNtf(), data);
    }

    public static NotificationNtf parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        // Builds a fresh, cleared envelope and merges the stream into it.
        return new NotificationNtf().mergeFrom(input);
    }
}
