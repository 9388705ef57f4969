/*
 * Process-wide engine that moves stream data into native players on one worker thread. start
 * creates the native engine and launches EngineThread, and players then call notifySendData to
 * queue at most one pending request each. The worker takes each request, finds the PlayGroup whose
 * player sent it and calls native sendData with that group's indexer and the player's handle. It
 * reacts to the result by telling the data source to supply more input or by dropping that
 * player's pending requests. stop queues an exit message, waits for the worker, destroys the
 * engine and clears the groups; the queue and the group list are each locked on themselves.
 */
package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EngineModel {
	
	static enum MSG_TYPE
	{
		MSG_TYPE_SEND_DATA,
		MSG_TYPE_EXIT
	}
	
	/**
	 * One queued request; playerFrom is null for an exit message, and the type defaults to exit.
	 */
	class EngineMessage
	{
		AVPlayer playerFrom = null;
		MSG_TYPE eMsgType = MSG_TYPE.MSG_TYPE_EXIT;
	}
	
	/**
	 * Passed as the last argument of every native sendData call; being public and mutable, a
	 * change applies to later sends.
	 */
	public static int SEND_DATA_MIN_THRESHOLD = 500;
	
	private static byte[] m_engineLock = new byte[0];
	private static EngineModel m_engineModel = null;
	private long m_nativeEngine = 0;
	private boolean m_bStop = false;
	private Thread m_engineThread = null;
	private BlockingQueue<EngineMessage> m_msgBlockQueue = null;
	/**
	 * Shared with the worker thread and always accessed under its own monitor.
	 */
	private LinkedList<PlayGroup> m_listPlayGroup = null;
	
	private boolean m_bInitilize = false;
	private byte[] m_initLock = new byte[0];
	
	private EngineModel()
	{
		m_msgBlockQueue = new LinkedBlockingQueue<EngineMessage>();
		m_listPlayGroup = new LinkedList<PlayGroup>();
	}
	
	public static EngineModel instance()
	{
		// The null check is repeated inside the lock so that two racing first callers create only
		// one instance.
		if (m_engineModel == null)
		{
			synchronized (m_engineLock)
			{
				if (m_engineModel == null)
				{
					m_engineModel = new EngineModel();
				}
			}
		}
		return m_engineModel;
	}
	
	public boolean start(long nMinThreshold)
	{
		synchronized (m_initLock)
		{
			// Does nothing once initialized. The flag is set only after the worker thread has
			// started, and cleared when stop destroys the engine.
			if (m_bInitilize)
			{
				return true;
			}
		}
		
		// The threshold goes straight to native createEngine; a zero handle returns false and
		// starts no thread.
		m_nativeEngine = DHPlayer.createEngine(nMinThreshold);
		boolean bRetValue = true;
		
		if (0 == m_nativeEngine)
		{
			bRetValue = false;
		}
		else
		{
			m_bStop = false;
			m_engineThread = new Thread(new EngineThread());
			m_engineThread.start();
			
			synchronized (m_initLock)
			{
				m_bInitilize = true;
			}
		}
		
		return bRetValue;
	}
	
	public boolean stop()
	{
		// Only the first stop after a start proceeds; start clears this flag again.
		if (m_bStop)
		{
			return false;
		}
		
		m_bStop = true;
		// The exit message wakes the worker blocked in take(); without it, join would wait forever
		// on an empty queue.
		notifyStop();

		try {
			m_engineThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The engine is destroyed only after the worker has exited, so the worker no longer uses
		// the handle; if destruction fails, the method returns false with the init flag still set
		// and the groups kept.
		boolean bRetValue = DHPlayer.destroyEngine(m_nativeEngine);
		if (!bRetValue)
		{
			return false;
		}
		
		m_nativeEngine = 0;
		synchronized (m_initLock)
		{
			m_bInitilize = false;
		}
		removeAllPlayGroup();
		return true;
	}
	
	public void addPlayGroup(PlayGroup playGroup)
	{
		synchronized (m_listPlayGroup)
		{
			m_listPlayGroup.add(playGroup);
		}
	}
	
	public void removePlayGroup(PlayGroup playGroup)
	{
		synchronized (m_listPlayGroup)
		{
			m_listPlayGroup.remove(playGroup);
		}
	}
	
	private void removeAllPlayGroup()
	{
		synchronized (m_listPlayGroup)
		{
			m_listPlayGroup.clear();
		}
	}
	
	public void notifySendData(AVPlayer player)
	{
		// Holding the queue lock makes the duplicate check and the add atomic against
		// removeEngineMsg; for example, three calls for one player before the worker wakes leave a
		// single message.
		synchronized (m_msgBlockQueue)
		{
			boolean bAlreadyExist = false;
			for (EngineMessage engineMsg : m_msgBlockQueue)
			{
				if (engineMsg.playerFrom == player)
				{
					bAlreadyExist = true;
					break;
				}
			}
			
			if (!bAlreadyExist)
			{
				EngineMessage engineMsg = new EngineMessage();
				engineMsg.playerFrom = player;
				engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_SEND_DATA;
				
				m_msgBlockQueue.add(engineMsg);
			}
		}
	}
	
	private void notifyStop()
	{
		synchronized (m_msgBlockQueue)
		{
			EngineMessage engineMsg = new EngineMessage();
			engineMsg.playerFrom = null;
			engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_EXIT;	
			
			m_msgBlockQueue.add(engineMsg);
		}
	}
	
	class EngineThread implements Runnable
	{

		@Override
		public void run() {
			// take() blocks, so it is the exit message, not this flag alone, that ends a waiting
			// worker.
			while (!m_bStop)
			{
				EngineMessage engineMsg = null;
				try {
					engineMsg = m_msgBlockQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (engineMsg.eMsgType == MSG_TYPE.MSG_TYPE_EXIT)
				{
					break;
				}
				
				PlayGroup playGroup = getPlayGroup(engineMsg.playerFrom);
				// Requests from players with no registered group are dropped.
				if (playGroup != null)
				{
					long indexer = playGroup.getDataSource().getIndexer().getIndexer();
					int nRetValue = DHPlayer.sendData(m_nativeEngine, indexer,
							playGroup.getPlayer().getNativePlayer(), SEND_DATA_MIN_THRESHOLD);
					// A result of 1 passes the indexer's remaining time to the data source; a
					// result of 2 removes every pending request from this player.
					if (1 == nRetValue)
					{
						playGroup.getDataSource().notifyInputData(DHPlayer.getIndexRemainTime(indexer));
					}
					
					if (2 == nRetValue)
					{
						removeEngineMsg(playGroup.getPlayer());
					}
				}
			}
			
		}
		
		private PlayGroup getPlayGroup(AVPlayer player)
		{
			synchronized (m_listPlayGroup)
			{
				// Matches by identity and returns the first group whose player is the sender.
				for (PlayGroup playGroup : m_listPlayGroup)
				{
					if (playGroup.getPlayer() == player)
					{
						return playGroup;
					}
				}
			}
			
			return null;
		}
		
		private void removeEngineMsg(AVPlayer player)
		{
			synchronized (m_msgBlockQueue)
			{
				// Removes every queued message from this player, compared by identity, under the
				// same lock that notifySendData uses.
				for (EngineMessage engineMsg : m_msgBlockQueue)
				{
					if (engineMsg.playerFrom == player)
					{
						m_msgBlockQueue.remove(engineMsg);
					}
				}
			}
		}
	}

}
