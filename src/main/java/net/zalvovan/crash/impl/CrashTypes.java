/*
 * Enumerations for classifying crashes. OomType carries a numeric code. CrashCategory maps each
 * category to report codes 1 to 8 through two static helpers that return the same numbers as an
 * int or as text. ReportHeaders uses getCodeString to fill its Crash-Type header.
 */
package net.zalvovan.crash.impl;

class CrashTypes {

    enum OomType {
        DEFAULT_VALUE(-1),
        VM_OUT_OF_MEMORY(1),
        NATIVE_OUT_OF_MEMORY(2);

        OomType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        int code;
    }

    enum CrashCategory {
        JAVA_UNCHECKED("JAVA_UNCHECKED"),
        JAVA_CHECKED("JAVA_CHECKED"),
        NDK("NDK"),
        UNITY_UNCHECKED("UNITY_UNCHECKED"),
        UNITY_CHECKED("UNITY_CHECKED"),
        ANR("ANR"),
        CUSTOM("CUSTOM"),
        PLATFORM("PLATFORM");

        CrashCategory(String label) {
            this.label = label;
        }

        /**
         * Every constant has a branch, so -1 (or "-1" in getCodeString) is returned only for a
         * null category.
         */
        static int getCodeNumber(CrashCategory category) {
            return category == JAVA_UNCHECKED ? 1
                    : category == JAVA_CHECKED ? 2
                    : category == NDK ? 3
                    : category == UNITY_UNCHECKED ? 4
                    : category == UNITY_CHECKED ? 5
                    : category == ANR ? 6
                    : category == CUSTOM ? 7
                    : category == PLATFORM ? 8
                    : -1;
        }

        static String getCodeString(CrashCategory category) {
            return category == JAVA_UNCHECKED ? "1"
                    : category == JAVA_CHECKED ? "2"
                    : category == NDK ? "3"
                    : category == UNITY_UNCHECKED ? "4"
                    : category == UNITY_CHECKED ? "5"
                    : category == ANR ? "6"
                    : category == CUSTOM ? "7"
                    : category == PLATFORM ? "8"
                    : "-1";
        }

        private String label;
    }
}
