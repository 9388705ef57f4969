/*
 * A GLSurfaceView that acts as an IPlayView by forwarding each call to a NativeGLRenderer. init
 * must run first, because it creates the renderer, installs it in on-demand mode and attaches the
 * listener, and every other method uses m_glRender. render asks for one redraw per frame when
 * rendering is on and a surface exists, and otherwise decodes without drawing.
 */
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

public class BasicGLSurfaceView extends GLSurfaceView implements IPlayView {
	private NativeGLRenderer m_glRender = null;
	private boolean m_bRender = true;

	public BasicGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasicGLSurfaceView(Context context) {
		super(context);
	}

	public Renderer getRenderer() {
		return m_glRender;
	}

	@Override
	public boolean init(IViewListener viewListener) {
		if (null == viewListener) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		// GLSurfaceView accepts setRenderer only once, so init can succeed only once per view.
		m_glRender = new NativeGLRenderer(this);
		setRenderer(m_glRender);
		// On-demand mode draws only after requestRender, so drawing follows calls to render.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		m_glRender.setViewListener(viewListener);
		return true;
	}

	@Override
	public void render() {
		if (m_bRender && m_glRender.hasSurface()) {
			requestRender();
		}else {
			// With rendering disabled, or no surface to draw on, frames are still passed to the
			// renderer for decoding but not drawn.
			m_glRender.onlyDecode();
		}

	}

	@Override
	public void setPlayer(AVPlayer avPlayer) {
		m_glRender.setPlayer(avPlayer);
	}

	@Override
	public boolean stop() {
		 m_glRender.stopRender();
		 return true;
	}

	@Override
	public void uninit() {
		m_glRender.clear();
		
	}

	@Override
	public boolean snapPicture(String strFileName, int nQuality) {
		return m_glRender.snapPicture(strFileName, nQuality);
	}


	@Override
	public void enableRender(boolean bRender) {
		// Kept locally so render can choose between drawing and decode-only without querying the
		// renderer.
		m_bRender = bRender;
		m_glRender.enableRender(bRender);
	}

	@Override
	public boolean start() {
		m_glRender.startRender();
		return true;
	}

}
