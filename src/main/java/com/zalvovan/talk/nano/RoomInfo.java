/*
 * Describes a room as a protobuf nano message: identifiers, name, capacity, a repeated list of
 * member messages, two int codes, nested Option and MyInfo messages, a last message, a creation
 * time and an extra string at field 99. The outer class and both nested classes follow the same
 * cycle. clear() sets defaults, and writeTo() emits only non-default values in field-number order.
 * computeSerializedSize() mirrors writeTo() byte for byte, and mergeFrom() reads tagged fields
 * until the input ends or an end-group tag appears. Nested messages are created on first sight
 * during a merge and reused afterwards.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class RoomInfo extends MessageNano {
    /**
     * One zero-length array shared by all callers, built once under InternalNano.LAZY_INIT_LOCK;
     * volatile makes the finished array visible to other threads.
     */
    private static volatile RoomInfo[] _emptyArray;
    public static final int CID = 0;
    public static final int PID = 1;
    /**
     * NONE_TYPE equals 0, the value clear() gives roomType and the value writeTo() leaves out, so
     * a roomType of 0 produces no field 6 on the wire.
     */
    public static final int NONE_TYPE = 0;
    public static final int GUILD_TYPE = 1;
    public static final int PARTY_TYPE = 2;
    public static final int PRIVATE_TYPE = 3;
    public RoomID roomId;
    public String roomName;
    public String worldId;
    public int maxUserCount;
    /**
     * Repeated field 5; writeTo() and computeSerializedSize() accept a null array and skip null
     * elements, so the number of entries parsed back can be smaller than the array length.
     */
    public UserInfo[] members;
    public int roomType;
    public int transmitType;
    public Option option;
    public Message lastMessage;
    public MyInfo myInfo;
    public long creationTimestamp;
    public String extraData;

    public static RoomInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RoomInfo[0];
                }
            }
        }

        return _emptyArray;
    }

    public RoomInfo() {
        this.clear();
    }

    public RoomInfo clear() {
        this.roomId = null;
        // roomName, worldId and extraData must stay non-null, because writeTo() and
        // computeSerializedSize() call equals() on them; clear() therefore sets them to "" rather
        // than null.
        this.roomName = "";
        this.worldId = "";
        this.maxUserCount = 0;
        // Starting from the shared empty array means mergeFrom() appends to a length of 0 the
        // first time field 5 arrives.
        this.members = UserInfo.emptyArray();
        this.roomType = 0;
        this.transmitType = 0;
        this.option = null;
        this.lastMessage = null;
        this.myInfo = null;
        this.creationTimestamp = 0L;
        this.extraData = "";
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }

        // An empty string counts as the default and is not written; a reader then keeps the "" set
        // by clear().
        if (!this.roomName.equals("")) {
            output.writeString(2, this.roomName);
        }

        if (!this.worldId.equals("")) {
            output.writeString(3, this.worldId);
        }

        if (this.maxUserCount != 0) {
            output.writeInt32(4, this.maxUserCount);
        }

        int i;
        // Each non-null element becomes its own field-5 entry with its own tag and length prefix.
        if (this.members != null && this.members.length > 0) {
            for(i = 0; i < this.members.length; ++i) {
                UserInfo element = this.members[i];
                if (element != null) {
                    output.writeMessage(5, element);
                }
            }
        }

        if (this.roomType != 0) {
            output.writeInt32(6, this.roomType);
        }

        if (this.transmitType != 0) {
            output.writeInt32(7, this.transmitType);
        }

        if (this.option != null) {
            output.writeMessage(8, this.option);
        }

        if (this.lastMessage != null) {
            output.writeMessage(9, this.lastMessage);
        }

        if (this.myInfo != null) {
            output.writeMessage(10, this.myInfo);
        }

        if (this.creationTimestamp != 0L) {
            output.writeInt64(11, this.creationTimestamp);
        }

        // Field 99 needs a two-byte tag, because 99 << 3 | 2 = 794 is above 127;
        // computeStringSize() counts that extra byte.
        if (!this.extraData.equals("")) {
            output.writeString(99, this.extraData);
        }

        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        // The sum must track writeTo() exactly; for example, a roomName of "ab" adds 1 tag byte, 1
        // length byte and 2 content bytes, so 4 bytes.
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }

        if (!this.roomName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.roomName);
        }

        if (!this.worldId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.worldId);
        }

        if (this.maxUserCount != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, this.maxUserCount);
        }

        int i;
        // Null elements add nothing here, matching writeTo().
        if (this.members != null && this.members.length > 0) {
            for(i = 0; i < this.members.length; ++i) {
                UserInfo element = this.members[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                }
            }
        }

        if (this.roomType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(6, this.roomType);
        }

        if (this.transmitType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(7, this.transmitType);
        }

        if (this.option != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(8, this.option);
        }

        if (this.lastMessage != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(9, this.lastMessage);
        }

        if (this.myInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(10, this.myInfo);
        }

        if (this.creationTimestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(11, this.creationTimestamp);
        }

        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }

        return size;
    }

    /**
     * Nothing is cleared first: scalars and strings take the last value read, nested messages
     * merge into any instance already present, and members gets new entries appended after the
     * ones it already holds.
     */
    public RoomInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            switch(tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with wire type 2 (length-delimited).
                case 10:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }

                    input.readMessage(this.roomId);
                    break;
                // Tags 18 and 26 are fields 2 and 3 as length-delimited strings; a later
                // occurrence replaces the earlier string.
                case 18:
                    this.roomName = input.readString();
                    break;
                case 26:
                    this.worldId = input.readString();
                    break;
                // Tag 32 is field 4 as a varint.
                case 32:
                    this.maxUserCount = input.readInt32();
                    break;
                // Tag 42 is field 5. getRepeatedFieldArrayLength() counts how many field-5 entries
                // follow back to back, starting with the current one, and then restores the read
                // position. The array therefore grows once per run instead of once per element.
                case 42:
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                    // i starts at the old length so that new elements land after the copied ones.
                    int i = this.members == null ? 0 : this.members.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.members, 0, newArray, 0, i);
                    }

                    // Between elements the next tag, already known to be 42 from the count, is
                    // consumed here. The last element is read after the loop without reading a
                    // tag, leaving the following tag for the outer loop. Example: 2 existing
                    // members and a run of 3 entries give length 5; the loop fills slots 2 and 3
                    // and slot 4 is filled below.
                    while(i < newArray.length - 1) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        ++i;
                    }

                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.members = newArray;
                    break;
                // Tags 48 and 56 are fields 6 and 7 as varints.
                case 48:
                    this.roomType = input.readInt32();
                    break;
                case 56:
                    this.transmitType = input.readInt32();
                    break;
                case 66:
                    if (this.option == null) {
                        this.option = new Option();
                    }

                    input.readMessage(this.option);
                    break;
                case 74:
                    if (this.lastMessage == null) {
                        this.lastMessage = new Message();
                    }

                    input.readMessage(this.lastMessage);
                    break;
                case 82:
                    if (this.myInfo == null) {
                        this.myInfo = new MyInfo();
                    }

                    input.readMessage(this.myInfo);
                    break;
                case 88:
                    this.creationTimestamp = input.readInt64();
                    break;
                // Tag 794 is field 99 with wire type 2 (99 × 8 + 2).
                case 794:
                    this.extraData = input.readString();
                    break;
                // Unknown tags are skipped and reading continues; only an end-group tag, for which
                // parseUnknownField() returns false, ends the merge early.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    /**
     * MessageNano.mergeFrom() parses the whole byte array into the fresh instance and throws
     * InvalidProtocolBufferNanoException when the bytes are malformed.
     */
    public static RoomInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RoomInfo(), data);
    }

    public static RoomInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
        return (new RoomInfo()).mergeFrom(input);
    }

    /**
     * Five varint fields numbered 1 to 5; zero and false are the defaults and are never written,
     * so an all-default MyInfo serializes to no bytes.
     */
    public static final class MyInfo extends MessageNano {
        private static volatile MyInfo[] _emptyArray;
        public long lastReadMessageIndex;
        public boolean recvPush;
        public long newMessageCount;
        public long joinMessageIndex;
        public long joinTimestamp;

        public static MyInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new MyInfo[0];
                    }
                }
            }

            return _emptyArray;
        }

        public MyInfo() {
            this.clear();
        }

        public MyInfo clear() {
            this.lastReadMessageIndex = 0L;
            this.recvPush = false;
            this.newMessageCount = 0L;
            this.joinMessageIndex = 0L;
            this.joinTimestamp = 0L;
            this.cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // writeInt64() encodes the value as a varint, so a negative value takes 10 bytes plus
            // the 1-byte tag.
            if (this.lastReadMessageIndex != 0L) {
                output.writeInt64(1, this.lastReadMessageIndex);
            }

            if (this.recvPush) {
                output.writeBool(2, this.recvPush);
            }

            if (this.newMessageCount != 0L) {
                output.writeInt64(3, this.newMessageCount);
            }

            if (this.joinMessageIndex != 0L) {
                output.writeInt64(4, this.joinMessageIndex);
            }

            if (this.joinTimestamp != 0L) {
                output.writeInt64(5, this.joinTimestamp);
            }

            super.writeTo(output);
        }

        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.lastReadMessageIndex != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, this.lastReadMessageIndex);
            }

            if (this.recvPush) {
                size += CodedOutputByteBufferNano.computeBoolSize(2, this.recvPush);
            }

            if (this.newMessageCount != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, this.newMessageCount);
            }

            if (this.joinMessageIndex != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, this.joinMessageIndex);
            }

            if (this.joinTimestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(5, this.joinTimestamp);
            }

            return size;
        }

        /**
         * Every field here is a varint, so each tag is its field number × 8: 8, 16, 24, 32 and 40
         * for fields 1 to 5; a later value overwrites an earlier one.
         */
        public MyInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while(true) {
                int tag = input.readTag();
                switch(tag) {
                    case 0:
                        return this;
                    case 8:
                        this.lastReadMessageIndex = input.readInt64();
                        break;
                    case 16:
                        this.recvPush = input.readBool();
                        break;
                    case 24:
                        this.newMessageCount = input.readInt64();
                        break;
                    case 32:
                        this.joinMessageIndex = input.readInt64();
                        break;
                    case 40:
                        this.joinTimestamp = input.readInt64();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static MyInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new MyInfo(), data);
        }

        public static MyInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
            return (new MyInfo()).mergeFrom(input);
        }
    }

    /**
     * Seven boolean flags as fields 1 to 7; only true values are written, each costing 2 bytes
     * (tag and value), so all seven true give 14 bytes.
     */
    public static final class Option extends MessageNano {
        private static volatile Option[] _emptyArray;
        public boolean saveJoinInfo;
        public boolean saveMessages;
        public boolean useReadCount;
        public boolean useNotification;
        public boolean prohibitedWordsFilter;
        public boolean canJoin;
        public boolean usePush;

        public static Option[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Option[0];
                    }
                }
            }

            return _emptyArray;
        }

        public Option() {
            this.clear();
        }

        public Option clear() {
            this.saveJoinInfo = false;
            this.saveMessages = false;
            this.useReadCount = false;
            this.useNotification = false;
            this.prohibitedWordsFilter = false;
            this.canJoin = false;
            this.usePush = false;
            this.cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.saveJoinInfo) {
                output.writeBool(1, this.saveJoinInfo);
            }

            if (this.saveMessages) {
                output.writeBool(2, this.saveMessages);
            }

            if (this.useReadCount) {
                output.writeBool(3, this.useReadCount);
            }

            if (this.useNotification) {
                output.writeBool(4, this.useNotification);
            }

            if (this.prohibitedWordsFilter) {
                output.writeBool(5, this.prohibitedWordsFilter);
            }

            if (this.canJoin) {
                output.writeBool(6, this.canJoin);
            }

            if (this.usePush) {
                output.writeBool(7, this.usePush);
            }

            super.writeTo(output);
        }

        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.saveJoinInfo) {
                size += CodedOutputByteBufferNano.computeBoolSize(1, this.saveJoinInfo);
            }

            if (this.saveMessages) {
                size += CodedOutputByteBufferNano.computeBoolSize(2, this.saveMessages);
            }

            if (this.useReadCount) {
                size += CodedOutputByteBufferNano.computeBoolSize(3, this.useReadCount);
            }

            if (this.useNotification) {
                size += CodedOutputByteBufferNano.computeBoolSize(4, this.useNotification);
            }

            if (this.prohibitedWordsFilter) {
                size += CodedOutputByteBufferNano.computeBoolSize(5, this.prohibitedWordsFilter);
            }

            if (this.canJoin) {
                size += CodedOutputByteBufferNano.computeBoolSize(6, this.canJoin);
            }

            if (this.usePush) {
                size += CodedOutputByteBufferNano.computeBoolSize(7, this.usePush);
            }

            return size;
        }

        /**
         * Tags 8 to 56 step by 8, one per flag; because false is never written, merging can turn a
         * flag from true to false only if an explicit false arrives on the wire.
         */
        public Option mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while(true) {
                int tag = input.readTag();
                switch(tag) {
                    case 0:
                        return this;
                    case 8:
                        this.saveJoinInfo = input.readBool();
                        break;
                    case 16:
                        this.saveMessages = input.readBool();
                        break;
                    case 24:
                        this.useReadCount = input.readBool();
                        break;
                    case 32:
                        this.useNotification = input.readBool();
                        break;
                    case 40:
                        this.prohibitedWordsFilter = input.readBool();
                        break;
                    case 48:
                        this.canJoin = input.readBool();
                        break;
                    case 56:
                        this.usePush = input.readBool();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static Option parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Option(), data);
        }

        public static Option parseFrom(CodedInputByteBufferNano input) throws IOException {
            return (new Option()).mergeFrom(input);
        }
    }
}
