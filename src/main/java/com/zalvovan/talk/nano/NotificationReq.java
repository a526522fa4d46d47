/*
 * Holds a notification request as a protocol buffer message and converts it to and from the wire
 * format. clear sets every field to its default. writeTo emits only the fields that differ from
 * those defaults, and computeSerializedSize adds up the same fields under the same conditions, so
 * the size an enclosing writer prefixes matches the bytes written. mergeFrom reads tags until the
 * input ends: it overwrites scalar fields, merges into nested messages already present and appends
 * to the two repeated arrays. The parseFrom methods run mergeFrom on a freshly cleared instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;

import java.io.IOException;

public final class NotificationReq extends MessageNano {
    /**
     * Shared zero-length array built on first use by emptyArray; volatile so that a thread seeing
     * it non-null also sees the finished array.
     */
    private static volatile NotificationReq[] _emptyArray;
    public String worldId;
    public RoomID roomId;
    public ChannelID channelId;
    public SessionInfo[] users;
    public Message message;
    public SessionProperty[] targetFilter;
    public boolean saveMessages;
    public int ttl;

    /**
     * Double-checked lazy initialisation under the library-wide lock. The outer test avoids
     * locking once the array exists, and the inner test stops two racing threads from each
     * building one.
     */
    public static NotificationReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new NotificationReq[0];
            }
        }
        return _emptyArray;
    }

    public NotificationReq() {
        // Starting from clear means a new message begins with empty strings and arrays rather than
        // null, which writeTo relies on when it calls equals on worldId.
        clear();
    }

    public NotificationReq clear() {
        worldId = "";
        roomId = null;
        channelId = null;
        users = SessionInfo.emptyArray();
        message = null;
        targetFilter = SessionProperty.emptyArray();
        saveMessages = false;
        ttl = 0;
        // -1 marks the cached size as unknown, so the next size query recomputes it instead of
        // reusing a value from before the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Default values are skipped, so a field left at "", null, false or 0 is absent on the
        // wire and reads back as the same default.
        if (!worldId.equals("")) {
            output.writeString(1, worldId);
        }
        if (roomId != null) {
            output.writeMessage(2, roomId);
        }
        if (channelId != null) {
            output.writeMessage(3, channelId);
        }
        // Null slots are skipped, so fewer field-4 entries than users.length may be written.
        if (users != null && users.length > 0) {
            for (int i = 0; i < users.length; i++) {
                SessionInfo element = users[i];
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        if (message != null) {
            output.writeMessage(5, message);
        }
        if (targetFilter != null && targetFilter.length > 0) {
            for (int i = 0; i < targetFilter.length; i++) {
                SessionProperty element = targetFilter[i];
                if (element != null) {
                    output.writeMessage(6, element);
                }
            }
        }
        if (saveMessages) {
            output.writeBool(7, saveMessages);
        }
        // ttl is written as a signed int32 varint, so a negative value takes ten bytes on the
        // wire.
        if (ttl != 0) {
            output.writeInt32(8, ttl);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // This method must test exactly the same conditions as writeTo. If the two disagree, the
        // length prefix written for this message by an enclosing writer no longer matches its
        // body.
        int size = super.computeSerializedSize();
        if (!worldId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, worldId);
        }
        if (roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, roomId);
        }
        if (channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, channelId);
        }
        if (users != null && users.length > 0) {
            for (int i = 0; i < users.length; i++) {
                SessionInfo element = users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        if (message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(5, message);
        }
        if (targetFilter != null && targetFilter.length > 0) {
            for (int i = 0; i < targetFilter.length; i++) {
                SessionProperty element = targetFilter[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                }
            }
        }
        if (saveMessages) {
            size += CodedOutputByteBufferNano.computeBoolSize(7, saveMessages);
        }
        if (ttl != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(8, ttl);
        }
        return size;
    }

    @Override
    public NotificationReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Each tag is the field number times 8 plus the wire type, so 10 is field 1
            // length-delimited and 64 is field 8 varint. readTag yields 0 once the input is
            // exhausted.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped; the helper returns false on an end-group tag,
                    // which ends this message's parse.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // A later occurrence of a singular string replaces the earlier value.
                    worldId = input.readString();
                    break;
                }
                case 18: {
                    // An existing nested object is reused, so a second field-2 entry merges into
                    // it rather than replacing it.
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    break;
                }
                case 26: {
                    if (channelId == null) {
                        channelId = new ChannelID();
                    }
                    input.readMessage(channelId);
                    break;
                }
                case 34: {
                    // Counts how many consecutive field-4 entries start here without consuming
                    // them, so the array is grown once for the whole run.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    // Merging appends: users already present stay in front of the new ones.
                    int i = users == null ? 0 : users.length;
                    SessionInfo[] newArray = new SessionInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(users, 0, newArray, 0, i);
                    }
                    // Every element but the last is followed by a readTag that consumes the next,
                    // identical tag. For example, with 2 existing users and 3 incoming entries the
                    // array has 5 slots: slots 2 and 3 are read inside the loop, and slot 4 is
                    // read after it.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new SessionInfo();
                    input.readMessage(newArray[i]);
                    users = newArray;
                    break;
                }
                case 42: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    break;
                }
                case 50: {
                    // Same run-length append as for users, applied to field 6.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    int i = targetFilter == null ? 0 : targetFilter.length;
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(targetFilter, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    targetFilter = newArray;
                    break;
                }
                case 56: {
                    saveMessages = input.readBool();
                    break;
                }
                case 64: {
                    ttl = input.readInt32();
                    break;
                }
            }
        }
    }

    public static NotificationReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // MessageNano.mergeFrom reads the whole byte array and reports malformed or truncated data
        // as InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new NotificationReq(), data);
    }

    public static NotificationReq parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        // Reads until the stream's end or an end-group tag; I/O and format errors surface as
        // IOException.
        return new NotificationReq().mergeFrom(input);
    }
}
