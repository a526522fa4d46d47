package com.google.firebase.components;

final class zzc implements ComponentFactory
{
    private final Object zza;

    private zzc(final Object zza) {
        this.zza = zza;
    }

    /**
     * Each created factory holds one fixed object, and every create call passes that same object
     * to Component.
     */
    public static ComponentFactory zza(final Object o) {
        return new zzc(o);
    }

    @Override
    public final Object create(final ComponentContainer componentContainer) {
        // The container argument is never read.
        return Component.access$13500(this.zza);
    }
}
