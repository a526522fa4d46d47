/*
 * Moves two scalar fields, an int32 and a bool, to and from the protobuf nano wire format. writeTo
 * and computeSerializedSize check the same fields under the same conditions, so the size they
 * report matches the bytes written. mergeFrom reads tags until the input ends, sets the field for
 * each known tag and skips the others. Both parseFrom helpers start from a cleared instance and
 * hand it to mergeFrom.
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
 * Request for the joined rooms in short form: roomType (1) and byPid (2).
 */
public final class GetSimpleJoinedRoomsReq extends MessageNano {

    /**
     * Shared zero-length array, created once under the library's lazy-init lock; volatile lets the
     * unlocked first check see a fully built array.
     */
    private static volatile GetSimpleJoinedRoomsReq[] _emptyArray;
    public int roomType;
    public boolean byPid;

    public static GetSimpleJoinedRoomsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetSimpleJoinedRoomsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetSimpleJoinedRoomsReq() {
        clear();
    }

    public GetSimpleJoinedRoomsReq clear() {
        roomType = 0;
        byPid = false;
        // Minus one marks the cached size as unknown, so the next size request runs
        // computeSerializedSize again.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Zero is the default and is left off the wire; a reader that gets no tag 8 keeps the zero
        // that clear set, so the value survives a round trip.
        if (roomType != 0) {
            output.writeInt32(1, roomType);
        }
        if (byPid) {
            output.writeBool(2, byPid);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (roomType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, roomType);
        }
        if (byPid) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, byPid);
        }
        return size;
    }

    @Override
    public GetSimpleJoinedRoomsReq mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            // A tag is the field number shifted left three bits plus the wire type: roomType is
            // (1<<3)|0 = 8 and byPid is (2<<3)|0 = 16; a tag of 0 means the input is used up.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Any other tag is skipped and dropped; a false return comes from an end-group
                    // tag and ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    roomType = input.readInt32();
                    break;
                }
                case 16: {
                    byPid = input.readBool();
                    break;
                }
            }
        }
    }

    public static GetSimpleJoinedRoomsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Wraps the bytes in a coded input and throws InvalidProtocolBufferNanoException if they
        // do not form a well-formed message.
        return MessageNano.mergeFrom(new GetSimpleJoinedRoomsReq(), data);
    }

    public static GetSimpleJoinedRoomsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetSimpleJoinedRoomsReq().mergeFrom(input);
    }
}
