package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the crash reporter's components: the context that they work in, and whether they are
 * ready (ReflectionUtils.isAvailable asks isEnabled).
 */
abstract class BaseComponent {
    protected Context context;
    protected AtomicBoolean enabled = new AtomicBoolean(false);

    boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Starts what a component runs beside its construction; most have nothing to start.
     */
    public void start() {
    }
}
