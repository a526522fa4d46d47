/*
 * Describes a user's online state along with their session, user details and a list of room
 * references, and encodes it to and decodes it from the protocol buffer wire format. writeTo and
 * computeSerializedSize walk the same fields in ascending order and both skip false, null and null
 * array entries, so the computed size matches what is written. mergeFrom appends decoded rooms and
 * merges nested messages into existing instances, so clear() is needed before parsing into a
 * reused object.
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

public final class UserOnlineNtf extends MessageNano {
    private static volatile UserOnlineNtf[] _emptyArray;
    public boolean online;
    public RoomID[] roomId;
    public SessionInfo session;
    public UserInfo user;

    public static UserOnlineNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UserOnlineNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public UserOnlineNtf() {
        clear();
    }

    public UserOnlineNtf clear() {
        this.online = false;
        this.session = null;
        this.user = null;
        // An empty array rather than null, so rooms can be iterated after clear() without a null
        // check.
        this.roomId = RoomID.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.online) {
            output.writeBool(1, this.online);
        }
        if (this.session != null) {
            output.writeMessage(2, this.session);
        }
        if (this.user != null) {
            output.writeMessage(3, this.user);
        }
        // Each room is written as its own field 4 entry. Null elements are skipped, so a reader
        // can get fewer entries than the array length.
        if (this.roomId != null && this.roomId.length > 0) {
            for (RoomID element : this.roomId) {
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.online) {
            // A true flag costs two bytes: one tag byte and one value byte.
            size += CodedOutputByteBufferNano.computeBoolSize(1, this.online);
        }
        if (this.session != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.session);
        }
        if (this.user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.user);
        }
        if (this.roomId != null && this.roomId.length > 0) {
            for (RoomID element : this.roomId) {
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    public UserOnlineNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // 8 is field 1 as a varint; 18, 26 and 34 are fields 2, 3 and 4, all length-delimited.
            if (tag != 8) {
                if (tag != 18) {
                    if (tag == 26) {
                        if (this.user == null) {
                            this.user = new UserInfo();
                        }
                        input.readMessage(this.user);
                    } else if (tag == 34) {
                        // Counts how many field 4 entries follow back to back, starting with the
                        // current one, without consuming them. The new array holds the old rooms
                        // plus that many.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        RoomID[] newArray = new RoomID[((this.roomId == null ? 0 : this.roomId.length) + arrayLength)];
                        int i = 0;
                        if (this.roomId != null) {
                            i = this.roomId.length;
                            System.arraycopy(this.roomId, 0, newArray, 0, i);
                        }
                        // Each entry but the last is followed by readTag, which consumes the next
                        // field 4 tag. The last entry is read without it, so the outer loop reads
                        // the next tag itself. Example: 2 existing rooms and 3 consecutive entries
                        // give length 5; slots 2 and 3 are read here and slot 4 below.
                        while (i < newArray.length - 1) {
                            newArray[i] = new RoomID();
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        this.roomId = newArray;
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                } else {
                    if (this.session == null) {
                        this.session = new SessionInfo();
                    }
                    input.readMessage(this.session);
                }
            } else {
                this.online = input.readBool();
            }
        }
    }

    public static UserOnlineNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UserOnlineNtf(), data);
    }

    public static UserOnlineNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new UserOnlineNtf().mergeFrom(input);
    }
}
