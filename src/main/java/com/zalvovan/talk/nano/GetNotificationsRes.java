/*
 * Reply with an int32 error (field 1), an int32 notice type (field 2) and a list of notice
 * messages, each its own field-3 sub-message, in the nano wire format. writeTo emits the two
 * integers only when nonzero, then every non-null message in order, and computeSerializedSize sums
 * the same pieces under the same tests. mergeFrom overwrites error and type with the last values
 * read and appends message runs to those already held, so messages grows across merges.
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
 * Reply with an error (1), the notice type (2) and the repeated notice messages (3).
 */
public final class GetNotificationsRes extends MessageNano {

    private static volatile GetNotificationsRes[] _emptyArray;
    public int error;
    public int type;
    public Message[] messages;

    public static GetNotificationsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetNotificationsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetNotificationsRes() {
        clear();
    }

    public GetNotificationsRes clear() {
        error = 0;
        type = 0;
        // Starts as the shared empty array, so messages is non-null after clear and an empty reply
        // reads as length 0.
        messages = Message.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        // type 0 looks the same on the wire as a missing type, since both leave the field out.
        if (type != 0) {
            output.writeInt32(2, type);
        }
        if (messages != null && messages.length > 0) {
            for (int i = 0; i < messages.length; i++) {
                Message element = messages[i];
                if (element != null) {
                    output.writeMessage(3, element);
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
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        }
        if (messages != null && messages.length > 0) {
            for (int i = 0; i < messages.length; i++) {
                Message element = messages[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetNotificationsRes mergeFrom(CodedInputByteBufferNano input)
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
                case 16: {
                    type = input.readInt32();
                    break;
                }
                // Tag 26 is (3 << 3) | 2: field 3, length-delimited.
                case 26: {
                    // Counts the back-to-back field-3 entries starting here. The input is rewound
                    // after counting, so the reads below start at this entry's length.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = messages == null ? 0 : messages.length;
                    // With 1 message held and 2 arriving, the new array has 3 slots: slot 0 is
                    // copied and slots 1 and 2 are parsed.
                    Message[] newArray = new Message[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(messages, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Message();
                        input.readMessage(newArray[i]);
                        // Skips the tag 26 that sits between consecutive entries.
                        input.readTag();
                    }
                    // Reading the last entry without its following tag hands that tag to the outer
                    // loop. It may be another field, or 0 at the end of input.
                    newArray[i] = new Message();
                    input.readMessage(newArray[i]);
                    messages = newArray;
                    break;
                }
            }
        }
    }

    public static GetNotificationsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetNotificationsRes(), data);
    }

    public static GetNotificationsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetNotificationsRes().mergeFrom(input);
    }
}
