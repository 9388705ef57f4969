/*
 * Settings for one connection: its types and ID, a server IP and port, and opaque userdata.
 */
package com.mm.android.avnetsdk.param;

public class Afk_connect_param_t {
	public int nConnType;
	public int nInterfaceType;
	public int nConnectID;
	public String strSevIp;
	public int nSevPort;
	public Object userdata;
}
