/*
 * Writes raw byte chunks to one file at a time: openRecord closes any open stream, opens the path
 * (truncating it) and marks recording on success, recordData appends, and closeRecord closes the
 * stream and clears the flag.
 */
package com.mm.android.avplaysdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecorder {

	private FileOutputStream m_fout = null;
	private boolean m_isRecording = false;
	
	public boolean openRecord(String filePath) {
		if (m_fout != null)
		{
			try {
				m_fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			m_fout = new FileOutputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		m_isRecording = true;
		return true;
	}

	public boolean recordData(byte[] data, int offset, int len) {
		boolean bRetValue = true;
		try {
			// Needs a prior successful openRecord; an IOException is printed and reported as
			// false.
			m_fout.write(data, offset, len);
		} catch (IOException e) {
			e.printStackTrace();
			bRetValue = false;
		}
		
		return bRetValue;
	}
	
	public void closeRecord() {
		if (m_fout != null)
		{
			try {
				m_fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		m_isRecording = false;
	}

	public boolean isRecording() {
		return m_isRecording;
	}

}
