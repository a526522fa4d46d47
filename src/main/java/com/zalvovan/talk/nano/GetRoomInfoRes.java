/*
 * Protocol buffer nano message carrying an integer error code, a list of room info records, a list
 * of room IDs that failed and a list of integer failure reasons. writeTo and computeSerializedSize
 * walk the fields in the same order under the same skip rules, so the size reported matches the
 * bytes written. mergeFrom is the inverse: it dispatches on each wire tag and appends repeated
 * values to any arrays already present. The constructor and clear set the default state, and each
 * parseFrom builds a fresh instance and merges input into it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetRoomInfoRes extends MessageNano {
    /**
     * Shared zero-length array, created once on demand; volatile so a thread that sees it non-null
     * also sees a fully built array.
     */
    private static volatile GetRoomInfoRes[] _emptyArray;
    public int error;
    public RoomInfo[] roomInfo;
    public RoomID[] failedRoomId;
    public int[] failedReason;

    /**
     * Double-checked lazy initialisation under the library-wide lock: the outer null test avoids
     * locking on later calls, and the inner one stops two threads that both passed the outer test
     * from each creating an array.
     */
    public static GetRoomInfoRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetRoomInfoRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetRoomInfoRes() {
        clear();
    }

    /**
     * Resets every field to its default, with shared empty arrays rather than null, so callers can
     * read lengths without null checks. Setting cachedSize to -1 marks the serialized size as
     * unknown so it is recomputed after changes. Returns this for chaining.
     */
    public GetRoomInfoRes clear() {
        error = 0;
        roomInfo = RoomInfo.emptyArray();
        failedRoomId = RoomID.emptyArray();
        failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is not written; a reader that finds no field 1 leaves error at
        // 0, so the round trip still holds.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomInfo != null && this.roomInfo.length > 0) {
            for (int i = 0; i < this.roomInfo.length; i++) {
                RoomInfo element = this.roomInfo[i];
                // Null slots are skipped rather than written, and computeSerializedSize skips them
                // the same way.
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        if (this.failedRoomId != null && this.failedRoomId.length > 0) {
            for (int i = 0; i < this.failedRoomId.length; i++) {
                RoomID element = this.failedRoomId[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // Reasons are written unpacked: each value gets its own field 4 tag, which mergeFrom reads
        // under case 32.
        if (this.failedReason != null && this.failedReason.length > 0) {
            for (int i = 0; i < this.failedReason.length; i++) {
                output.writeInt32(4, this.failedReason[i]);
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must count exactly the bytes writeTo produces, with the same conditions per field; any
        // mismatch makes the cached size disagree with the output.
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Tag byte plus varint, e.g. error 5 costs 1 + 1 = 2 bytes; a negative value is
            // sign-extended to a 10-byte varint.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomInfo != null && this.roomInfo.length > 0) {
            for (int i = 0; i < this.roomInfo.length; i++) {
                RoomInfo element = this.roomInfo[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        if (this.failedRoomId != null && this.failedRoomId.length > 0) {
            for (int i = 0; i < this.failedRoomId.length; i++) {
                RoomID element = this.failedRoomId[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (this.failedReason != null && this.failedReason.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.failedReason.length; i++) {
                int element = this.failedReason[i];
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(element);
            }
            size += dataSize;
            // One more byte per element for its tag, since field 4 with varint wire type encodes
            // as the single byte 32. Example: reasons {1, 300} give data 1 + 2 = 3 bytes plus 2
            // tag bytes, 5 in total.
            size += this.failedReason.length * 1;
        }
        return size;
    }

    @Override
    public GetRoomInfoRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag is the field number shifted left three bits with the wire type in the low
            // bits, so 8, 18, 26 and 32 are fields 1 to 4, and 34 is field 4 in packed,
            // length-delimited form. Zero means end of input.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    this.error = input.readInt32();
                    continue;
                }
                case 18: {
                    // Counts the consecutive copies of this tag starting here, the current one
                    // included, so the array grows once rather than per element.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    // New elements go after any already present, so merging twice concatenates the
                    // lists instead of replacing them.
                    int i = this.roomInfo == null ? 0 : this.roomInfo.length;
                    RoomInfo[] newArray = new RoomInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomInfo, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the repeated tag in front of the next element; the count above
                        // guarantees it is tag 18 again.
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new RoomInfo();
                    // No tag is read after the final element, because the tag that follows belongs
                    // to another field and must reach the main loop's switch.
                    input.readMessage(newArray[i]);
                    this.roomInfo = newArray;
                    continue;
                }
                case 26: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.failedRoomId == null ? 0 : this.failedRoomId.length;
                    RoomID[] newArray = new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedRoomId, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    this.failedRoomId = newArray;
                    continue;
                }
                case 32: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        // Unpacked form: one value per tag, filled with the same count-then-fill
                        // pattern as the message lists.
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readInt32();
                    this.failedReason = newArray;
                    continue;
                }
                case 34: {
                    // Packed form: a byte length followed by back-to-back varints, and pushLimit
                    // stops reads at the end of that block.
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    // First pass to compute array length.
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // The block gives a byte length, not an element count, so values are counted
                    // first; e.g. 3 bytes holding 1 and 300 count as 2.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    // Back to the block start so the second pass reads the same values into the
                    // array.
                    input.rewindToPosition(startPos);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.failedReason = newArray;
                    // Restores the outer limit so parsing continues with the rest of the message.
                    input.popLimit(limit);
                    continue;
                }
                default: {
                    // Unknown fields are skipped; false means an end-group tag was reached, which
                    // ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }
        }
    }

    public static GetRoomInfoRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Parses a whole byte array; the library throws InvalidProtocolBufferNanoException if the
        // bytes are not a well-formed message.
        return MessageNano.mergeFrom(new GetRoomInfoRes(), data);
    }

    public static GetRoomInfoRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        // Reads until the input reports tag 0 or an end-group tag ends the message.
        return new GetRoomInfoRes().mergeFrom(input);
    }
}
