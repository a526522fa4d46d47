// Stand-in for Firebase's com.google.firebase.components.ComponentFactory: only the member zzc implements.
package com.google.firebase.components;

public interface ComponentFactory {

    Object create(ComponentContainer container);
}
