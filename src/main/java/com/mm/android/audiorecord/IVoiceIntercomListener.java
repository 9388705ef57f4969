package com.mm.android.audiorecord;

/**
 * Receives the recorded microphone data during a talk.
 */
public interface IVoiceIntercomListener {
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength);
}
