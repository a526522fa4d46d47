/*
 * Wraps one fixed object as a ComponentFactory. Its create method ignores the container it is
 * given and passes the stored object to a static accessor on Component.
 */
package com.google.firebase.components;

final class zzc implements ComponentFactory
{
    private final Object instance;

    private zzc(final Object instance) {
        this.instance = instance;
    }

    public static ComponentFactory zza(final Object instance) {
        return new zzc(instance);
    }

    @Override
    public final Object create(final ComponentContainer componentContainer) {
        return Component.access$13500(this.instance);
    }
}
