/*
 * Holds the SDK's process-wide state: one instance of each function module, the callback object,
 * the network parameters and a per-thread last-error table. AVNetSDK reaches every module through
 * instance(), so all callers share the same module objects. startup() must run before the modules
 * are used: it starts the native player and protocol encryption layers, then launches a background
 * thread that drives heartbeats for all logged-in devices. cleanup() stops that thread and resets
 * the initialized flag so startup() can run again.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.alarmSubscibe.CAlarmSubscibeFuncMdl;
import com.mm.android.avnetsdk.module.capturePicture.CCaptureFuncMdl;
import com.mm.android.avnetsdk.module.config.CConfigFuncMdl;
import com.mm.android.avnetsdk.module.control.CControlFuncMdl;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.module.iocontrol.CIOControlFuncMdl;
import com.mm.android.avnetsdk.module.playback.CPlayBackFuncMdl;
import com.mm.android.avnetsdk.module.push.CPushFuncMdl;
import com.mm.android.avnetsdk.module.realplay.CRealPlayFuncMdl;
import com.mm.android.avnetsdk.module.sysinfo.CSysInfoMdl;
import com.mm.android.avnetsdk.module.talk.CTalkFuncMdl;
import com.mm.android.avnetsdk.module.userinfo.CUserInfoFuncMdl;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.tplayer.TPObject;

import java.util.HashMap;

public class CManager implements Runnable
{
	/**
	 * Created lazily by instance() on its first call; every later call returns this same object.
	 */
	private static CManager m_instance = null;
	private boolean m_bInit = false;
	private HashMap<Long, Integer> m_lastErrorMap = new HashMap<Long, Integer>();
	/**
	 * Volatile so the heartbeat thread sees the exit request written by cleanup() from another
	 * thread.
	 */
	private volatile boolean m_bExit = false;
	private Thread m_driveThread = null;
	private CRealPlayFuncMdl m_realplayMdl = new CRealPlayFuncMdl();
	private CPlayBackFuncMdl m_playbackMdl = new CPlayBackFuncMdl();
	private CTalkFuncMdl m_talkMdl = new CTalkFuncMdl();
	private CDeviceFuncMdl m_deviceMdl = new CDeviceFuncMdl();
	private CConfigFuncMdl m_configMdl = new CConfigFuncMdl();
	private CControlFuncMdl m_ctrlMdl = new CControlFuncMdl();
	private CPushFuncMdl m_pushMdl = new CPushFuncMdl();
	private CSysInfoMdl m_sysInfoMdl = new CSysInfoMdl();
	private CUserInfoFuncMdl m_userInfoMdl = new CUserInfoFuncMdl();
	private CIOControlFuncMdl m_ioConMdl = new CIOControlFuncMdl();
	private CAlarmSubscibeFuncMdl m_alarmMdl = new CAlarmSubscibeFuncMdl();
	private CCaptureFuncMdl m_captureMdl = new CCaptureFuncMdl();
	private LogicControler logicControler = new LogicControler();
	private AV_IN_NetParam m_netParam = new AV_IN_NetParam();

	public static CManager instance(){
		if(null == m_instance){
			m_instance = new CManager();
		}
		
		return m_instance;
	}
	
	public boolean getInit(){
	    return m_bInit;
	}
	
	/**
	 * Runs only while not initialized and returns false otherwise. A negative result from either
	 * native init returns false with m_bInit still false, so a later call retries from the start.
	 */
	public boolean startup() {
	    if(!m_bInit)
        {
            int nRet = TPObject.startup(1);
            if(nRet < 0)
            {
                return false;
            }
            else
            {
                nRet = NativeProtocolHelper.DahuaEncryptInit();
                if(nRet < 0)
                {
                    return false;
                }
            }
            
            if(null == m_driveThread)
            {
                // Reused if already present; cleanup() nulls it so that each startup gets a fresh
                // Thread, because a Thread object can be started only once.
                m_driveThread = new Thread(this);
            }
            
            m_bExit = false;
            m_driveThread.start();

    		m_bInit = true;
    		return true;
        }
        else
        {
            return false;
        }
	}

	/**
	 * Does nothing unless initialized. After the exit flag is set, join() can block for up to the
	 * 2-second sleep plus one heartbeat pass before the loop sees the flag.
	 */
	public void cleanup() {
		if (m_bInit) {
			TPObject.cleanup();
			m_bExit = true;

			try {
				m_driveThread.join();
				m_driveThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			m_bInit = false;
		}
	}
	
	//每个线程对应的最后一个错误代码
	public synchronized void setLastError(int nErr)
	{
		m_lastErrorMap.put(new Long(Thread.currentThread().getId()), new Integer(nErr));
	}
	
	/**
	 * Reading also clears the entry. For example, after setLastError(AV_Invalid_Handle) on thread
	 * 7, the first call on thread 7 returns that code and the next call returns 0. Other threads'
	 * entries are untouched.
	 */
	public synchronized int getLastError()
	{
		int ret = 0;
		if(m_lastErrorMap.containsKey(Thread.currentThread().getId()))
		{
			ret = m_lastErrorMap.get(Thread.currentThread().getId());
			m_lastErrorMap.remove(Thread.currentThread().getId());
		}
		
		return ret;
	}
	
	public CRealPlayFuncMdl getReaplayMdl()
	{
		return m_realplayMdl;
	}

	public CPlayBackFuncMdl getPlaybakMdl()
	{
		return m_playbackMdl;
	}
	
	public CTalkFuncMdl getTalkMdl()
	{
		return m_talkMdl;
	}
	
	public CDeviceFuncMdl getDeviceMdl()
	{
		return m_deviceMdl;
	}
	
	public CConfigFuncMdl getConfigMdl()
	{
		return m_configMdl;
	}
	
	public CPushFuncMdl getPushMdl()
	{
		return m_pushMdl;
	}
	
	public CControlFuncMdl getCtrlMdl()
	{
		return m_ctrlMdl;
	}
	
	public CSysInfoMdl getSysInfoMdl()
	{
		return m_sysInfoMdl;
	}
	
	public CUserInfoFuncMdl getUserInfoMdl()
	{
		return m_userInfoMdl;
	}

	public CIOControlFuncMdl getIOCtrMdl()
	{
	    return m_ioConMdl;
	}
	
	public CAlarmSubscibeFuncMdl getAlarmMdl()
	{
	    return m_alarmMdl;
	}
	
	public CCaptureFuncMdl getCaptureMdl()
	{
	    return m_captureMdl;
	}

	/**
	 * Keeps the caller's object itself rather than a copy, and always reports 0.
	 */
	public int setNetWorkParam(AV_IN_NetParam netParam){
		m_netParam = netParam;
		
        return 0;
    }

	public AV_IN_NetParam getNetWorkParam(){
		return m_netParam;
	}

	public void setLogicControler(LogicControler logicControler){
		this.logicControler = logicControler;
	}
	public LogicControler getLogicControler(){
		return logicControler;
	}
	
	// Sends device heartbeats every 2 seconds until cleanup.
	@Override
	public void run() {
		while(!m_bExit)
		{
			try {
				// An interrupted sleep is only logged, and the heartbeat below still runs in that
				// pass.
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			m_deviceMdl.allHeartBeat();
		}
	}
}
