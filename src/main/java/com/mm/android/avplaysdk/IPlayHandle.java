package com.mm.android.avplaysdk;

/**
 * Opaque handle of an opened stream or file; AVPlaySDK casts it back to its AVPlayer.
 */
public interface IPlayHandle {
}
