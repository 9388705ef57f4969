package com.mm.android.avnetsdk.module.playback;

/**
 * State of a live view, playback or talk session.
 */
public enum PlayerState {
	Stop,
	Playing,
	Pause,
}
