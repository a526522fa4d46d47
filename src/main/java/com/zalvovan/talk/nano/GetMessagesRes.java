/*
 * Response message with an int32 error (1), an optional RoomID (2) and a repeated Message list
 * (3), encoded and decoded in the protobuf nano format. Encoding emits non-default scalars, a
 * non-null room, and one length-delimited entry per non-null element of messages, and
 * computeSerializedSize adds up the same entries. Decoding loops over tags: it overwrites error,
 * merges into roomId, and appends each run of field-3 entries to messages. The parseFrom helpers
 * decode into a new instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetMessagesRes extends MessageNano {

    /**
     * Single shared zero-length array, created lazily under the library's init lock.
     */
    private static volatile GetMessagesRes[] _emptyArray;

    public static GetMessagesRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetMessagesRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public int error;

    public RoomID roomId;

    public Message[] messages;

    public GetMessagesRes() {
        clear();
    }

    public GetMessagesRes clear() {
        error = 0;
        roomId = null;
        // Defaults to the shared empty array rather than null; writeTo and the size code accept
        // either.
        messages = Message.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (roomId != null) {
            output.writeMessage(2, roomId);
        }
        // Elements are written one by one under field 3, in array order; null elements are skipped
        // and are not recreated on decode.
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
        // The conditions and field order here must match writeTo exactly, or the bytes written
        // will differ from the size reported.
        int size = super.computeSerializedSize();
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, roomId);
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
    public GetMessagesRes mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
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
                // tag = 1, wiretype = varint, length = variable (int32)
                case 8: {
                    error = input.readInt32();
                    break;
                }
                // tag = 2, wiretype = length-delimited
                case 18: {
                    // Merging into an existing RoomID means two field-2 entries combine rather
                    // than the second replacing the first.
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
                // tag = 3, wiretype = length-delimited
                case 26: {
                    // Returns the length of the run of consecutive tag-26 entries, counting the
                    // current one, so one allocation covers the whole run.
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 26);
                    // Existing elements are kept, so further runs of field 3 append instead of
                    // replacing earlier messages.
                    int i = messages == null ? 0 : messages.length;
                    Message[] newArray =
                            new Message[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(messages, 0, newArray, 0, i);
                    }
                    // For example, with no messages yet and a run of 2, i starts at 0 and newArray
                    // has 2 slots; the loop reads index 0 and then its following tag, and index 1
                    // is read after the loop, leaving the next tag for the outer readTag.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Message();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag().
                    newArray[i] = new Message();
                    input.readMessage(newArray[i]);
                    messages = newArray;
                    break;
                }

            }
        }
    }

    /**
     * Bad input surfaces as InvalidProtocolBufferNanoException; messages starts empty because the
     * instance is new.
     */
    public static GetMessagesRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetMessagesRes(), data);
    }

    public static GetMessagesRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetMessagesRes().mergeFrom(input);
    }
}
