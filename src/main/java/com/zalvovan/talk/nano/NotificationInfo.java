/*
 * Encodes and decodes a notification record: a small enumerated type, a new-message count, an
 * optional last Message and an extra string in field 99. Zero numbers, a null message and an empty
 * string all count as unset and are neither written nor sized. On parse, type accepts only the
 * values 0 through 6, the count and string overwrite, and the nested Message merges into any
 * instance already held.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class NotificationInfo extends MessageNano {

    private static volatile NotificationInfo[] _emptyArray;

    public static NotificationInfo[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional enum type = 1; (values 0..6)
    public int type;

    // optional int32 newMessageCount = 2;
    public int newMessageCount;

    // optional Message lastMessage = 3;
    public Message lastMessage;

    // optional string extraData = 99;
    public String extraData;

    public NotificationInfo() {
        clear();
    }

    public NotificationInfo clear() {
        type = 0;
        newMessageCount = 0;
        lastMessage = null;
        // The empty string, not null, is the unset marker; both output methods call equals on it
        // directly, so it must be non-null when writing.
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        if (this.newMessageCount != 0) {
            output.writeInt32(2, this.newMessageCount);
        }
        if (this.lastMessage != null) {
            output.writeMessage(3, this.lastMessage);
        }
        // Field 99 needs a two-byte tag, which writeString and computeStringSize account for.
        if (!this.extraData.equals("")) {
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        if (this.newMessageCount != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.newMessageCount);
        }
        if (this.lastMessage != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.lastMessage);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public NotificationInfo mergeFrom(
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
                    int value = input.readInt32();
                    // Values outside 0..6 fall through without assignment, so type keeps whatever
                    // it held before (0 after clear) rather than taking the unknown number.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            this.type = value;
                            break;
                    }
                    break;
                }
                case 16: {
                    // Tag 16 is field 2 as a varint; the last value read wins.
                    this.newMessageCount = input.readInt32();
                    break;
                }
                case 26: {
                    // Tag 26 is field 3, length-delimited; an existing Message is merged into
                    // rather than replaced.
                    if (this.lastMessage == null) {
                        this.lastMessage = new Message();
                    }
                    input.readMessage(this.lastMessage);
                    break;
                }
                // 794 is the tag of field 99 with wire type 2: 99 << 3 = 792, plus 2.
                case 794: {
                    this.extraData = input.readString();
                    break;
                }
            }
        }
    }

    public static NotificationInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationInfo(), data);
    }

    public static NotificationInfo parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new NotificationInfo().mergeFrom(input);
    }
}
