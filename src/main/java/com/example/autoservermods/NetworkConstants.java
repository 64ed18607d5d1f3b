/*
 * Holds the mod id used for the HTTP path, work folder and jar filter.
 */
package com.example.autoservermods;

public final class NetworkConstants {
    public static final String MOD_ID = "autoservermods";

    private NetworkConstants() {
    }
}
