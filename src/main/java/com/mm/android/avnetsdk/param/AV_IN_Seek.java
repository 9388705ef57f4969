/*
 * Seek input; stuPlayPos is an AV_Time to the second, with months running 1 to 12.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Seek {
	public int nSeekType;
	public AV_Time stuPlayPos;
}
