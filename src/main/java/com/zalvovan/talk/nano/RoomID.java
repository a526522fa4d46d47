/*
 * Names a room by a string tag in field 1 within a string game code in field 2. Both strings
 * default to empty, and empty strings are left out of the output, so a cleared instance writes
 * nothing. The parser reads the two length-delimited fields and skips any others.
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
 * Identifies a room by its tag (1) within a game code (2).
 */
public final class RoomID extends MessageNano {

    /**
     * Shared zero-length array, created once on first request under the library's lock.
     */
    private static volatile RoomID[] _emptyArray;
    public String roomTag;
    public String gameCode;

    public static RoomID[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RoomID[0];
                }
            }
        }
        return _emptyArray;
    }

    public RoomID() {
        clear();
    }

    /**
     * Empty strings, not null, are the defaults, so the equals checks in the write and size passes
     * can run on a cleared instance.
     */
    public RoomID clear() {
        roomTag = "";
        gameCode = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // An empty string is omitted and reads back as empty; a room tag of "ab" costs four bytes:
        // tag, length and two characters.
        if (!roomTag.equals("")) {
            output.writeString(1, roomTag);
        }
        if (!gameCode.equals("")) {
            output.writeString(2, gameCode);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Follows the same tests as writeTo so the size reported equals the bytes written.
        if (!roomTag.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, roomTag);
        }
        if (!gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, gameCode);
        }
        return size;
    }

    @Override
    public RoomID mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags 10 and 18 are fields 1 and 2 with length-delimited wire type; strings are read
            // as UTF-8 and a later duplicate replaces the earlier one.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Skips fields this type does not know; a tag the library cannot skip ends
                    // parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    roomTag = input.readString();
                    break;
                }
                case 18: {
                    gameCode = input.readString();
                    break;
                }
            }
        }
    }

    public static RoomID parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RoomID(), data);
    }

    public static RoomID parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads from an already open stream until end of input and returns the new instance.
        return new RoomID().mergeFrom(input);
    }
}
