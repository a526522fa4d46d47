package com.zalvovan.plugin;

import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;

/**
 * A kit's part of the core's TCP session. The core hands each received packet whose serviceCode
 * equals {@link #getServiceCode()} to {@link #onReceived}, calls {@link #onSessionSignInCompleted()}
 * once the session is signed in and {@link #onDisconnected()} when the connection drops.
 */
public abstract class TCPSession {

    public TCPSession() {
    }

    /**
     * @return 0 closed, 1 connecting, 2 connected, 3 signed in on the TCP session
     */
    public int getSessionState() {
        return TCPSessionManager.getInstance().getSessionState();
    }

    /**
     * Frames the packet onto the session's socket. A packet sent while no session is open is dropped.
     */
    public static void send(BasePacket packet) {
        TCPSessionManager.getInstance().send(packet);
    }

    public abstract String getServiceCode();

    public abstract void onSessionSignInCompleted();

    public abstract void onDisconnected();

    public abstract void onReceived(BasePacket basePacket);
}
