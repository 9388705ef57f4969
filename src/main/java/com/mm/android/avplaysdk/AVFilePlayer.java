/*
 * Plays a local file by feeding a file data source through a play group registered with the shared
 * engine. play attaches this player and the source to the group, registers it, starts the source
 * and the engine, then continues with the base playback; stop undoes these steps in reverse. The
 * engine calls onListInfo to ask for more data, and setPlayPos flushes queued data before seeking.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.FileDataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVFilePlayer extends AVPlayer
{
	private FileDataSource m_fileDataSource;
	private PlayGroup m_playGroup;

	public AVFilePlayer(String strFileName)
	{
		m_fileDataSource = null;
		m_playGroup = null;

		// 创建数据源
		m_fileDataSource = new FileDataSource(strFileName);

		// 创建播放组
		m_playGroup = new PlayGroup();
	}

	@Override
	public void onListInfo(int nListSize)
	{
		// 如果列表的数据大小不足最低阈值
		if (nListSize <= 3)
		{
			// 则通知发送取数据请求
			EngineModel.instance().notifySendData(this);
		}
	}

	@Override
	public boolean play(IPlayView playView, IPlayListener playListener)
	{
		// 设置播放器
		m_playGroup.setPlayer(this);
		// 设置数据源
		m_playGroup.setDataSource(m_fileDataSource);
		// 添加播放组
		EngineModel.instance().addPlayGroup(m_playGroup);
		// 数据源启动
		if (!m_fileDataSource.start())
		{
			// The group is unregistered again so a failed start leaves the engine as it was.
			EngineModel.instance().removePlayGroup(m_playGroup);
			return false;
		}
		// 引擎启动
		EngineModel.instance().start(ENGINE_MIN_THRESHOLD);
		return super.play(playView, playListener);
	}

	@Override
	public boolean stop()
	{
		// 数据源停止
		m_fileDataSource.stop();
		// 移除播放组
		EngineModel.instance().removePlayGroup(m_playGroup);
		// 数据源销毁
		m_fileDataSource.destroy();
		return super.stop();
	}

	@Override
	public void onPlayPosition(int nCurTime)
	{
		// 回调播放位置
		m_playListener.onPlayPosition(this, m_fileDataSource.getStartTime(),
				m_fileDataSource.getEndTime(), nCurTime);
	}

	@Override
	public boolean setPlayPos(int nPlayTime)
	{
		// 清除播放列表
		DHPlayer.clearPlayList(m_nativePlayer);

		// 清除索引列表
		DHPlayer.clearIndexList(m_fileDataSource.getIndexer().getIndexer());

		// 设置数据源播放位置
		m_fileDataSource.setPlayPos(nPlayTime);
		return super.setPlayPos(nPlayTime);
	}
}
