/*
 * Input of a config call; type, an E_ConfigType, names which kind of config is meant.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Config {
	public E_ConfigType type;
	public Object value;
	public byte[] setBuffer;
	public int nNormalCfgType;
	public int nNormalCfgSubType;
	public int nExpandData;
}
