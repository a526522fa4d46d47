package net.zalvovan.crash.impl;

/**
 * How the console log reaches the collector.
 */
class ConsoleOptions {
    enum ConsoleMode {
        /** Line by line over UDP, as it is written. */
        REALTIME,
        /** Into a file in nmscrash/console_current, uploaded at the next start. */
        FILE
    }
}
