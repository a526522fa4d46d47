/*
 * Carries a response with an int32 error code and one nested NotificationInfo message, encoded as
 * protobuf fields 1 and 2. Each field is written only when it differs from its default, and
 * computeSerializedSize adds exactly those fields so the size matches writeTo. mergeFrom reads
 * fields until the input ends and merges a repeated field-2 entry into the NotificationInfo
 * already held.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class NotificationSummaryRes extends MessageNano {
    /**
     * Shared zero-length array, created lazily under the library lock by emptyArray.
     */
    private static volatile NotificationSummaryRes[] _emptyArray;
    public int error;
    public NotificationInfo notificationInfo;

    public static NotificationSummaryRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new NotificationSummaryRes[0];
            }
        }
        return _emptyArray;
    }

    public NotificationSummaryRes() {
        clear();
    }

    public NotificationSummaryRes clear() {
        error = 0;
        notificationInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An error of 0 is not written, so a zero code and an absent code read back the same.
        if (error != 0) {
            output.writeInt32(1, error);
        }
        if (notificationInfo != null) {
            output.writeMessage(2, notificationInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Mirrors writeTo's conditions so the computed size matches the bytes written.
        if (error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, error);
        }
        if (notificationInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, notificationInfo);
        }
        return size;
    }

    @Override
    public NotificationSummaryRes mergeFrom(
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
                // Tag 8 is field 1 as a varint; 18 is field 2, length-delimited.
                case 8: {
                    error = input.readInt32();
                    break;
                }
                case 18: {
                    // An existing NotificationInfo is reused, so repeated field-2 entries merge
                    // into one object.
                    if (notificationInfo == null) {
                        notificationInfo = new NotificationInfo();
                    }
                    input.readMessage(notificationInfo);
                    break;
                }
            }
        }
    }

    public static NotificationSummaryRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance; malformed data raises
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new NotificationSummaryRes(), data);
    }

    public static NotificationSummaryRes parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new NotificationSummaryRes().mergeFrom(input);
    }
}
