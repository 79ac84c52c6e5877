package com.google.android.gms.tagmanager;

/**
 * Stand-in for Google Tag Manager's ContainerHolder, which no package registry here serves.
 * Experiments only keeps a reference to it, so the type has no members.
 */
public interface ContainerHolder {
}
