/*
 * Holds a reply made of an int32 error code and a ChannelID, and turns it into protobuf wire bytes
 * and back with the nano runtime. writeTo and computeSerializedSize must skip the same default
 * fields, so the size that MessageNano caches matches the bytes written. mergeFrom reads tags
 * until the input ends and fills the fields in place.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class JoinChannelRes extends MessageNano {
    /**
     * A single zero-length array shared by all callers, created once under the runtime's lock. It
     * is volatile so the unlocked null check in emptyArray sees a fully published array.
     */
    private static volatile JoinChannelRes[] _emptyArray;
    public int error;
    public ChannelID channelId;

    public static JoinChannelRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinChannelRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinChannelRes() {
        this.clear();
    }

    public JoinChannelRes clear() {
        this.error = 0;
        this.channelId = null;
        // -1 marks the cached size as stale, so the next size query recomputes it after the reset.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is left off the wire, so a reader gets 0 back either way.
        if(this.error != 0) {
            output.writeInt32(1, this.error);
        }

        if(this.channelId != null) {
            output.writeMessage(2, this.channelId);
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if(this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }

        if(this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.channelId);
        }

        return size;
    }

    public JoinChannelRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                // readTag returns 0 once the input is exhausted.
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type (1 << 3 | 0). Tag 18 below is field 2,
                // length-delimited (2 << 3 | 2).
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // An existing ChannelID is kept, so a second field-2 entry merges into it
                    // instead of replacing it.
                    if(this.channelId == null) {
                        this.channelId = new ChannelID();
                    }

                    input.readMessage(this.channelId);
                    break;
                default:
                    // Other fields are skipped. false comes back for an end-group tag, which ends
                    // this message.
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static JoinChannelRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinChannelRes(), data);
    }

    public static JoinChannelRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new JoinChannelRes()).mergeFrom(input);
    }
}
