/*
 * Carries a chat message and a list of session properties under fields 1 and 2, and encodes it to
 * and decodes it from the protocol buffer wire format. writeTo and computeSerializedSize skip the
 * same null values, so the computed size matches the bytes written. mergeFrom appends decoded
 * properties to the current array and merges a repeated message field into the existing one, so
 * clear() resets an instance before reuse.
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

public final class WorldChatNtf extends MessageNano {
    private static volatile WorldChatNtf[] _emptyArray;
    public Message message;
    public SessionProperty[] targetFilter;

    public static WorldChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new WorldChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public WorldChatNtf() {
        clear();
    }

    public WorldChatNtf clear() {
        this.message = null;
        // Starts as a shared empty array rather than null; mergeFrom grows it by copying into a
        // larger one.
        this.targetFilter = SessionProperty.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.message != null) {
            output.writeMessage(1, this.message);
        }
        // Each property is its own field 2 entry. Null elements are dropped, so the count written
        // can be below the array length.
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (SessionProperty element : this.targetFilter) {
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.message);
        }
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (SessionProperty element : this.targetFilter) {
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    public WorldChatNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // 10 is field 1 and 18 is field 2, both length-delimited. Other tags are skipped until
            // a skip returns false.
            if (tag != 10) {
                if (tag == 18) {
                    // Counts back-to-back field 2 entries ahead without consuming them, so the
                    // array grows once. With 1 existing filter and 2 entries ahead, the new length
                    // is 3.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    SessionProperty[] newArray = new SessionProperty[((this.targetFilter == null ? 0 : this.targetFilter.length) + arrayLength)];
                    int i = 0;
                    if (this.targetFilter != null) {
                        i = this.targetFilter.length;
                        System.arraycopy(this.targetFilter, 0, newArray, 0, i);
                    }
                    // Reads all but the last entry, consuming the following field 2 tag after
                    // each. The last one is read below without a tag, so the outer loop's readTag
                    // sees the next field.
                    while (i < newArray.length - 1) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        i++;
                    }
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    this.targetFilter = newArray;
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                if (this.message == null) {
                    this.message = new Message();
                }
                input.readMessage(this.message);
            }
        }
    }

    public static WorldChatNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new WorldChatNtf(), data);
    }

    public static WorldChatNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new WorldChatNtf().mergeFrom(input);
    }
}
