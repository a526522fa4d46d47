/*
 * Serializes and parses one session property in the protobuf wire format through the nano runtime.
 * propertyType and valueType tell how to read the rest, but this class does not tie them to the
 * value fields: writeTo and computeSerializedSize each emit every field that differs from its
 * default, in field order, and mergeFrom stores whatever value fields arrive. A reader picks the
 * value field by valueType. A value equal to its default (0, false or "") is absent on the wire
 * and reads back as that default.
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
 * A session property used as a target filter: key (1), propertyType (2, 0 key only, 1 with value),
 * valueType (3, 0 string, 1 int, 2 long, 3 bool) and the value in the field for its type (4 to 7).
 */
public final class SessionProperty extends MessageNano {

    /**
     * A lazily created zero-length array shared by all callers; volatile and the second null check
     * under the library's lock keep concurrent first callers on one array.
     */
    private static volatile SessionProperty[] _emptyArray;
    public String key;
    public int propertyType;
    public int valueType;
    public String stringValue;
    public int intValue;
    public long longValue;
    /**
     * Holds the value when valueType is 3; false is never written, so false and absent read back
     * the same.
     */
    public boolean boolenValue;

    public static SessionProperty[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SessionProperty[0];
                }
            }
        }
        return _emptyArray;
    }

    public SessionProperty() {
        clear();
    }

    public SessionProperty clear() {
        key = "";
        propertyType = 0;
        valueType = 0;
        stringValue = "";
        intValue = 0;
        longValue = 0L;
        boolenValue = false;
        // -1 makes the next size query recompute from the reset fields instead of using a cached
        // total.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (!key.equals("")) {
            output.writeString(1, key);
        }
        if (propertyType != 0) {
            output.writeInt32(2, propertyType);
        }
        if (valueType != 0) {
            output.writeInt32(3, valueType);
        }
        // An empty string value is left out, so a string-typed property with value "" sends no
        // field 4 at all.
        if (!stringValue.equals("")) {
            output.writeString(4, stringValue);
        }
        if (intValue != 0) {
            output.writeInt32(5, intValue);
        }
        if (longValue != 0L) {
            output.writeInt64(6, longValue);
        }
        // Only true is written, taking 1 tag byte and 1 value byte.
        if (boolenValue) {
            output.writeBool(7, boolenValue);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!key.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, key);
        }
        if (propertyType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, propertyType);
        }
        if (valueType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, valueType);
        }
        if (!stringValue.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, stringValue);
        }
        if (intValue != 0) {
            // int32 and int64 share the varint encoding: intValue 300 takes 1 tag byte plus 2
            // value bytes, while a negative intValue costs 10 value bytes, the same as a negative
            // long.
            size += CodedOutputByteBufferNano.computeInt32Size(5, intValue);
        }
        if (longValue != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(6, longValue);
        }
        if (boolenValue) {
            size += CodedOutputByteBufferNano.computeBoolSize(7, boolenValue);
        }
        return size;
    }

    @Override
    public SessionProperty mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Each tag is the field number times 8 plus the wire type: the varint fields 2, 3, 5,
            // 6 and 7 give 16, 24, 40, 48 and 56, and key and stringValue, which are
            // length-delimited, give 10 and 34. Tag 0 marks the end of the input.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped, so fields added by a sender are passed over; false
                    // comes back only for an end-group tag, which ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    key = input.readString();
                    break;
                }
                case 16: {
                    propertyType = input.readInt32();
                    break;
                }
                case 24: {
                    valueType = input.readInt32();
                    break;
                }
                case 34: {
                    stringValue = input.readString();
                    break;
                }
                case 40: {
                    intValue = input.readInt32();
                    break;
                }
                case 48: {
                    longValue = input.readInt64();
                    break;
                }
                case 56: {
                    boolenValue = input.readBool();
                    break;
                }
            }
        }
    }

    public static SessionProperty parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SessionProperty(), data);
    }

    public static SessionProperty parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SessionProperty().mergeFrom(input);
    }
}
