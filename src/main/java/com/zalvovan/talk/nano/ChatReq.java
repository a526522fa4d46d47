/*
 * Carries a room ID, a nested Message, an int32 ttl and a push header string, and converts them to
 * and from protobuf wire format with the nano runtime. clear() sets the defaults. writeTo and
 * computeSerializedSize apply the same field checks in the same order, so the size the base class
 * caches matches the bytes actually written. mergeFrom reads the fields back tag by tag until the
 * input ends. A field left at its default (null, 0 or the empty string) is not written, so a
 * parsed copy comes back with that same default.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ChatReq extends MessageNano {
    /**
     * Shared zero-length array built on the first call. The volatile field plus the second null
     * check inside the lock means only one instance is created and no thread sees a half-built
     * one.
     */
    private static volatile ChatReq[] _emptyArray;
    public RoomID roomId;
    public Message message;
    public int ttl;
    public String pushHeader;

    public static ChatReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatReq() {
        clear();
    }

    public ChatReq clear() {
        roomId = null;
        message = null;
        ttl = 0;
        pushHeader = "";
        // -1 marks the cached size as stale, so the next size query calls computeSerializedSize
        // again instead of reusing a value from before the reset.
        cachedSize = -1;
        return this;
    }
    
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (roomId != null) {
            output.writeMessage(1, roomId);
        }
        if (message != null) {
            output.writeMessage(2, message);
        }
        if (ttl != 0) {
            output.writeInt32(3, ttl);
        }
        // pushHeader must not be null here: clear() sets it to "", but a caller who assigns null
        // makes equals throw NullPointerException.
        if (!pushHeader.equals("")) {
            output.writeString(99, pushHeader);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, roomId);
        }
        if (message != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, message);
        }
        if (ttl != 0) {
            size += CodedOutputByteBufferNano
                    .computeInt32Size(3, ttl);
        }
        if (!pushHeader.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(99, pushHeader);
        }
        return size;
    }

    @Override
    public ChatReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). A roomId already present is
                // merged into rather than replaced.
                case 10: {
                    if (roomId == null) {
                        roomId = new RoomID();
                    }
                    input.readMessage(roomId);
                    continue;
                }
                case 18: {
                    if (message == null) {
                        message = new Message();
                    }
                    input.readMessage(message);
                    continue;
                }
                case 24: {
                    // A later ttl value on the wire overwrites an earlier one.
                    ttl = input.readInt32();
                    continue;
                }
                // 794 is field 99 as length-delimited (99 << 3 | 2), so this tag takes two varint
                // bytes on the wire.
                case 794: {
                    pushHeader = input.readString();
                    continue;
                }
            }
            // Unrecognised tags are skipped. parseUnknownField returns false only for an end-group
            // tag, which ends this message with the fields read so far.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public static ChatReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatReq(), data);
    }

    public static ChatReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatReq().mergeFrom(input);
    }
}
