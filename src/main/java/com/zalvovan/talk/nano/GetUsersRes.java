/*
 * Protocol buffer nano message holding an integer error code, a list of user records, a list of
 * user records that failed and a parallel-looking list of integer reasons. Serialization writes
 * fields 1 to 4 in order, skipping default or null values, and computeSerializedSize mirrors it
 * byte for byte so the cached size stays correct. Parsing reads tags until end of input, growing
 * the three arrays by appending and accepting the reasons both one per tag and as a packed block.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetUsersRes extends MessageNano {
    /**
     * Lazily created zero-length array shared by every caller; volatile for safe publication
     * across threads.
     */
    private static volatile GetUsersRes[] _emptyArray;
    public int error;
    public UserInfo[] users;
    public UserInfo[] failedUsers;
    public int[] failedReasons;

    /**
     * Checks once without the lock for speed and again inside it, so only one array is ever
     * stored.
     */
    public static GetUsersRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetUsersRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetUsersRes() {
        clear();
    }

    /**
     * Restores defaults and marks the cached size as unknown with -1; arrays become shared empty
     * arrays, never null. Also called by the constructor, so a new object starts in this state.
     */
    public GetUsersRes clear() {
        error = 0;
        users = UserInfo.emptyArray();
        failedUsers = UserInfo.emptyArray();
        failedReasons = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Default zero is omitted from the output, and computeSerializedSize applies the same
        // test.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                // Null entries are left out, so the written count can be smaller than the array
                // length.
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        if (this.failedUsers != null && this.failedUsers.length > 0) {
            for (int i = 0; i < this.failedUsers.length; i++) {
                UserInfo element = this.failedUsers[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // Each reason is written with its own tag 32 rather than as a packed block.
        if (this.failedReasons != null && this.failedReasons.length > 0) {
            for (int i = 0; i < this.failedReasons.length; i++) {
                output.writeInt32(4, this.failedReasons[i]);
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        // Adds up the same fields under the same conditions as writeTo, so both agree on the byte
        // count.
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        if (this.failedUsers != null && this.failedUsers.length > 0) {
            for (int i = 0; i < this.failedUsers.length; i++) {
                UserInfo element = this.failedUsers[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (this.failedReasons != null && this.failedReasons.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.failedReasons.length; i++) {
                int element = this.failedReasons[i];
                // Varint length of the value alone: 1 byte for 0 to 127, 2 bytes for 128 to 16383,
                // 10 bytes for any negative number.
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(element);
            }
            size += dataSize;
            // The field 4 varint tag is the single byte 32, so each element adds one byte; three
            // reasons {0, 200, -1} give 1 + 2 + 10 = 13 data bytes plus 3 tag bytes.
            size += this.failedReasons.length * 1;
        }
        return size;
    }

    public GetUsersRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 8 is field 1, 18 and 26 are length-delimited fields 2 and 3, 32 is field 4
            // unpacked and 34 is field 4 packed; 0 marks the end.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    this.error = input.readInt32();
                    continue;
                }
                case 18: {
                    // Looks ahead to count how many tag 18 entries follow in a row, including this
                    // one, then rewinds.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    // Fills all but the last new slot, consuming the tag between elements;
                    // existing entries before index i stay as copied.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new UserInfo();
                    // The tag after the last element is left for the main loop, so the next field
                    // is dispatched normally.
                    input.readMessage(newArray[i]);
                    this.users = newArray;
                    continue;
                }
                case 26: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.failedUsers == null ? 0 : this.failedUsers.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedUsers, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.failedUsers = newArray;
                    continue;
                }
                case 32: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                    // Old reasons are kept and new ones appended, matching how the message arrays
                    // merge.
                    int i = this.failedReasons == null ? 0 : this.failedReasons.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReasons, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readInt32();
                    this.failedReasons = newArray;
                    continue;
                }
                case 34: {
                    int length = input.readRawVarint32();
                    // Limits reading to the packed block's length; the returned value is the old
                    // limit, restored by popLimit.
                    int limit = input.pushLimit(length);
                    // First pass to compute array length.
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // Counting pass: reads and discards values until the block is used up, since
                    // only its byte length is known.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    // Rewinds so the values counted above can be read again into the array.
                    input.rewindToPosition(startPos);
                    int i = this.failedReasons == null ? 0 : this.failedReasons.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReasons, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.failedReasons = newArray;
                    input.popLimit(limit);
                    continue;
                }
                default: {
                    // Skips fields this class does not know; a false result comes from an
                    // end-group tag and stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }
        }
    }

    public static GetUsersRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Wraps the bytes and merges them into a new instance; malformed data raises
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new GetUsersRes(), data);
    }

    public static GetUsersRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        // Parses from a stream that is already positioned at the start of this message.
        return new GetUsersRes().mergeFrom(input);
    }
}
