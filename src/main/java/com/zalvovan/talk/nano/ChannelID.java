/*
 * Identifier made of two strings and an int32 number. The strings default to empty and are tested
 * with equals, so both must be non-null whenever the message is written or sized. Empty strings
 * and zero are left off the wire and come back as defaults when parsed.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ChannelID extends MessageNano {

    private static volatile ChannelID[] _emptyArray;
    public String worldId;
    public String channelName;
    public int channelNo;

    public static ChannelID[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelID[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelID() {
        clear();
    }

    public ChannelID clear() {
        // Empty strings rather than null, so writeTo and computeSerializedSize can call equals on
        // them without a null check.
        worldId = "";
        channelName = "";
        channelNo = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Strings are written as a tag, a length varint and the UTF-8 bytes.
        if (!worldId.equals("")) {
            output.writeString(1, worldId);
        }
        if (!channelName.equals("")) {
            output.writeString(2, channelName);
        }
        if (channelNo != 0) {
            output.writeInt32(3, channelNo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!worldId.equals("")) {
            // computeStringSize counts UTF-8 bytes, not chars, plus tag and length prefix. A
            // non-ASCII name therefore takes more bytes than its character count.
            size += CodedOutputByteBufferNano.computeStringSize(1, worldId);
        }
        if (!channelName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, channelName);
        }
        if (channelNo != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, channelNo);
        }
        return size;
    }

    @Override
    public ChannelID mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Tags 10 and 18 are fields 1 and 2, length-delimited. Each read yields a new
                    // string that replaces the old one rather than appending to it.
                    worldId = input.readString();
                    break;
                }
                case 18: {
                    channelName = input.readString();
                    break;
                }
                // Tag 24 is field 3 as a varint: (3 << 3) | 0.
                case 24: {
                    channelNo = input.readInt32();
                    break;
                }
            }
        }
    }

    public static ChannelID parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelID(), data);
    }

    public static ChannelID parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelID().mergeFrom(input);
    }
}
