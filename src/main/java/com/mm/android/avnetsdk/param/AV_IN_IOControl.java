/*
 * Input of an IO control call: emType gives the kind, and states holds integer values keyed by
 * integer.
 */
package com.mm.android.avnetsdk.param;

import java.util.Map;

public class AV_IN_IOControl {
	public int emType;
	public Map<Integer, Integer> states;
}
