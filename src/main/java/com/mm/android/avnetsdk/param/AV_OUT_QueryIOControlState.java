package com.mm.android.avnetsdk.param;

import java.util.HashMap;

/**
 * modes starts as an empty map, because the query fills it in place.
 */
public class AV_OUT_QueryIOControlState {
	public int maxAlarmChannelCout;
	public boolean bSupportTriggerMode;
	public HashMap<Integer, Integer> modes = new HashMap<Integer, Integer>();
}
