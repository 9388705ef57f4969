/*
 * Input of a system-information query; nType is the type number the IInfoProcessor implementations
 * are built for, such as 4, 10, 25 or 32.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_SysInfo {
	public int nType;
	public int nSubType;
	public Object value;
}
