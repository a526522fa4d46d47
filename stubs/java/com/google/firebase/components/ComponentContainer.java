// Stand-in for Firebase's com.google.firebase.components.ComponentContainer: zzc calls none of its members.
package com.google.firebase.components;

public interface ComponentContainer {
}
