package net.zalvovan.crash.impl;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flatbuffers form of the crash reporter's records, after the schema in
 * src/main/resources/net/zalvovan/crash/crash_log.fbs: a Record of text Fields (the keys of the
 * JSON form) and Items (nested records, such as breadcrumbs or network events, in their own form),
 * marked with the file identifier of its Type.
 */
class FlatbuffersUtils {

    enum Type {
        NETWORK_LOG_DATA("NLOG"),
        CRASH_LOG("CLOG"),
        LATENCY_LOG("LLOG"),
        APPLOAD_LOG("ALOG"),
        MINIMAL_LOG("MLOG"),
        BREADCRUMB("BCRM");

        private final String identifier;

        Type(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * Builds a Record from the fields (each value as text) and the items, which may be null.
     */
    static byte[] build(Type type, JSONObject fields, List<byte[]> items) {
        FlatBufferBuilder builder = new FlatBufferBuilder(1024);
        List<Integer> fieldOffsets = new ArrayList<>();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int keyOffset = builder.createString(key);
            int valueOffset = builder.createString(String.valueOf(fields.opt(key)));
            builder.startTable(2);
            builder.addOffset(0, keyOffset, 0);
            builder.addOffset(1, valueOffset, 0);
            fieldOffsets.add(builder.endTable());
        }
        List<Integer> itemOffsets = new ArrayList<>();
        if (items != null) {
            for (byte[] item : items) {
                int dataOffset = builder.createByteVector(item);
                builder.startTable(1);
                builder.addOffset(0, dataOffset, 0);
                itemOffsets.add(builder.endTable());
            }
        }
        int fieldsVector = vector(builder, fieldOffsets);
        int itemsVector = vector(builder, itemOffsets);
        builder.startTable(2);
        builder.addOffset(0, fieldsVector, 0);
        builder.addOffset(1, itemsVector, 0);
        builder.finish(builder.endTable(), type.identifier);
        return builder.sizedByteArray();
    }

    /**
     * True when data is a whole Record of the given type.
     */
    static boolean isValid(Type type, byte[] data) {
        try {
            read(type, data, new ArrayList<byte[]>());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Reads a Record back: its fields into the JSONObject returned, its items into items.
     *
     * @throws JSONException when data is not a Record of that type
     */
    static JSONObject read(Type type, byte[] data, List<byte[]> items) throws JSONException {
        if (data == null || data.length < 8) {
            throw new JSONException("No flatbuffers record");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (!Node.hasIdentifier(buffer, type.identifier)) {
                throw new JSONException("Not a " + type + " record");
            }
            Node record = new Node(buffer, buffer.getInt(0));
            JSONObject fields = new JSONObject();
            for (int i = 0; i < record.length(0); i++) {
                Node field = record.child(0, i);
                fields.put(field.string(0), field.string(1));
            }
            for (int i = 0; i < record.length(1); i++) {
                items.add(record.child(1, i).bytes(0));
            }
            return fields;
        } catch (RuntimeException e) {
            // An offset out of the buffer, or a missing key: the bytes are no Record.
            throw new JSONException("Broken " + type + " record");
        }
    }

    private static int vector(FlatBufferBuilder builder, List<Integer> offsets) {
        builder.startVector(4, offsets.size(), 4);
        for (int i = offsets.size() - 1; i >= 0; i--) {
            builder.addOffset(offsets.get(i));
        }
        return builder.endVector();
    }

    /**
     * A table of the schema; fields are addressed by their slot.
     */
    private static class Node extends Table {
        Node(ByteBuffer buffer, int position) {
            __reset(position, buffer);
        }

        static boolean hasIdentifier(ByteBuffer buffer, String identifier) {
            return __has_identifier(buffer, identifier);
        }

        String string(int slot) {
            int offset = __offset(4 + slot * 2);
            return offset != 0 ? __string(offset + bb_pos) : null;
        }

        int length(int slot) {
            int offset = __offset(4 + slot * 2);
            return offset != 0 ? __vector_len(offset) : 0;
        }

        Node child(int slot, int index) {
            return new Node(bb, __indirect(__vector(__offset(4 + slot * 2)) + index * 4));
        }

        byte[] bytes(int slot) {
            ByteBuffer vector = __vector_as_bytebuffer(4 + slot * 2, 1);
            byte[] data = new byte[vector == null ? 0 : vector.remaining()];
            if (vector != null) {
                vector.get(data);
            }
            return data;
        }
    }
}
