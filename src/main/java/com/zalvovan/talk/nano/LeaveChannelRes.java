/*
 * Represents an int32 error plus a ChannelID and moves it between objects and protobuf wire bytes
 * through the nano runtime. writeTo omits an error of 0 and a null channel, and
 * computeSerializedSize skips the same two so the size MessageNano caches matches the output.
 * mergeFrom fills the fields from a tag loop that ends at the end of input.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class LeaveChannelRes extends MessageNano {
    private static volatile LeaveChannelRes[] _emptyArray;
    public int error;
    public ChannelID channelId;

    /**
     * Double-checked lazy creation: the first check avoids taking the lock once the array exists.
     */
    public static LeaveChannelRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveChannelRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveChannelRes() {
        this.clear();
    }

    public LeaveChannelRes clear() {
        this.error = 0;
        this.channelId = null;
        // Marks the cached size stale so it is recomputed from the cleared fields.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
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
        // Skipped exactly when writeTo skips field 1, so the counted and written bytes stay equal.
        if(this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }

        if(this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.channelId);
        }

        return size;
    }

    public LeaveChannelRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                // 8 is field 1 as a varint and 18 is field 2 length-delimited. Any other tag is
                // skipped by the default branch.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // Reusing an existing ChannelID means a second field-2 entry merges into the
                    // first.
                    if(this.channelId == null) {
                        this.channelId = new ChannelID();
                    }

                    input.readMessage(this.channelId);
                    break;
                default:
                    if(!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static LeaveChannelRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveChannelRes(), data);
    }

    /**
     * Starts from a fresh, cleared instance and returns it once mergeFrom finishes.
     */
    public static LeaveChannelRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new LeaveChannelRes()).mergeFrom(input);
    }
}
