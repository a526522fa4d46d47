/*
 * Holds a room reference with an update time and a join time, and converts it to and from the
 * protocol buffer wire format. writeTo and computeSerializedSize skip and include the same fields,
 * because a containing message writes the computed size as the length prefix before these bytes.
 * mergeFrom reads tags until the input ends and lays the values over the current state, so clear()
 * is what resets an instance before it is reused.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SimpleRoomInfo extends MessageNano {
    /**
     * Shared zero-length array, created once under the library's lock and then handed to every
     * caller.
     */
    private static volatile SimpleRoomInfo[] _emptyArray;
    public long joinTime;
    public RoomID roomId;
    public long updateTime;

    public static SimpleRoomInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SimpleRoomInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public SimpleRoomInfo() {
        clear();
    }

    public SimpleRoomInfo clear() {
        this.roomId = null;
        this.updateTime = 0;
        this.joinTime = 0;
        // -1 marks the size as not yet computed, so the next size request recomputes it rather
        // than using a stale value.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        // Zero is the default and is left off the wire; a reader that finds no field 2 keeps 0, so
        // the round trip is unchanged. A negative time costs a ten-byte varint.
        if (this.updateTime != 0) {
            output.writeInt64(2, this.updateTime);
        }
        if (this.joinTime != 0) {
            output.writeInt64(3, this.joinTime);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.updateTime != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.updateTime);
        }
        if (this.joinTime != 0) {
            return size + CodedOutputByteBufferNano.computeInt64Size(3, this.joinTime);
        }
        return size;
    }

    public SimpleRoomInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // A tag is the field number times eight plus the wire type: 10 is field 1
            // length-delimited, and 16 and 24 are fields 2 and 3 as varints.
            if (tag != 10) {
                if (tag == 16) {
                    this.updateTime = input.readInt64();
                } else if (tag == 24) {
                    this.joinTime = input.readInt64();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // A second field 1 merges into the existing RoomID rather than replacing it.
                if (this.roomId == null) {
                    this.roomId = new RoomID();
                }
                input.readMessage(this.roomId);
            }
        }
    }

    public static SimpleRoomInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SimpleRoomInfo(), data);
    }

    public static SimpleRoomInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new SimpleRoomInfo().mergeFrom(input);
    }
}
