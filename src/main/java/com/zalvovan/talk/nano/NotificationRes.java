/*
 * Carries a response with an int32 error code, a repeated list of SessionInfo messages and a
 * repeated list of int32 values, and converts it to and from the protobuf wire format. writeTo and
 * computeSerializedSize walk the fields in field-number order under the same default-skipping
 * conditions, and clear resets everything, including the cached size. mergeFrom appends to both
 * repeated arrays. It accepts the int32 list either unpacked, with one key per value, or packed,
 * as one length-prefixed block.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;

import java.io.IOException;

public final class NotificationRes extends MessageNano {
    /**
     * Shared zero-length array created lazily by emptyArray; volatile so the published array is
     * seen fully built.
     */
    private static volatile NotificationRes[] _emptyArray;
    public int error;
    public SessionInfo[] failedUser;
    public int[] failedReason;

    public static NotificationRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new NotificationRes[0];
            }
        }
        return _emptyArray;
    }

    public NotificationRes() {
        clear();
    }

    public NotificationRes clear() {
        error = 0;
        failedUser = SessionInfo.emptyArray();
        // Uses the library's shared empty int array instead of null as the default for the list.
        failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (failedUser != null && failedUser.length > 0) {
            for (int i = 0; i < failedUser.length; i++) {
                SessionInfo element = failedUser[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        // failedReason is written unpacked: one tag-24 key goes before every value, and zero
        // values are written too.
        if (failedReason != null && failedReason.length > 0) {
            for (int i = 0; i < failedReason.length; i++) {
                output.writeInt32(3, failedReason[i]);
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
        if (failedUser != null && failedUser.length > 0) {
            for (int i = 0; i < failedUser.length; i++) {
                SessionInfo element = failedUser[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        if (failedReason != null && failedReason.length > 0) {
            // The unpacked size is the varint length of each value plus one byte per key, because
            // the key for field 3 fits in a single byte. For example, values 1 and 300 take 1 + 2
            // data bytes and 2 key bytes, 5 in total.
            int dataSize = 0;
            for (int i = 0; i < failedReason.length; i++) {
                int element = failedReason[i];
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(element);
            }
            size += dataSize;
            size += 1 * failedReason.length;
        }
        return size;
    }

    @Override
    public NotificationRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 8 is field 1 varint and 18 is field 2 length-delimited. Field 3 arrives either
            // as 24 (varint) or as 26 (length-delimited, packed).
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
                    // Counts consecutive field-2 entries ahead of time so existing failedUser
                    // entries are copied once and the new ones appended after them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = failedUser == null ? 0 : failedUser.length;
                    SessionInfo[] newArray = new SessionInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedUser, 0, newArray, 0, i);
                    }
                    // Each element but the last is followed by a readTag that consumes the
                    // identical next key; the outer loop reads the key after the last element.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new SessionInfo();
                    input.readMessage(newArray[i]);
                    failedUser = newArray;
                    break;
                }
                case 24: {
                    // The unpacked path appends the run of consecutive tag-24 values in the same
                    // way as failedUser.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
                    int i = failedReason == null ? 0 : failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readInt32();
                    failedReason = newArray;
                    break;
                }
                case 26: {
                    // The packed path reads the block's byte length and sets a limit, so the reads
                    // below stop at the block's end.
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // A first pass only counts values, because varints vary in length and the byte
                    // count alone does not give the count. For example, a 3-byte block holding 1
                    // and 300 counts 2. The position is then rewound for the pass that stores
                    // them.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = failedReason == null ? 0 : failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    failedReason = newArray;
                    // Restores the enclosing limit; otherwise the rest of the message would be cut
                    // off at this block's end.
                    input.popLimit(limit);
                    break;
                }
            }
        }
    }

    public static NotificationRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance; malformed data raises
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new NotificationRes(), data);
    }

    public static NotificationRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationRes().mergeFrom(input);
    }
}
