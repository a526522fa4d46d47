/*
 * Holds one chat entry: an index, a payload, extra data, a sender, two int type codes, a language
 * tag, a timestamp and an original payload, and converts it to and from protocol buffer bytes.
 * Each field is optional on the wire: zero, empty-string and null values are not written, so after
 * a round trip they come back as the same defaults. mergeFrom overwrites scalar and string fields
 * with the last value seen and merges repeated user entries into one UserInfo. The int constants
 * are plain values that no method here reads.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class Message extends MessageNano {
    private static volatile Message[] _emptyArray;
    /**
     * index and timestamp are written as int64, so a negative value costs ten bytes on the wire.
     */
    public long index;
    public String payload;
    public String extraData;
    public com.zalvovan.talk.nano.UserInfo user;
    public int messageType;
    public int contentType;
    public String lang;
    public long timestamp;
    public String originPayload;

    public static Message[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Message[0];
                }
            }
        }
        return _emptyArray;
    }

    /**
     * Values repeat across names (TEXT and CHATTING are both 0, PHOTO and JOIN both 1, on up to
     * FILE and NOTIFICATION at 4, and both constants named GAME_DEFINED are 100), so a number
     * alone does not identify one name.
     */
    public static final int TEXT = 0;
    public static final int CHATTING = 0;
    public static final int PHOTO = 1;
    public static final int JOIN = 1;
    public static final int VIDEO = 2;
    public static final int LEAVE = 2;
    public static final int AUDIO = 3;
    public static final int INVITATION = 3;
    public static final int FILE = 4;
    public static final int NOTIFICATION = 4;
    public static final int DEEP_LINK = 5;
    /**
     * WEB_LINK is 7 while EMOJI is 6, so the order of declaration does not follow the numbers.
     */
    public static final int WEB_LINK = 7;
    public static final int EMOJI = 6;
    public static final int STICKER = 8;
    public static final int JSON = 99;
    public static final int GAME_DEFINED_CONTENT_TYPE = 100;
    public static final int GAME_DEFINED_MESSAGE_TYPE = 100;

    public Message() {
        clear();
    }

    public Message clear() {
        index = 0L;
        // Strings start as "" rather than null; writeTo and computeSerializedSize call equals on
        // each of them, so setting any one to null makes both throw NullPointerException.
        payload = "";
        extraData = "";
        user = null;
        messageType = 0;
        contentType = 0;
        lang = "";
        timestamp = 0L;
        originPayload = "";
        // Marks the cached size stale so getSerializedSize recomputes it after the reset.
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        // A zero index is never written, so on the receiving side it cannot be told apart from an
        // absent one.
        if (this.index != 0L) {
            output.writeInt64(1, this.index);
        }
        if (!this.payload.equals("")) {
            output.writeString(2, this.payload);
        }
        if (!this.extraData.equals("")) {
            output.writeString(3, this.extraData);
        }
        // A UserInfo whose fields are all defaults still writes a tag and a zero length, while a
        // null user writes nothing at all.
        if (this.user != null) {
            output.writeMessage(4, this.user);
        }
        if (this.messageType != 0) {
            output.writeInt32(5, this.messageType);
        }
        if (this.contentType != 0) {
            output.writeInt32(6, this.contentType);
        }
        if (!this.lang.equals("")) {
            output.writeString(7, this.lang);
        }
        if (this.timestamp != 0L) {
            output.writeInt64(8, this.timestamp);
        }
        if (!this.originPayload.equals("")) {
            output.writeString(9, this.originPayload);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        // Each branch below must keep the same condition as the matching branch in writeTo; each
        // size includes the field's tag bytes.
        int size = super.computeSerializedSize();
        if (this.index != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, this.index);
        }
        if (!this.payload.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.payload);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.extraData);
        }
        if (this.user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, this.user);
        }
        if (this.messageType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, this.messageType);
        }
        if (this.contentType != 0) {
            size += CodedOutputByteBufferNano
                    .computeInt32Size(6, this.contentType);
        }
        if (!this.lang.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.lang);
        }
        if (this.timestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(8, this.timestamp);
        }
        if (!this.originPayload.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(9, this.originPayload);
        }
        return size;
    }

    public Message mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            // Tags follow (field number << 3) | wire type: 8, 40, 48 and 64 are varint fields 1,
            // 5, 6 and 8, and 18, 26, 34, 58 and 74 are length-delimited fields 2, 3, 4, 7 and 9.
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
                    this.index = input.readInt64();
                    break;
                }
                case 18: {
                    this.payload = input.readString();
                    break;
                }
                case 26: {
                    this.extraData = input.readString();
                    break;
                }
                case 34: {
                    if (this.user == null) {
                        this.user = new com.zalvovan.talk.nano.UserInfo();
                    }
                    // readMessage merges the bytes into the UserInfo already held rather than into
                    // a fresh one, so a second field-4 entry is combined with the first.
                    input.readMessage(this.user);
                    break;
                }
                case 40: {
                    this.messageType = input.readInt32();
                    break;
                }
                case 48: {
                    this.contentType = input.readInt32();
                    break;
                }
                case 58: {
                    this.lang = input.readString();
                    break;
                }
                case 64: {
                    this.timestamp = input.readInt64();
                    break;
                }
                case 74: {
                    this.originPayload = input.readString();
                    break;
                }
            }
        }
    }

    public static Message parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Message(), data);
    }

    public static Message parseFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        // Used when this message sits inside another stream; reading stops at tag 0, which marks
        // the end of the input or the current limit.
        return new Message().mergeFrom(input);
    }
}
