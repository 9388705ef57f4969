/*
 * Plain holder of general settings: an 8-byte version array allocated up front and short-valued
 * fields.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class GeneralConfig {
	public byte[] Gen_Version = new byte[8];
	public short Language;
	public short RecLen;
	
	public short OverWrite;
	public short DateFmt;
	public short TimeFmt;
	public short DateSprtr;
	public short ShutPswEn;
	public short VideoFmt;
	public short ManualStart;
	public short ManualStop;
	public short Reserved;
	public short DST;
	public short LocalNo;
}
