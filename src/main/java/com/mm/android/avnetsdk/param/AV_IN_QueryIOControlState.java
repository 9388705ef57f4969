/*
 * Asks for the IO control state of the kind that emType names.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_QueryIOControlState {
	public int emType;
}
