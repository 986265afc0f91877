/*
 * Names the custom permission MainActivity requires of senders broadcasting to its receivers.
 */
package com.callavex.main;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callavex.main.permission.C2D_MESSAGE";
    }
}
