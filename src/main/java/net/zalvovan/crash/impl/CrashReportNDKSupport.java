package net.zalvovan.crash.impl;

/**
 * The native side of the crash reporter: its library catches native crashes and writes
 * flatbuffers. Without the library (none ships here) isSupported and useFlatbuffers are false and
 * the Java side runs with JSON.
 */
class CrashReportNDKSupport {
    private static final String LIBRARY = "nmscrash";

    private final boolean ndkSupport;
    private boolean supported = false;
    private ExceptionHandlerComponent exceptionHandler;

    /**
     * @param ndkSupport whether the configuration asks for native support
     */
    CrashReportNDKSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    void initialize() {
        if (!ndkSupport) {
            return;
        }
        try {
            System.loadLibrary(LIBRARY);
            supported = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.info("No native crash library (" + e.getMessage() + "): Java crashes only.");
        }
    }

    boolean isSupported() {
        return supported;
    }

    boolean useFlatbuffers() {
        return supported;
    }

    void setExceptionHandler(ExceptionHandlerComponent exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Called by the native library when it caught a native crash.
     */
    void onNativeCrash(String nativeStack, int signal, String dumpData) {
        if (exceptionHandler != null) {
            exceptionHandler.reportNdkCrash(nativeStack, signal, dumpData);
        }
    }
}
