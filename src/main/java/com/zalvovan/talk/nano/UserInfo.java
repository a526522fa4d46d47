/*
 * Describes a user with any number of SessionInfo entries in field 1, string fields 2 to 4 and an
 * int32 type in field 5. Writing emits each non-null session as its own field-1 entry, then each
 * string or number that is not empty or zero. The size pass follows the same rules so the totals
 * agree. Parsing grows the session array one run of consecutive entries at a time and appends to
 * any sessions already present, so merging twice accumulates sessions.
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

/**
 * A talk user: repeated sessions (1), gameCode (2), gpid (3), extraData (4) and type (5).
 */
public final class UserInfo extends MessageNano {

    /**
     * Shared zero-length array, created once under the library's lock.
     */
    private static volatile UserInfo[] _emptyArray;
    /**
     * Never null after clear; holds sessions in wire order, and the write and size passes skip
     * null slots.
     */
    public SessionInfo[] session;
    public String gameCode;
    public String gpid;
    public String extraData;
    public int type;

    public static UserInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UserInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public UserInfo() {
        clear();
    }

    public UserInfo clear() {
        // Uses the shared empty SessionInfo array, so a cleared user has zero sessions without
        // allocating a new array.
        session = SessionInfo.emptyArray();
        gameCode = "";
        gpid = "";
        extraData = "";
        type = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Each session becomes a separate tagged entry; two sessions give two field-1 entries, and
        // a null slot is skipped and lost on round trip.
        if (session != null && session.length > 0) {
            for (int i = 0; i < session.length; i++) {
                SessionInfo element = session[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        if (!gameCode.equals("")) {
            output.writeString(2, gameCode);
        }
        if (!gpid.equals("")) {
            output.writeString(3, gpid);
        }
        if (!extraData.equals("")) {
            output.writeString(4, extraData);
        }
        // A zero type is omitted and reads back as zero.
        if (type != 0) {
            output.writeInt32(5, type);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must skip the same null slots and empty values as writeTo, or an enclosing length prefix
        // would be wrong.
        if (session != null && session.length > 0) {
            for (int i = 0; i < session.length; i++) {
                SessionInfo element = session[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        if (!gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, gameCode);
        }
        if (!gpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, gpid);
        }
        if (!extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, extraData);
        }
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, type);
        }
        return size;
    }

    @Override
    public UserInfo mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped; a tag the library cannot skip ends parsing with
                    // the fields read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Counts how many field-1 entries follow back to back, including the one whose
                    // tag was just read, then rewinds the input; three consecutive sessions give
                    // 3.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    // Existing sessions are kept and new ones appended: with 2 already held and a
                    // run of 3, the new array has 5 slots and filling starts at index 2.
                    int i = session == null ? 0 : session.length;
                    SessionInfo[] newArray = new SessionInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(session, 0, newArray, 0, i);
                    }
                    // Each entry but the last is followed by reading the next tag, which is the
                    // field-1 tag of the next run entry; with slots 2 to 4, indexes 2 and 3
                    // consume a tag after them.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The last entry of the run is read without consuming a following tag, so the
                    // outer loop reads that tag itself.
                    newArray[i] = new SessionInfo();
                    input.readMessage(newArray[i]);
                    // The array is replaced only after the whole run is read; a failure partway
                    // through leaves the earlier sessions unchanged.
                    session = newArray;
                    break;
                }
                // Tags 18, 26 and 34 are string fields 2 to 4, and tag 40 is field 5 as a varint;
                // later duplicates overwrite earlier values.
                case 18: {
                    gameCode = input.readString();
                    break;
                }
                case 26: {
                    gpid = input.readString();
                    break;
                }
                case 34: {
                    extraData = input.readString();
                    break;
                }
                case 40: {
                    type = input.readInt32();
                    break;
                }
            }
        }
    }

    public static UserInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new UserInfo, so sessions do not accumulate across
        // calls.
        return MessageNano.mergeFrom(new UserInfo(), data);
    }

    public static UserInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new UserInfo().mergeFrom(input);
    }
}
