// Stand-in for Firebase's com.google.firebase.components.Component: the served Firebase package
// lacks the static member that zzc calls. Only that member is here.
package com.google.firebase.components;

public final class Component {

    private Component() {
    }

    /** Hands back the object that it is given. */
    public static Object access$13500(Object object) {
        return object;
    }
}
