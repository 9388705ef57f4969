package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.DataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a remote record stream. inputData puts the stream into the play indexer, and the shared
 * EngineModel moves it on to the player as the player runs low, like a file. inputData returns
 * false when the indexer is full after taking the data: the caller holds back until
 * notifyInputData, which the input data listener gets whenever the indexer runs low again.
 */
public class AVPlayBackPlayer extends AVPlayer
{
	private IInputDataListener m_inputDataListener;
	private DataSource m_dataSource;
	private PlayGroup m_playGroup;

	public AVPlayBackPlayer(AVPlaySDK.AV_FILE_HEADER fileHead, IInputDataListener inputDataListener)
	{
		m_inputDataListener = inputDataListener;

		// 创建数据源
		m_dataSource = new DataSource()
		{
			@Override
			public void notifyInputData(int nRemainTime)
			{
				m_inputDataListener.notifyInputData(nRemainTime);
			}
		};

		// 创建播放组
		m_playGroup = new PlayGroup();
	}

	@Override
	public void onListInfo(int nListSize)
	{
		// 如果列表的数据大小不足最低阈值, 则通知发送取数据请求
		if (nListSize <= 3)
		{
			EngineModel.instance().notifySendData(this);
		}
	}

	@Override
	public boolean play(IPlayView playView, IPlayListener playListener)
	{
		m_playGroup.setPlayer(this);
		m_playGroup.setDataSource(m_dataSource);
		EngineModel.instance().addPlayGroup(m_playGroup);
		EngineModel.instance().start(ENGINE_MIN_THRESHOLD);
		return super.play(playView, playListener);
	}

	@Override
	public boolean stop()
	{
		EngineModel.instance().removePlayGroup(m_playGroup);
		boolean bRetValue = super.stop();
		m_dataSource.destroy();
		return bRetValue;
	}

	@Override
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen)
	{
		return DHPlayer.inputStream(m_dataSource.getIndexer().getIndexer(), streamData, nOffset, nDataLen);
	}

	@Override
	public boolean setPlayPos(int nPlayTime)
	{
		// The stream after a seek starts anew: what is queued for the old position is dropped.
		DHPlayer.clearPlayList(m_nativePlayer);
		DHPlayer.clearIndexList(m_dataSource.getIndexer().getIndexer());
		return super.setPlayPos(nPlayTime);
	}
}
