/*
 * All that is needed to register a device for pushed alarms: the register ID and its validity, the
 * developer account, the authorization and push servers with their ports, and the device's name
 * and ID. mapPushList maps integer keys to lists of integers.
 */
package com.mm.android.avnetsdk.param;

import java.util.List;
import java.util.Map;

public class AV_IN_PushAlarm {
	public String strRegisterId;
	public int nPeriodOfValidity;
	public String strDeveloperEmail;
	public String strDeveloperPassword;
	public Map<Integer, List<Integer>> mapPushList;
	public String strAuthServerAddress;
	public int nAuthServerPort;
	public String strPushServerAddress;
	public int nPushServerPort;
	public String strDevName;
	public String strDevID;
}
