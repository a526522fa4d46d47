/*
 * Holds a repeated list of UserInfo, a RoomInfo, a boolean flag and a push header string, in
 * protobuf wire form via the nano runtime. clear() points user at the shared empty UserInfo array
 * rather than null, so an empty list and a fresh object look alike. writeTo and
 * computeSerializedSize walk the same fields with the same null and default checks. mergeFrom
 * appends parsed users to whatever array is already present rather than replacing it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class CreateRoomReq extends MessageNano {
    private static volatile CreateRoomReq[] _emptyArray;
    public UserInfo[] user;
    public RoomInfo roomInfo;
    public boolean failUnlessAllSuccess;
    public String pushHeader;

    public static CreateRoomReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new CreateRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public CreateRoomReq() {
        clear();
    }

    public CreateRoomReq clear() {
        // Shared zero-length array. mergeFrom swaps in a newly allocated array rather than writing
        // into this one.
        user = UserInfo.emptyArray();
        roomInfo = null;
        failUnlessAllSuccess = false;
        pushHeader = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each non-null element becomes its own field-1 record. Null entries are skipped both here
        // and in computeSerializedSize, so the counted size still matches the output.
        if (user != null && user.length > 0) {
            for (com.zalvovan.talk.nano.UserInfo element : user) {
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        if (roomInfo != null) {
            output.writeMessage(2, roomInfo);
        }
        // false is the default and is left off the wire.
        if (failUnlessAllSuccess != false) {
            output.writeBool(3, failUnlessAllSuccess);
        }
        if (!pushHeader.equals("")) {
            output.writeString(99, pushHeader);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (user != null && user.length > 0) {
            for (com.zalvovan.talk.nano.UserInfo element : user) {
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(1, element);
                }
            }
        }
        if (roomInfo != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, roomInfo);
        }
        if (failUnlessAllSuccess != false) {
            size += CodedOutputByteBufferNano
                    .computeBoolSize(3, failUnlessAllSuccess);
        }
        if (!pushHeader.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(99, pushHeader);
        }
        return size;
    }

    @Override
    public CreateRoomReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    int arrayLength = 0;
                    // Counts how many tag-10 records sit back to back from here, including the one
                    // whose tag was just read, then rewinds so they can be read in turn.
                    arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = user == null ? 0 : user.length;
                    com.zalvovan.talk.nano.UserInfo[] newArray = new com.zalvovan.talk.nano.UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(user, 0, newArray, 0, i);
                    }
                    // Each pass reads one UserInfo and then consumes the next tag, already known
                    // to be 10. The last record is read after the loop without reading a tag,
                    // leaving that tag for the read at the top of the outer loop. Example: 2
                    // existing users and 3 consecutive records give a 5-slot array; the loop fills
                    // slots 2 and 3, and slot 4 is filled below.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new com.zalvovan.talk.nano.UserInfo();
                    input.readMessage(newArray[i]);
                    user = newArray;
                    continue;
                }
                case 18: {
                    if (roomInfo == null) {
                        roomInfo = new RoomInfo();
                    }
                    input.readMessage(roomInfo);
                    continue;
                }
                case 24: {
                    // The flag is read as a varint (tag 24, field 3), and the last occurrence
                    // wins.
                    failUnlessAllSuccess = input.readBool();
                    continue;
                }
                // Field 99, length-delimited (99 << 3 | 2). A later header replaces an earlier
                // one.
                case 794: {
                    pushHeader = input.readString();
                    continue;
                }
            }
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public static CreateRoomReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CreateRoomReq(), data);
    }

    public static CreateRoomReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new CreateRoomReq().mergeFrom(input);
    }
}
