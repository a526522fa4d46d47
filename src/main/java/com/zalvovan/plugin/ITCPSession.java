package com.zalvovan.plugin;

/**
 * A kit that talks to its service over the core's TCP session (see {@link TCPSession}).
 */
public interface ITCPSession extends IPlugin {
}
