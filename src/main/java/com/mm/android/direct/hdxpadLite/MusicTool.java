package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Short sounds, such as the shutter of a snapshot, loaded once under an index and played by it.
 */
public class MusicTool {
	private Context mContext;
	private SoundPool mSoundPool;
	private Map<Integer, Integer> mSounds = new HashMap<Integer, Integer>();

	public MusicTool(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * Loads the raw resource res under index idx. Loading is asynchronous, so a sound played at
	 * once may not be heard.
	 */
	public void SetRes(int idx, int res) {
		mSounds.put(idx, mSoundPool.load(mContext, res, 1));
	}

	/**
	 * Plays the sound at index idx once, and loop more times after that.
	 */
	public void playSound(int idx, int loop) {
		Integer soundId = mSounds.get(idx);
		if (soundId != null) {
			mSoundPool.play(soundId, 1, 1, 1, loop, 1);
		}
	}
}
