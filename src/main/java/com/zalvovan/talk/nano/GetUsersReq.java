/*
 * Holds a repeated list of UserInfo messages and moves it to and from the protobuf nano wire
 * format under field 1. writeTo emits each non-null user as a length-prefixed message, and
 * computeSerializedSize sums the same entries. mergeFrom gathers each run of consecutive field-1
 * entries into one larger array appended after the existing users.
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
 * Request for the info of a repeated list of users (field 1).
 */
public final class GetUsersReq extends MessageNano {

    /**
     * Shared zero-length array made once under the library's lazy-init lock.
     */
    private static volatile GetUsersReq[] _emptyArray;
    /**
     * A fresh or cleared instance holds the shared empty UserInfo array here, not null.
     */
    public UserInfo[] users;

    public static GetUsersReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetUsersReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetUsersReq() {
        clear();
    }

    public GetUsersReq clear() {
        users = UserInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Each entry gets its own tag and length, so three users produce three field-1 records;
        // null slots are left out.
        if (users != null && users.length > 0) {
            for (int i = 0; i < users.length; i++) {
                UserInfo element = users[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Has to follow writeTo's null checks exactly, or a length prefix computed from this size
        // would disagree with the bytes written.
        if (users != null && users.length > 0) {
            for (int i = 0; i < users.length; i++) {
                UserInfo element = users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetUsersReq mergeFrom(CodedInputByteBufferNano input)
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
                    // Tag 10 is (1<<3)|2, field 1 length-delimited; this counts how many such
                    // entries follow in a row, the current one included, and restores the read
                    // position afterwards.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    // For example, 1 user held and 2 consecutive tags give a 3-slot array, with
                    // slots 1 and 2 read from the input.
                    int i = users == null ? 0 : users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(users, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Steps over the next tag 10 so the next element's payload is read
                        // directly.
                        input.readTag();
                    }
                    // Reading the final element without a readTag lets the outer loop see whatever
                    // tag follows the run.
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    users = newArray;
                    break;
                }
            }
        }
    }

    public static GetUsersReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetUsersReq(), data);
    }

    public static GetUsersReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetUsersReq().mergeFrom(input);
    }
}
