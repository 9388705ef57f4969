/*
 * SMS settings read back from the device; they mirror AV_IN_SMSConfig, with receivers in place of
 * mobileNumbers.
 */
package com.mm.android.avnetsdk.param;

import java.util.List;

public class AV_OUT_SMSGetConfig {
	public boolean enable;
	public int type;
	public String title;
	public List<String> receivers;
}
