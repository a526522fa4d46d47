/*
 * Protocol-buffer message, built on the nano runtime, that records a blocked user's info and two
 * int64 timestamps. clear() sets every field to its default. writeTo and computeSerializedSize
 * emit only the fields that differ from those defaults, and must cover exactly the same fields so
 * the size matches the bytes written. mergeFrom reads tagged fields back into the same instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class BlockHistory extends MessageNano {

    /**
     * Shared zero-length array, built lazily under the runtime's common lock; volatile lets the
     * double-checked null test see a fully built array.
     */
    private static volatile BlockHistory[] _emptyArray;
    public UserInfo blockedUser;
    public long blockTimestamp;
    public long unblockTimestamp;

    public static BlockHistory[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockHistory[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockHistory() {
        clear();
    }

    public BlockHistory clear() {
        blockedUser = null;
        blockTimestamp = 0;
        unblockTimestamp = 0;
        // -1 marks the cached size as stale, so the next size query recomputes it instead of
        // reusing a value from before the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (blockedUser != null) {
            output.writeMessage(1, blockedUser);
        }
        // Zero is the default and is left off the wire, so a reader cannot tell a zero timestamp
        // from an absent one; both come back as 0.
        if (blockTimestamp != 0) {
            output.writeInt64(2, blockTimestamp);
        }
        if (unblockTimestamp != 0) {
            output.writeInt64(3, unblockTimestamp);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (blockedUser != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, blockedUser);
        }
        if (blockTimestamp != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, blockTimestamp);
        }
        if (unblockTimestamp != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, unblockTimestamp);
        }
        return size;
    }

    @Override
    public BlockHistory mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped so data from newer senders still parses; false
                    // means an end-group tag closed this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited: (1 << 3) | 2. An existing blockedUser is
                // merged into rather than replaced, so repeated occurrences combine.
                case 10: {
                    if (blockedUser == null) {
                        blockedUser = new UserInfo();
                    }
                    input.readMessage(blockedUser);
                    break;
                }
                // Tags 16 and 24 are fields 2 and 3 as varints: (2 << 3) | 0 and (3 << 3) | 0. A
                // later occurrence overwrites the earlier value.
                case 16: {
                    blockTimestamp = input.readInt64();
                    break;
                }
                case 24: {
                    unblockTimestamp = input.readInt64();
                    break;
                }
            }
        }
    }

    public static BlockHistory parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockHistory(), data);
    }

    public static BlockHistory parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockHistory().mergeFrom(input);
    }
}
