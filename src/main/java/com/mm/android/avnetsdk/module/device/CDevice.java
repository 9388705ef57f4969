/*
 * Holds one logged-in device's connection state: a main TCP socket, sub sockets keyed by connect
 * ID, a store of pending operates, login details and a disconnect flag. Requests enter through
 * pushOperate, which registers the operate in the store and writes its serialized PDU to the main
 * socket. The timed overload then waits on the operate's event and withdraws the operate if the
 * event was not set in time. Every socket is given the same operate store, and onDisConnect and
 * clean close the sockets and set the flag that callers check before sending.
 */
package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.IPDU;

import java.util.HashMap;
import java.util.Map;

public class CDevice implements AV_HANDLE {

	private CTcpSocket		m_mainTcpSocket = new CTcpSocket();
	/**
	 * Guarded by its own monitor as well as the device lock, because onDisConnect and
	 * cleanSubTcpSockets walk it without holding the device lock.
	 */
	private Map<Integer, CTcpSocket> m_subTcpSockets = new HashMap<Integer, CTcpSocket>();
	private COperateData 	m_operateData = new COperateData();
	
	private String m_strUsername = null;
	private String m_strPassword = null;
	private String m_strDevIp = null;
	private int    m_nPort = 0;
	private Afk_dvrdevice_info  m_devInfo = null;
	private int m_chnNameProVer = 0; // 通道显示名的协议版本号（从0开始)
	private ConnectStatusListener m_connectStatusListener = null;
	private boolean m_bDisConnect = false;
	
	private boolean m_bSupportSub = true; //是否支持从连接，默认支持
	/**
	 * Starts at -1, so getInfo returns -1 both when the record protocol was never set and when the
	 * type is not handled.
	 */
	private int m_nRecordProto = -1;
	
	public CDevice()
	{
		m_mainTcpSocket.setDevice(this);
		m_mainTcpSocket.setOperateData(m_operateData);
		
		m_bDisConnect = false;
	}
	public void setConnectStatusListener(ConnectStatusListener listener) {
	    m_connectStatusListener = listener;
	}
	
	public boolean isDisConnect()
	{
		return this.m_bDisConnect;
	}
	
	/**
	 * 设备已断开连接
	 */
	public void onDisConnect()
	{
		// The flag makes the teardown run once: a second call, or a call after clean, finds it set
		// and does nothing, so the listener hears of the disconnect only once.
		if (!m_bDisConnect)
		{
			m_bDisConnect = true;
			m_mainTcpSocket.close();
			
			synchronized(m_subTcpSockets)
			{
	            for (Integer key : m_subTcpSockets.keySet()) {
	            	CTcpSocket tcpSocket = m_subTcpSockets.get(key);
	            	tcpSocket.close();
	            }
			}
			
			if (m_connectStatusListener != null) {
                m_connectStatusListener.onConnectStatus(this, false, m_strDevIp, m_nPort, null);
			}
			m_operateData.onDisConnect();
		}
	}
	
	public COperateData getOperateData()
	{
		return m_operateData;
	}
	
	/**
	 * 清理工作
	 */
	public void clean()
	{
		m_mainTcpSocket.close();
		cleanSubTcpSockets();
		// With the store gone, later pushOperate calls skip registration and removeOperate does
		// nothing; with m_bDisConnect set, ControlPTZ rejects the device before building a
		// request.
		m_operateData = null;
		
		m_strUsername = null;
		m_strPassword = null;
		m_strDevIp = null;
		m_devInfo = null;
		m_bDisConnect = true;
	}
	
	public synchronized int pushOperate(COperate operate, int nWaitTime)
	{
		if (nWaitTime == 0)
		{
			// A zero wait time means send and return at once; any nonzero write result becomes -1.
			return pushOperate(operate) != 0 ? -1 : 0;
		}
		else
		{
			// The push happens while this thread holds the wait event's monitor, so code that
			// notifies the event under that monitor cannot run until wait() releases it, and the
			// signal cannot fall between push and wait.
			synchronized (operate.getWaitEvent())
			{
				if (pushOperate(operate) != 0)
				{
					return -1;
				}
				else
				{
					try {
						operate.getWaitEvent().wait(nWaitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// wait() also returns on timeout, interrupt or spurious wakeup, so bSet
					// decides success. Example: with nWaitTime 3000 and bSet still false after
					// three seconds, the operate is withdrawn and -1 is returned.
					if (operate.getWaitEvent().bSet)
					{
						return 0;
					}
					else
					{
						removeOperate(operate);
						return -1;
					}
				}
			}
		}
	}
	
	public synchronized int pushOperate(COperate operate)
	{
		if (m_operateData != null)
		{
			// The operate is registered before its request is written, so it is already pending
			// when the write goes out.
			m_operateData.addOperate(operate);
		}
		
		int nRet = 0;
		if (m_mainTcpSocket != null)
		{
			nRet = m_mainTcpSocket.write(0, operate.getSendPDU().Serialize());
		}
		
		return nRet;
	}
	
	/**
	 * Takes back an operate whose wait failed. After clean() there is nothing to take it from.
	 */
	public void removeOperate(COperate operate)
	{
		// Reading the field once into a local keeps the null check and the call on the same
		// reference even if clean() nulls the field in between.
		COperateData operateData = m_operateData;
		if (operateData != null)
		{
			operateData.removeOperate(operate);
		}
	}
	
	/**
	 * Pairs a request PDU with the PDU meant to hold its reply under a sequence ID, then sends
	 * them through the timed pushOperate: 0 means the event was set in time, -1 a failed write or
	 * a timeout.
	 */
	public synchronized int pushAsSequenceOperate(IPDU reqPDU, IPDU repPDU, int nSequenceID, int nWaitTime) {
	    CSequenceOperate op = new CSequenceOperate();
	    op.setSequenceID(nSequenceID);
	    op.setSendPDU(reqPDU);
	    op.setRecvPDU(repPDU);
	    int nRet = pushOperate(op, nWaitTime);
	    return nRet;
	}
	
	public void setMainTcpSocket(CTcpSocket tcpSocket)
	{
		m_mainTcpSocket = tcpSocket;
	}
	
	public CTcpSocket getMainSocket()
	{
		return m_mainTcpSocket;
	}
	
	public synchronized void addSubTcpSocket(int nConnectID, CTcpSocket subTcpSocket)
	{
		synchronized (m_subTcpSockets)
		{
			m_subTcpSockets.put(nConnectID, subTcpSocket);
		}
		// A sub socket gets the same operate store as the main socket, so every connection of the
		// device works with one store.
		subTcpSocket.setOperateData(getOperateData());
	}
	
	public synchronized void removeSubTcpSocket(int nConnectID)
	{
		synchronized (m_subTcpSockets)
		{
			if (m_subTcpSockets.containsKey(nConnectID))
			{
				// The socket is closed before it leaves the map so none is left open once
				// untracked; an unknown ID is ignored.
				m_subTcpSockets.get(nConnectID).close();
				m_subTcpSockets.remove(nConnectID);
			}
		}
	}
	
	public synchronized CTcpSocket getSubTcpSocket(int nConnectID)
	{
		synchronized (m_subTcpSockets)
		{
			return m_subTcpSockets.containsKey(nConnectID) ? m_subTcpSockets.get(nConnectID) : null;
		}
	}
	
	public void cleanSubTcpSockets() {
	    synchronized (m_subTcpSockets)
        {
	        for (CTcpSocket tcpSocket:m_subTcpSockets.values())
            {
	            tcpSocket.close();
            }
	        m_subTcpSockets.clear();
        }
	}
	
	public void updateDeviceInfo(Afk_dvrdevice_info devInfo, String strDevIp, int nPort, String strUsername, String strPassword)
	{
		m_devInfo = devInfo;
		
		m_strDevIp = strDevIp;
		m_nPort = nPort;
		m_strUsername = strUsername;
		m_strPassword = strPassword;
	}
	
	public String getUsername()
	{
		return m_strUsername;
	}
	
	public String getPassword()
	{
		return m_strPassword;
	}
	
	public String getDevIp()
	{
		return m_strDevIp;
	}
	
	public int getDevPort() {
		return m_nPort;
	}
	public int getChnCfgProVersion() {
		return m_chnNameProVer;
	}
	public void setChnCfgProVersion(int version) {
		m_chnNameProVer = version;
	}
	
	public Afk_dvrdevice_info getDevInfo()
	{
		return m_devInfo;
	}
	
	public void heartbeat()
	{
		if (m_mainTcpSocket != null)
		{
			m_mainTcpSocket.heartbeat();
		}
	}
	
	public void setSupportSub(boolean bSupport)
	{
		m_bSupportSub = bSupport;
	}
	
	public boolean getSupportSub()
	{
		return m_bSupportSub;
	}
	
	public void setInfo(Afk_dvrdevice_info.afk_device_info_type type, int param)
    {
	    switch (type)
        {
            case dit_recordprotocol_type:
                m_nRecordProto = param;
                break;
            default:
                break;
        }
    }
	
	public int getInfo(Afk_dvrdevice_info.afk_device_info_type type)
    {
	    int param = -1;
        switch (type)
        {
            case dit_recordprotocol_type:
                param = m_nRecordProto;
                break;
            default:
                break;
        }
        return param;
    }
}
