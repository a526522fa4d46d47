/*
 * Serializes and parses a six-string session record in the protobuf wire format through the nano
 * runtime. All six fields follow one pattern: the empty string is the default, so writeTo and
 * computeSerializedSize skip empty strings and must check the same fields in the same order.
 * mergeFrom fills only the fields present in the input and leaves the rest as they were. A parsed
 * record therefore holds "" for every field the sender left empty.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * One signed-in session: sid, gameCode, pid, cid, wid and deviceKey strings in fields 1 to 6.
 */
public final class SessionInfo extends MessageNano {

    /**
     * A lazily created zero-length array shared by every caller; volatile and the double null
     * check under the library's lock keep concurrent first callers on one array.
     */
    private static volatile SessionInfo[] _emptyArray;
    public String sid;
    public String gameCode;
    public String pid;
    public String cid;
    public String wid;
    public String deviceKey;

    public static SessionInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SessionInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public SessionInfo() {
        clear();
    }

    public SessionInfo clear() {
        sid = "";
        gameCode = "";
        pid = "";
        cid = "";
        wid = "";
        deviceKey = "";
        // Marks the cached size as unknown so the next size query recomputes it from the reset
        // fields.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Fields go out in number order 1 to 6, mirrored by the size calculation below; each
        // string is written as a tag byte, a varint length and its UTF-8 bytes.
        if (!sid.equals("")) {
            output.writeString(1, sid);
        }
        if (!gameCode.equals("")) {
            output.writeString(2, gameCode);
        }
        if (!pid.equals("")) {
            output.writeString(3, pid);
        }
        if (!cid.equals("")) {
            output.writeString(4, cid);
        }
        if (!wid.equals("")) {
            output.writeString(5, wid);
        }
        if (!deviceKey.equals("")) {
            output.writeString(6, deviceKey);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!sid.equals("")) {
            // Counts the tag, the length prefix and the UTF-8 bytes: sid "abc" takes 1 + 1 + 3 = 5
            // bytes.
            size += CodedOutputByteBufferNano.computeStringSize(1, sid);
        }
        if (!gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, gameCode);
        }
        if (!pid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, pid);
        }
        if (!cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, cid);
        }
        if (!wid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, wid);
        }
        if (!deviceKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, deviceKey);
        }
        return size;
    }

    @Override
    public SessionInfo mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Every field here is length-delimited (wire type 2), so each tag is the field number
            // times 8 plus 2: sid gives 10, gameCode 18 and so on up to deviceKey at 50. A field
            // seen twice keeps its last value, and tag 0 ends the input.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped; false comes back only for an end-group tag,
                    // which ends the record early with the fields read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    sid = input.readString();
                    break;
                }
                case 18: {
                    gameCode = input.readString();
                    break;
                }
                case 26: {
                    pid = input.readString();
                    break;
                }
                case 34: {
                    cid = input.readString();
                    break;
                }
                case 42: {
                    wid = input.readString();
                    break;
                }
                case 50: {
                    deviceKey = input.readString();
                    break;
                }
            }
        }
    }

    public static SessionInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException on malformed or truncated bytes instead of
        // returning a partial record.
        return MessageNano.mergeFrom(new SessionInfo(), data);
    }

    public static SessionInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SessionInfo().mergeFrom(input);
    }
}
