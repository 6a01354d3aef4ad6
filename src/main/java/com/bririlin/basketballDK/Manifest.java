package com.bririlin.basketballDK;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name declared by the app manifest, referenced as Manifest.permission.SANDBOX.
     */
    public static final class permission {
        public static final String SANDBOX="org.chromium.content_shell.permission.SANDBOX";
    }
}
