/*
 * Reads a local media file on one background thread in two passes: first the whole file is fed to
 * the PlayFileIndex's native indexer so it builds its key-frame list, then the file is read again
 * from m_nFilePos and pushed to the inherited m_indexPlay indexer for decoding. start opens the
 * file and launches the thread, and stop sets m_bStop, wakes the feeder, joins the thread and
 * closes the file. m_nFilePos is shared between the worker and setPlayPos under m_filePosLock.
 * m_inputDataEvent is the monitor the feeder waits on when the native side refuses data, until
 * notifyInputData or stop wakes it.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource extends DataSource implements Runnable {
	private Thread m_fileThread = null;
	private boolean m_bStop = false;
	private String m_strFilePath = null;
	private RandomAccessFile m_fileInput = null;
	private PlayFileIndex m_indexIFrame = null;
	/**
	 * One 4096-byte chunk buffer, reused by both passes and touched only by the worker thread.
	 */
	private byte[] m_data = new byte[4096];
	private byte[] m_inputDataEvent = new byte[1];
	private int m_nStartTime = 0;
	private int m_nEndTime = 0;
	/**
	 * Byte offset of the next playback read; setPlayPos writes it from other threads, so every
	 * access goes through m_filePosLock.
	 */
	private long m_nFilePos = 0;
	private byte[] m_filePosLock = new byte[1];

	public FileDataSource(String strFilePath) {
		m_strFilePath = strFilePath;
	}

	public boolean start() {
		m_bStop = false;
		try {
			// If opening fails, the error code is posted and no thread is created, so a later stop
			// returns false.
			m_fileInput = new RandomAccessFile(m_strFilePath, "r");
		} catch (FileNotFoundException e) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_FILE_ERROR);
			e.printStackTrace();
			return false;
		}

		// 获取索引文件
		m_indexIFrame = new PlayFileIndex(m_strFilePath);
		m_fileThread = new Thread(this);
		m_fileThread.start();
		return true;
	}

	public boolean stop() {
		// The flag is set before the notify, so a feeder woken from wait sees it when its loop
		// condition is checked.
		m_bStop = true;
		if (null == m_fileThread) {
			return false;
		} else {
			try {
				synchronized (m_inputDataEvent) {
					m_inputDataEvent.notify();
				}
				// Join comes before close so the worker never reads from a closed file.
				m_fileThread.join();
				m_fileInput.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_fileThread = null;
			m_indexIFrame.cleanAll();
			return true;
		}
	}

	@Override
	public void destroy() {
		m_indexIFrame.destroy();
		super.destroy();
	}

	@Override
	public void run() {
		// Start and end times are read only after the whole file is indexed, so getStartTime and
		// getEndTime return 0 until then.
		createIndex();
		m_nStartTime = m_indexIFrame.getStartTime();
		m_nEndTime = m_indexIFrame.getEndTime();
		inputStream();
	}

	// 创建索引
	private void createIndex() {
		while (!m_bStop) {
			try {
				int nReadLen = m_fileInput.read(m_data);
				if (nReadLen == -1) {
					break;
				}
				// Retries every 10 ms until the native indexer accepts the chunk, so no bytes are
				// skipped during indexing.
				while (!DHPlayer.inputStream(m_indexIFrame.getIndexer(), m_data, 0, nReadLen)) {
					Thread.sleep(10);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 画面解码输出
	private void inputStream() {
		long nFileLength = 0;
		try {
			m_fileInput.seek(0);
			nFileLength = m_fileInput.length();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		while (!m_bStop) {
			try {
				synchronized (m_filePosLock) {
					// Seeking on every iteration lets a jump made by setPlayPos take effect on the
					// next chunk.
					m_fileInput.seek(m_nFilePos);
				}
				int nReadLen = m_fileInput.read(m_data, 0, m_data.length);

				// At end of file read returns -1; the loop keeps polling every 5 ms, so a later
				// setPlayPos to an earlier time resumes output.
				if (0 >= nReadLen) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				synchronized (m_filePosLock) {
					m_nFilePos += nReadLen;
					if (m_nFilePos > nFileLength) {
						m_nFilePos = nFileLength;
					}
				}
				if (!DHPlayer.inputStream(m_indexPlay.getIndexer(), m_data, 0, nReadLen)) {
					synchronized (m_inputDataEvent) {
						try {
							if (m_bStop) {
								break;
							}
							// m_bStop is checked under the same lock stop uses for notify, so a
							// stop issued before this point prevents the wait.
							m_inputDataEvent.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void notifyInputData(int nRemainTime) {
		synchronized (m_inputDataEvent) {
			m_inputDataEvent.notify();
		}
	}

	public int getStartTime() {
		return this.m_nStartTime;
	}

	public int getEndTime() {
		return this.m_nEndTime;
	}

	public boolean setPlayPos(int nPlayTime) {
		// The chosen index entry's nFilePos becomes the next read offset; getOneIndex also
		// advances the index position by one.
		if (!m_indexIFrame.setPlayPos(nPlayTime)) {
			return false;
		}
		IndexInfo indexInfo = m_indexIFrame.getOneIndex();
		if (null == indexInfo) {
			return false;
		}
		synchronized (m_filePosLock) {
			m_nFilePos = indexInfo.nFilePos;
		}
		return true;
	}
}
