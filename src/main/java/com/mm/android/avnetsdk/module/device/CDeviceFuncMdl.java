package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.LoginRequest;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.SubConnectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Logs devices in and out, opens their sub-connections and keeps the logged-in devices for the
 * heartbeat thread.
 */
public class CDeviceFuncMdl extends CFuncMdl {
	private final List<CDevice> m_devices = new LinkedList<CDevice>();

	/**
	 * Connects, logs in and starts receiving. Returns the CDevice, or null with
	 * outParam.emErrorCode and the last error telling why.
	 */
	public AV_HANDLE login(AV_IN_Login inParam, AV_OUT_Login outParam) {
		if (inParam == null || outParam == null || inParam.strDevIP == null
				|| inParam.strUsername == null || inParam.strPassword == null) {
			if (outParam != null) {
				outParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			}
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}

		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		CDevice device = new CDevice();
		CTcpSocket socket = device.getMainSocket();
		if (!socket.connect(inParam.strDevIP, inParam.nDevPort, nWaitTime)) {
			return loginFailed(socket, outParam, AV_Login_ErrorCode.AV_Login_Error_Connect, AVNetSDK.AV_Connect_Error);
		}
		if (!socket.register(new LoginRequest(inParam.strUsername, inParam.strPassword).Serialize(), nWaitTime)) {
			return loginFailed(socket, outParam, AV_Login_ErrorCode.AV_Login_Error_Timeout, AVNetSDK.AV_NET_WAIT_TIMEOUT);
		}
		LoginResponse rep = new LoginResponse();
		if (!rep.Deserialize(socket.m_registerAck)) {
			return loginFailed(socket, outParam, AV_Login_ErrorCode.AV_Login_Error, AVNetSDK.AV_ReturnData_Error);
		}
		if (rep.m_nResult != ProtocolDefine.LOGIN_OK) {
			return loginFailed(socket, outParam, loginErrorConvert(rep.m_nResult), AVNetSDK.AV_Error);
		}

		Afk_dvrdevice_info devInfo = new Afk_dvrdevice_info();
		devInfo.channelcount = rep.m_nChannelCount;
		devInfo.alarmoutputcount = rep.m_nAlarmOutCount;
		devInfo.protocol_version = rep.m_nProtocolVersion;
		devInfo.IsQuickConfig = rep.m_nQuickConfig;
		devInfo.bAutoRegister = rep.m_bAutoRegister;
		devInfo.sessionId = rep.m_nSessionID;
		devInfo.mac = rep.m_strMac;
		device.updateDeviceInfo(devInfo, inParam.strDevIP, inParam.nDevPort, inParam.strUsername, inParam.strPassword);
		device.setConnectStatusListener(inParam.connStatusListener);
		device.setSupportSub(rep.m_bExtraStream);
		socket.startReceive();

		outParam.nChannelCount = rep.m_nChannelCount;
		outParam.nProtocolVersion = rep.m_nProtocolVersion;
		outParam.nVideoStandard = rep.m_nVideoStandard;
		outParam.strDeviceType = rep.m_strDeviceType;

		synchronized (m_devices) {
			m_devices.add(device);
		}
		return device;
	}

	private AV_HANDLE loginFailed(CTcpSocket socket, AV_OUT_Login outParam, AV_Login_ErrorCode errorCode, int nLastError) {
		socket.close();
		outParam.emErrorCode = errorCode;
		CManager.instance().setLastError(nLastError);
		return null;
	}

	private AV_Login_ErrorCode loginErrorConvert(int nResult) {
		switch (nResult) {
		case ProtocolDefine.LOGIN_ERR_PASSWORD:
			return AV_Login_ErrorCode.AV_Login_Error_Password;
		case ProtocolDefine.LOGIN_ERR_USERNAME:
			return AV_Login_ErrorCode.AV_Login_Error_UserName;
		case ProtocolDefine.LOGIN_ERR_RELOGIN:
			return AV_Login_ErrorCode.AV_Login_Error_ReLogin;
		case ProtocolDefine.LOGIN_ERR_LOCKED:
			return AV_Login_ErrorCode.AV_Login_Error_Locked;
		case ProtocolDefine.LOGIN_ERR_BLACKLIST:
			return AV_Login_ErrorCode.AV_Login_Error_Blacklist;
		case ProtocolDefine.LOGIN_ERR_BUSY:
			return AV_Login_ErrorCode.AV_Login_Error_DeviceBusy;
		case ProtocolDefine.LOGIN_ERR_MAX_USER:
			return AV_Login_ErrorCode.AV_Login_Error_ExceedMaxUserNum;
		case ProtocolDefine.LOGIN_ERR_VERSION:
			return AV_Login_ErrorCode.AV_Login_Error_Wrong_Version;
		default:
			return AV_Login_ErrorCode.AV_Login_Error;
		}
	}

	/**
	 * Tells the device and closes its connections. The logout packet goes straight to the main
	 * socket without the device lock, and nothing is awaited, because this may run on a receive
	 * thread (a listener that logs out) while another thread holds the lock waiting for a reply.
	 */
	public void logout(AV_HANDLE hLoginID) {
		if (hLoginID == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Invalid_Handle);
			return;
		}
		CDevice device = (CDevice) hLoginID;
		synchronized (m_devices) {
			m_devices.remove(device);
		}
		// Under the disconnect lock, so that the device closing the connection after the logout
		// packet is not taken for a lost connection.
		synchronized (CTcpSocket.s_disConnectLock) {
			if (!device.isDisConnect()) {
				device.getMainSocket().write(0, new LogoutRequest().Serialize());
			}
			device.clean();
		}
	}

	/**
	 * Sends one heartbeat to every logged-in device. Devices that have disconnected are dropped
	 * from the list.
	 */
	public void allHeartBeat() {
		List<CDevice> devices;
		synchronized (m_devices) {
			Iterator<CDevice> it = m_devices.iterator();
			while (it.hasNext()) {
				if (it.next().isDisConnect()) {
					it.remove();
				}
			}
			devices = new ArrayList<CDevice>(m_devices);
		}
		for (CDevice device : devices) {
			device.heartbeat();
		}
	}

	/**
	 * Opens a sub-connection to connParam's address, registers it with the device's session under
	 * nConnectID, and adds it to the device, which gives it the shared operate data.
	 */
	public boolean createOneSubConnect(CDevice device, Afk_connect_param_t connParam, int nConnectID, boolean bTcpOverUdp) {
		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		CTcpSocket socket = new CTcpSocket();
		socket.setDevice(device);
		if (!socket.connect(connParam.strSevIp, connParam.nSevPort, nWaitTime)) {
			CManager.instance().setLastError(AVNetSDK.AV_Connect_Error);
			return false;
		}
		SubConnectRequest req = new SubConnectRequest(device.getDevInfo().sessionId, nConnectID, bTcpOverUdp);
		if (!socket.register(req.Serialize(), nWaitTime)) {
			socket.close();
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (socket.m_registerAck[16] != 0) {
			socket.close();
			CManager.instance().setLastError(AVNetSDK.AV_Network_Error);
			return false;
		}
		device.addSubTcpSocket(nConnectID, socket);
		socket.startReceive();
		return true;
	}
}
