package com.mm.android.avplaysdk.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IViewListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Takes decoded RGB frames from the player and draws them as a texture on the view's GL surface.
 * The last frame is kept for snapPicture. Without a surface to draw on (not yet created, or
 * destroyed) frames are taken through onlyDecode, so the play position and snapshots go on.
 */
public class NativeGLRenderer implements GLSurfaceView.Renderer {
	/** IViewListener message: a frame did not fit in memory. */
	private static final int MSG_OUT_OF_MEMORY = 1;

	private BasicGLSurfaceView m_view = null;
	private IViewListener m_viewListener = null;
	private volatile AVPlayer m_player = null;
	private volatile boolean m_bStarted = false;
	private volatile boolean m_bRender = true;
	private volatile boolean m_bSurface = false;

	/** The last decoded frame, R G B from the top row, guarded by m_frameLock. */
	private byte[] m_rgbData = null;
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	private boolean m_bNewFrame = false;
	private byte[] m_frameLock = new byte[0];
	/** The buffer the next frame is decoded into, guarded by m_decodeLock. */
	private byte[] m_decodeData = null;
	private int[] m_dataInfo = new int[3];
	private byte[] m_decodeLock = new byte[0];

	private int m_nTexture = 0;
	private int m_nTexWidth = 0;
	private int m_nTexHeight = 0;
	private FloatBuffer m_vertices = null;
	private FloatBuffer m_texCoords = null;

	public NativeGLRenderer(BasicGLSurfaceView view) {
		m_view = view;
		m_vertices = newFloatBuffer(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
		m_texCoords = newFloatBuffer(new float[8]);
		view.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				m_bSurface = false;
			}
		});
	}

	public void setViewListener(IViewListener viewListener) {
		m_viewListener = viewListener;
	}

	public void setPlayer(AVPlayer player) {
		m_player = player;
	}

	/** The last stream's frame is dropped, so neither a draw nor a snapshot shows it again. */
	public void startRender() {
		dropFrame();
		m_bStarted = true;
	}

	/** Frames are no longer taken; the next draw leaves the view black. */
	public void stopRender() {
		m_bStarted = false;
	}

	public void enableRender(boolean bRender) {
		m_bRender = bRender;
	}

	/** True while the GL surface exists, so a requested render reaches onDrawFrame. */
	public boolean hasSurface() {
		return m_bSurface;
	}

	/** Takes and decodes the next frame without drawing it. */
	public void onlyDecode() {
		if (m_bStarted) {
			decodeFrame();
		}
	}

	public void clear() {
		m_player = null;
		synchronized (m_decodeLock) {
			m_decodeData = null;
		}
		dropFrame();
	}

	private void dropFrame() {
		synchronized (m_frameLock) {
			m_rgbData = null;
			m_nWidth = 0;
			m_nHeight = 0;
			m_bNewFrame = false;
		}
	}

	/**
	 * Writes the last frame as a JPEG of quality nQuality. Without a frame, or when writing fails,
	 * it puts AVPLAY_SNAP_FAILED and returns false.
	 */
	public boolean snapPicture(String strFileName, int nQuality) {
		synchronized (m_frameLock) {
			if (m_rgbData == null || m_nWidth <= 0 || m_nHeight <= 0) {
				AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
				return false;
			}
			FileOutputStream out = null;
			try {
				int[] colors = new int[m_nWidth * m_nHeight];
				for (int i = 0; i < colors.length; i++) {
					colors[i] = 0xFF000000 | ((m_rgbData[3 * i] & 0xFF) << 16)
							| ((m_rgbData[3 * i + 1] & 0xFF) << 8) | (m_rgbData[3 * i + 2] & 0xFF);
				}
				Bitmap bitmap = Bitmap.createBitmap(colors, m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);
				out = new FileOutputStream(strFileName);
				boolean bRetValue = bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, out);
				bitmap.recycle();
				if (!bRetValue) {
					AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
				}
				return bRetValue;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				reportOutOfMemory();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0, 0, 0, 1);
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		m_nTexture = textures[0];
		m_nTexWidth = 0;
		m_nTexHeight = 0;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_nTexture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// RGB rows are packed without padding.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
		synchronized (m_frameLock) {
			// The new context has no picture yet.
			m_bNewFrame = m_rgbData != null;
		}
		m_bSurface = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		m_bSurface = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (!m_bStarted) {
			return;
		}
		if (m_bRender) {
			decodeFrame();
		}
		synchronized (m_frameLock) {
			if (m_rgbData == null || m_nWidth <= 0 || m_nHeight <= 0) {
				return;
			}
			if (m_bNewFrame) {
				uploadFrame(gl);
				m_bNewFrame = false;
			}
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_nTexture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Decodes the next frame into m_rgbData, growing it when the frame is larger. Returns true when
	 * a frame was taken.
	 */
	private boolean decodeFrame() {
		AVPlayer player = m_player;
		if (player == null) {
			return false;
		}
		try {
			synchronized (m_decodeLock) {
				int nRetValue = player.decodeOneVideoFrame(m_decodeData, m_dataInfo, true);
				if (nRetValue < -1) {
					// The buffer is too small: -nRetValue bytes are needed for the same frame.
					m_decodeData = null;
					m_decodeData = new byte[-nRetValue];
					nRetValue = player.decodeOneVideoFrame(m_decodeData, m_dataInfo, true);
				}
				if (nRetValue <= 0) {
					return false;
				}
				// The new frame becomes the last frame; the older buffer takes the next one.
				synchronized (m_frameLock) {
					byte[] lastData = m_rgbData;
					m_rgbData = m_decodeData;
					m_nWidth = m_dataInfo[0];
					m_nHeight = m_dataInfo[1];
					m_bNewFrame = true;
					m_decodeData = lastData;
				}
				return true;
			}
		} catch (OutOfMemoryError e) {
			synchronized (m_decodeLock) {
				m_decodeData = null;
			}
			reportOutOfMemory();
		}
		return false;
	}

	private void reportOutOfMemory() {
		if (m_viewListener != null) {
			m_viewListener.onViewMessage(MSG_OUT_OF_MEMORY, m_view, 0);
		}
	}

	/** GL ES 1 textures have power-of-two sizes; the frame fills the top left of one. */
	private void uploadFrame(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_nTexture);
		if (m_nTexWidth < m_nWidth || m_nTexHeight < m_nHeight) {
			m_nTexWidth = powerOfTwo(m_nWidth);
			m_nTexHeight = powerOfTwo(m_nHeight);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, m_nTexWidth, m_nTexHeight, 0,
					GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, ByteBuffer.allocate(m_nTexWidth * m_nTexHeight * 3));
		}
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, m_nWidth, m_nHeight, GL10.GL_RGB,
				GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(m_rgbData, 0, m_nWidth * m_nHeight * 3));
		float s = (float) m_nWidth / m_nTexWidth;
		float t = (float) m_nHeight / m_nTexHeight;
		// Vertices run bottom left, bottom right, top left, top right; texture row 0 is the top.
		m_texCoords.put(new float[] { 0, t, s, t, 0, 0, s, 0 }).position(0);
	}

	private static int powerOfTwo(int nValue) {
		int nPower = 1;
		while (nPower < nValue) {
			nPower <<= 1;
		}
		return nPower;
	}

	private static FloatBuffer newFloatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
