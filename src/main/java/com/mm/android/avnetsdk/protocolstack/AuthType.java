package com.mm.android.avnetsdk.protocolstack;

/**
 * Rights a user may hold: MONITOR and REPLAY are per channel, ACCOUNT is by name.
 */
public enum AuthType {
    MONITOR,
    REPLAY,
    ACCOUNT,
}
