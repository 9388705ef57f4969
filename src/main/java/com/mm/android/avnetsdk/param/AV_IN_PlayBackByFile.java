/*
 * Playback of the file at FilePath into playView; playerEventListener receives the player's
 * callbacks for it.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_PlayBackByFile {
	public String FilePath;
	public IPlayView playView;
	public IAV_PlayerEventListener playerEventListener;
}
