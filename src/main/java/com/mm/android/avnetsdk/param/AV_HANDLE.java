package com.mm.android.avnetsdk.param;

/**
 * Marks the handles the SDK hands out (login, realplay, playback, talk, GPS, capture).
 * Callers only keep them and pass them back.
 */
public interface AV_HANDLE {
}
