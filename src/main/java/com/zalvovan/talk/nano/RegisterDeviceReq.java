/*
 * Carries a message of six strings, an int32 osType and a boolean, encoded as protobuf fields 1 to
 * 8 in that order. clear sets each field to its default, and writeTo and computeSerializedSize
 * skip the same defaults, so the computed size matches the written bytes. mergeFrom overwrites
 * each field as its tag is read. On input, osType takes only the values 0 and 1, and any other
 * number is dropped.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class RegisterDeviceReq extends MessageNano {
    /**
     * Shared zero-length array built lazily by emptyArray under the library-wide lock.
     */
    private static volatile RegisterDeviceReq[] _emptyArray;
    public String gameCode;
    public String cid;
    public String cpid;
    public String gpid;
    public String deviceKey;
    public String lang;
    public int osType;
    public boolean forced;

    public static RegisterDeviceReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null)
                    _emptyArray = new RegisterDeviceReq[0];
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceReq() {
        clear();
    }

    public RegisterDeviceReq clear() {
        // Strings default to "" rather than null, which writeTo and computeSerializedSize need
        // because they call equals on each one.
        gameCode = "";
        cid = "";
        cpid = "";
        gpid = "";
        deviceKey = "";
        lang = "";
        osType = 0;
        forced = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Empty strings, 0 and false are not written, so they read back as defaults.
        if (!gameCode.equals("")) {
            output.writeString(1, gameCode);
        }
        if (!cid.equals("")) {
            output.writeString(2, cid);
        }
        if (!cpid.equals("")) {
            output.writeString(3, cpid);
        }
        if (!gpid.equals("")) {
            output.writeString(4, gpid);
        }
        if (!deviceKey.equals("")) {
            output.writeString(5, deviceKey);
        }
        if (!lang.equals("")) {
            output.writeString(6, lang);
        }
        if (osType != 0) {
            output.writeInt32(7, osType);
        }
        if (forced) {
            output.writeBool(8, forced);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must test the same conditions as writeTo, or the length prefix written for this message
        // by an enclosing writer will be wrong.
        int size = super.computeSerializedSize();
        if (!gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, gameCode);
        }
        if (!cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, cid);
        }
        if (!cpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, cpid);
        }
        if (!gpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, gpid);
        }
        if (!deviceKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, deviceKey);
        }
        if (!lang.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, lang);
        }
        if (osType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(7, osType);
        }
        if (forced) {
            size += CodedOutputByteBufferNano.computeBoolSize(8, forced);
        }
        return size;
    }

    @Override
    public RegisterDeviceReq mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tags 10 through 50 step by 8 for fields 1 to 6, all length-delimited strings; 56 and
            // 64 are the varint fields 7 and 8.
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
                    gameCode = input.readString();
                    break;
                }
                case 18: {
                    cid = input.readString();
                    break;
                }
                case 26: {
                    cpid = input.readString();
                    break;
                }
                case 34: {
                    gpid = input.readString();
                    break;
                }
                case 42: {
                    deviceKey = input.readString();
                    break;
                }
                case 50: {
                    lang = input.readString();
                    break;
                }
                case 56: {
                    int value = input.readInt32();
                    // Only 0 and 1 are accepted. Another number is read and discarded, leaving
                    // osType at its previous value, so an osType of 5 parses as if the field were
                    // absent.
                    switch (value) {
                        case 0:
                        case 1:
                            osType = value;
                            break;
                    }
                    break;
                }
                case 64: {
                    forced = input.readBool();
                    break;
                }
            }
        }
    }

    public static RegisterDeviceReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance; malformed data raises
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new RegisterDeviceReq(), data);
    }

    public static RegisterDeviceReq parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new RegisterDeviceReq().mergeFrom(input);
    }
}
