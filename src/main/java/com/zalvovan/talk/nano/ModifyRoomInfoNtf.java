/*
 * Carries a notification made of two optional nested messages, a RoomInfo in field 1 and a
 * UserInfo in field 2, and converts it to and from the protobuf nano wire format. writeTo and
 * computeSerializedSize both skip a null reference, so the computed size matches the bytes
 * written. mergeFrom reads tags until the input ends and merges into fields already set, and each
 * parseFrom starts that merge on a freshly cleared instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * 방 정보 변경 알림
 */
public final class ModifyRoomInfoNtf extends MessageNano {

    /**
     * Zero-length array handed out by emptyArray; volatile, so a thread that sees it non-null also
     * sees the finished array.
     */
    private static volatile ModifyRoomInfoNtf[] _emptyArray;

    public static ModifyRoomInfoNtf[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                // Second check under the shared nano lock, so two racing callers store only one
                // array.
                if (_emptyArray == null) {
                    _emptyArray = new ModifyRoomInfoNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    // optional RoomInfo roomInfo = 1;
    public RoomInfo roomInfo;

    // optional UserInfo actor = 2;
    public UserInfo actor;

    public ModifyRoomInfoNtf() {
        clear();
    }

    public ModifyRoomInfoNtf clear() {
        roomInfo = null;
        actor = null;
        // -1 marks the cached size as unknown, so the next size query recomputes it instead of
        // reusing a stale count.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.roomInfo != null) {
            output.writeMessage(1, this.roomInfo);
        }
        if (this.actor != null) {
            output.writeMessage(2, this.actor);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomInfo);
        }
        if (this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.actor);
        }
        return size;
    }

    @Override
    public ModifyRoomInfoNtf mergeFrom(
            CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    // readTag yields 0 once the input is exhausted, which ends the parse.
                    return this;
                default: {
                    // Unrecognised tags are skipped; a false result, as for an end-group tag,
                    // stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). Reusing an existing
                    // instance means a second occurrence of the field merges into the first rather
                    // than replacing it.
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                }
                case 18: {
                    if (this.actor == null) {
                        this.actor = new UserInfo();
                    }
                    input.readMessage(this.actor);
                    break;
                }
            }
        }
    }

    public static ModifyRoomInfoNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyRoomInfoNtf(), data);
    }

    public static ModifyRoomInfoNtf parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new ModifyRoomInfoNtf().mergeFrom(input);
    }
}
