/*
 * SMS alarm settings to apply: an on/off switch, the receiving phone numbers, a title and a type.
 */
package com.mm.android.avnetsdk.param;

import java.util.List;

public class AV_IN_SMSConfig {
	public boolean enable;
	public List<String> mobileNumbers;
	public String title;
	public int type;
}
