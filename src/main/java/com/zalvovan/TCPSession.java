/*
 * Message-filter properties, each a key with an optional typed value. Each subclass fixes
 * propertyType and valueType in its constructor and fills only the field matching that valueType;
 * the other value fields keep their defaults of 0, false or null.
 */
package com.zalvovan;

/**
 * The properties of a TCP session that a message can be filtered by. A key-only property
 * (propertyType 0) matches by key; the others (propertyType 1) carry a value whose valueType is
 * 0 string, 1 int, 2 long or 3 boolean.
 */
public class TCPSession {

    /**
     * A reader should pick the value field by valueType: 0 stringValue, 1 intValue, 2 longValue, 3
     * booleanValue.
     */
    public static class Property {
        public String key;
        public int propertyType;
        public int valueType;
        public int intValue;
        public long longValue;
        public boolean booleanValue;
        public String stringValue;

        /**
         * Package-private, so code outside this package builds properties only through the
         * subclasses.
         */
        Property(String key, int propertyType, int valueType) {
            this.key = key;
            this.propertyType = propertyType;
            this.valueType = valueType;
        }

        @Override
        public String toString() {
            return "Property{key=" + key + ", propertyType=" + propertyType + ", valueType=" + valueType
                    + ", intValue=" + intValue + ", longValue=" + longValue + ", booleanValue=" + booleanValue
                    + ", stringValue=" + stringValue + "}";
        }
    }

    public static class KeyOnlyProperty extends Property {
        public KeyOnlyProperty(String key) {
            // valueType is 0 here as well, but it carries no value, since propertyType 0 matches
            // by key alone.
            super(key, 0, 0);
        }
    }

    public static class StringProperty extends Property {
        public StringProperty(String key, String value) {
            super(key, 1, 0);
            stringValue = value;
        }
    }

    public static class IntProperty extends Property {
        public IntProperty(String key, int value) {
            super(key, 1, 1);
            intValue = value;
        }
    }

    public static class LongProperty extends Property {
        public LongProperty(String key, long value) {
            super(key, 1, 2);
            longValue = value;
        }
    }

    public static class BooleanProperty extends Property {
        public BooleanProperty(String key, boolean value) {
            super(key, 1, 3);
            booleanValue = value;
        }
    }
}
