package com.calretro.epvweb.client;

import java.util.ArrayList;
import java.util.List;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERDoc.ERImage;
import com.calretro.epvweb.shared.ERDoc.ERSeries;
import com.google.gwt.core.client.Duration;
import com.google.gwt.typedarrays.shared.Float32Array;
import com.google.gwt.typedarrays.shared.TypedArrays;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

/**
 * Draws the loading screen, the study view and the image view with its ruler and localizer
 * picture-in-picture, and holds the view state that ERViewController changes. Every quad goes
 * through Quad.
 */
public class ERViewMobile
{
	public enum EDeviceType { DT_WEB }

	public enum EDisplayMode { DMSeriesSelect, DMImage }

	public enum EPIPPosition { PIP_BOTTOMLEFT, PIP_BOTTOMRIGHT }

	/**
	 * One program's handles, set by EPVWeb.initShaders.
	 */
	public static class ERShader
	{
		public WebGLProgram m_shaderProgram;
		public int m_a_positionHandle;
		public int m_a_texcoordHandle = -1;
		public WebGLUniformLocation m_u_alphaHandle, m_u_samplerHandle, m_u_wlHandle, m_u_mU2W, m_u_mU2T, m_u_mW2P;
		public WebGLUniformLocation m_u_penColorHandle, m_u_mTransformHandle;
	}

	public ERShader[] m_shaders = new ERShader[6];
	public WebGLTexture[] textures = new WebGLTexture[6];
	public WebGLRenderingContext _GL;
	public String overlayTextTopLeft;
	public float m_fGlobalDim = 1.0f;
	public EPIPPosition m_PIPPos = EPIPPosition.PIP_BOTTOMRIGHT;
	public EDisplayMode m_DisplayMode = EDisplayMode.DMSeriesSelect;

	int m_nWidth, m_nHeight;
	float m_fPPI;
	WebGLBuffer m_buffer;
	Float32Array m_quad = TypedArrays.createFloat32Array(16);

	ERDoc m_doc;
	// All series in doc order, each with the index of its study
	List<ERSeries> m_series = new ArrayList<ERSeries>();
	List<Integer> m_studyOf = new ArrayList<Integer>();
	// Study view layout, in pixels: the list's scroll, each study's header and each series' cell
	float m_fScroll, m_fContentHeight;
	float[] m_headerY, m_cellX, m_cellY;

	int m_nSeries, m_nImage;
	float m_fZoom, m_fPanX, m_fPanY, m_fAngle, m_fWindow, m_fLevel;
	boolean m_bFlipX, m_bFlipY, m_bInvert;
	// Ruler endpoints in image pixels
	float[] m_ruler;
	boolean m_bQuickMeasure;
	boolean m_bPIPHidden;
	int m_nLocalizer;

	public ERViewMobile()
	{
		for (int i = 0; i < 6; i++)
			m_shaders[i] = new ERShader();
	}

	public void InitGL(WebGLRenderingContext gl)
	{
		_GL = gl;
		m_buffer = gl.createBuffer();
	}

	public void Initialize()
	{
		// M16 pixels carry their value in red and green, so they are uploaded without conversion
		_GL.pixelStorei(WebGLRenderingContext.UNPACK_COLORSPACE_CONVERSION_WEBGL, 0);
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
	}

	public void UpdateDeviceParams(int width, int height, EDeviceType type, float ppi)
	{
		m_nWidth = width;
		m_nHeight = height;
		m_fPPI = ppi;
	}

	public void InitERData(ERDoc doc)
	{
		m_doc = doc;
		for (int s = 0; s < doc.m_studies.size(); s++)
			for (ERSeries series : doc.GetStudy(s).m_series)
			{
				m_series.add(series);
				m_studyOf.add(s);
			}
		m_headerY = new float[doc.m_studies.size()];
		m_cellX = new float[m_series.size()];
		m_cellY = new float[m_series.size()];
		ToSeriesSelector();
	}

	public void ToSeriesSelector()
	{
		m_DisplayMode = EDisplayMode.DMSeriesSelect;
	}

	public void SelectSeries(int n)
	{
		// Throws for a series the study lacks before anything changes; the history handler catches it
		m_series.get(n);
		m_nSeries = n;
		m_nImage = 0;
		m_DisplayMode = EDisplayMode.DMImage;
		ResetImage();
		ResetRuler();
	}

	public void ToImage(int n)
	{
		m_nImage = Math.max(0, Math.min(n, m_series.get(m_nSeries).m_images.size() - 1));
	}

	ERImage Current()
	{
		return m_series.get(m_nSeries).m_images.get(m_nImage);
	}

	void ResetImage()
	{
		m_fZoom = 1;
		m_fPanX = m_fPanY = m_fAngle = 0;
		m_bFlipX = m_bFlipY = m_bInvert = false;
		m_fWindow = Current().m_fWindow;
		m_fLevel = Current().m_fLevel;
	}

	void ResetRuler()
	{
		ERImage im = Current();
		m_ruler = new float[] { im.m_nWidth / 4f, im.m_nHeight * 3 / 4f, im.m_nWidth * 3 / 4f, im.m_nHeight * 3 / 4f };
	}

	float FontSize()
	{
		return m_fPPI / 8;
	}

	float Edge()
	{
		return m_fPPI * 0.4f;
	}

	float PIPSize()
	{
		return Math.min(m_nWidth, m_nHeight) / 4f;
	}

	// A thumbnail's side; its description goes below it
	float CellSize()
	{
		return m_fPPI * 1.2f;
	}

	float HeaderHeight()
	{
		return FontSize() * 2;
	}

	public void UpdateView(ERDoc doc, int status)
	{
		_GL.clearColor(0, 0, 0, 1);
		_GL.clear(WebGLRenderingContext.COLOR_BUFFER_BIT);
		overlayTextTopLeft = null;
		if (status == 1)
			DrawLoading();
		else if (status == 2 && m_DisplayMode == EDisplayMode.DMSeriesSelect)
			DrawStudyView();
		else if (status == 2)
			DrawImageView();
	}

	void DrawLoading()
	{
		float t = (float)(Duration.currentTimeMillis() % 100000) / 1000, r = m_fPPI / 2;
		// Three rings turning at different speeds around the logo
		for (int i = 0; i < 3; i++)
			Sprite(3 + i, Mul(Rotation(t * (i + 1), m_nWidth / 2f, m_nHeight / 2f), Translate(-r * (3 - i) / 2, -r * (3 - i) / 2)), r * (3 - i), r * (3 - i), 0.3f * i, 0.5f, 1);
		Sprite(1, Translate(m_nWidth / 2f - r / 2, m_nHeight / 2f - r / 2), r, r, 1, 1, 1);
	}

	/**
	 * Places each study's header and each series' thumbnail cell for the list's scroll.
	 */
	void Layout()
	{
		float cell = CellSize(), gap = cell / 8, rowHeight = cell + gap + FontSize() * 1.5f;
		int cols = Math.max(1, (int)((m_nWidth - gap) / (cell + gap)));
		float y = -m_fScroll;
		int n = 0;
		for (int s = 0; s < m_headerY.length; s++)
		{
			m_headerY[s] = y;
			y += HeaderHeight();
			int count = m_doc.GetStudy(s).m_series.size();
			for (int j = 0; j < count; j++, n++)
			{
				m_cellX[n] = gap + (j % cols) * (cell + gap);
				m_cellY[n] = y + gap + (j / cols) * rowHeight;
			}
			y += (count + cols - 1) / cols * rowHeight;
		}
		m_fContentHeight = y + m_fScroll;
	}

	void ScrollList(float dy)
	{
		m_fScroll = Math.max(0, Math.min(m_fScroll + dy, m_fContentHeight - m_nHeight));
	}

	int StudyAt(float y)
	{
		for (int s = 0; m_headerY != null && s < m_headerY.length; s++)
			if (y >= m_headerY[s] && y < m_headerY[s] + HeaderHeight())
				return s;
		return -1;
	}

	int SeriesAt(float x, float y)
	{
		for (int n = 0; m_cellX != null && n < m_cellX.length; n++)
			if (x >= m_cellX[n] && x < m_cellX[n] + CellSize() && y >= m_cellY[n] && y < m_cellY[n] + CellSize() + FontSize() * 1.5f)
				return n;
		return -1;
	}

	void DrawStudyView()
	{
		Layout();
		float f = FontSize(), cell = CellSize();
		for (int n = 0; n < m_cellX.length; n++)
		{
			ERSeries series = m_series.get(n);
			ERImage im = series.m_images.get(0);
			DrawImage(im, Fit(im, m_cellX[n], m_cellY[n], cell, cell), im.m_fWindow, im.m_fLevel);
			JGLFont.Draw(this, series.m_description, m_cellX[n], m_cellY[n] + cell + f / 4, f, 1, 1, 1);
		}
		for (int s = 0; s < m_headerY.length; s++)
		{
			ERDoc.ERStudy study = m_doc.GetStudy(s);
			Sprite(2, Translate(0, m_headerY[s]), m_nWidth, HeaderHeight(), 0.15f, 0.25f, 0.45f);
			JGLFont.Draw(this, study.m_patient + "  " + study.m_description + "  " + study.m_date, f / 2, m_headerY[s] + f / 2, f, 1, 1, 1);
		}
	}

	/**
	 * Maps image pixels to the canvas: fitted, zoomed, flipped and rotated about the image centre,
	 * then panned.
	 */
	float[] ImageToScreen(ERImage im)
	{
		float fit = Math.min((float)m_nWidth / im.m_nWidth, (float)m_nHeight / im.m_nHeight) * m_fZoom;
		float sx = m_bFlipX ? -fit : fit, sy = m_bFlipY ? -fit : fit;
		float[] m = Mul(Rotation(m_fAngle, m_nWidth / 2f + m_fPanX, m_nHeight / 2f + m_fPanY), new float[] { sx, 0, 0, 0, sy, 0 });
		return Mul(m, Translate(-im.m_nWidth / 2f, -im.m_nHeight / 2f));
	}

	float[] ScreenToImage(float x, float y)
	{
		float[] m = ImageToScreen(Current());
		float det = m[0] * m[4] - m[1] * m[3], px = x - m[2], py = y - m[5];
		return new float[] { (m[4] * px - m[1] * py) / det, (m[0] * py - m[3] * px) / det };
	}

	void DrawImageView()
	{
		ERSeries series = m_series.get(m_nSeries);
		ERImage im = Current();
		float[] m = ImageToScreen(im);
		DrawImage(im, m, m_bInvert ? -m_fWindow : m_fWindow, m_fLevel);
		// The ruler blinks in quick measure mode
		if (!m_bQuickMeasure || Duration.currentTimeMillis() % 1000 < 500)
		{
			float[] a = Apply(m, m_ruler[0], m_ruler[1]), b = Apply(m, m_ruler[2], m_ruler[3]);
			Line(a, b);
			float dx = (m_ruler[2] - m_ruler[0]) * im.m_spacing[0], dy = (m_ruler[3] - m_ruler[1]) * im.m_spacing[1];
			JGLFont.Draw(this, Math.round(Math.sqrt(dx * dx + dy * dy) * 10) / 10.0 + " mm", b[0] + 8, b[1] - FontSize() / 2, FontSize(), 1, 1, 0);
		}
		if (PIPShown())
		{
			List<ERImage> localizers = Localizers();
			ERImage loc = localizers.get(m_nLocalizer % localizers.size());
			float p = PIPSize();
			float[] pip = Fit(loc, m_PIPPos == EPIPPosition.PIP_BOTTOMLEFT ? 0 : m_nWidth - p, m_nHeight - p, p, p);
			DrawImage(loc, pip, loc.m_fWindow, loc.m_fLevel);
			float[] cut = CutLine(loc, im);
			if (cut != null)
				Line(Apply(pip, cut[0], cut[1]), Apply(pip, cut[2], cut[3]));
		}
		overlayTextTopLeft = series.m_description + "\nImage " + (m_nImage + 1) + "/" + series.m_images.size() + "\nW " + Math.round(m_fWindow) + " L " + Math.round(m_fLevel);
	}

	/**
	 * The localizer images of the current series' study, or none when the series is a localizer.
	 */
	List<ERImage> Localizers()
	{
		List<ERImage> list = new ArrayList<ERImage>();
		if (!m_series.get(m_nSeries).m_bLocalizer)
			for (ERSeries series : m_doc.GetStudy(m_studyOf.get(m_nSeries)).m_series)
				if (series.m_bLocalizer)
					list.addAll(series.m_images);
		return list;
	}

	boolean PIPShown()
	{
		return !m_bPIPHidden && !Localizers().isEmpty();
	}

	boolean InCorner(float x, float y, boolean bLeft)
	{
		float p = PIPSize();
		return y > m_nHeight - p && (bLeft ? x < p : x > m_nWidth - p);
	}

	/**
	 * Where the slice's plane cuts the localizer, as two points in the localizer's pixels, or null
	 * when it misses it.
	 */
	static float[] CutLine(ERImage loc, ERImage slice)
	{
		float[] o = slice.m_orientation, lo = loc.m_orientation;
		float[] n = { o[1] * o[5] - o[2] * o[4], o[2] * o[3] - o[0] * o[5], o[0] * o[4] - o[1] * o[3] };
		// Signed distance from the plane of localizer pixel (i, j) is d0 + i di + j dj
		float d0 = 0, di = 0, dj = 0;
		for (int k = 0; k < 3; k++)
		{
			d0 += n[k] * (loc.m_position[k] - slice.m_position[k]);
			di += n[k] * lo[k] * loc.m_spacing[0];
			dj += n[k] * lo[k + 3] * loc.m_spacing[1];
		}
		float[] cx = { 0, loc.m_nWidth, loc.m_nWidth, 0 }, cy = { 0, 0, loc.m_nHeight, loc.m_nHeight };
		float[] line = new float[4];
		int found = 0;
		for (int k = 0; k < 4 && found < 4; k++)
		{
			int l = (k + 1) % 4;
			float da = d0 + di * cx[k] + dj * cy[k], db = d0 + di * cx[l] + dj * cy[l];
			if ((da < 0) != (db < 0))
			{
				float t = da / (da - db);
				line[found++] = cx[k] + t * (cx[l] - cx[k]);
				line[found++] = cy[k] + t * (cy[l] - cy[k]);
			}
		}
		return found == 4 ? line : null;
	}

	/**
	 * The ruler part near the point: 0 or 1 for an endpoint, 2 for its body, -1 for none.
	 */
	int RulerHit(float x, float y)
	{
		float[] m = ImageToScreen(Current());
		float[] a = Apply(m, m_ruler[0], m_ruler[1]), b = Apply(m, m_ruler[2], m_ruler[3]);
		float tol = Edge() / 4, dx = b[0] - a[0], dy = b[1] - a[1];
		if (Math.hypot(x - a[0], y - a[1]) < tol)
			return 0;
		if (Math.hypot(x - b[0], y - b[1]) < tol)
			return 1;
		float t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
		return Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy) < tol ? 2 : -1;
	}

	void DrawImage(ERImage im, float[] m, float window, float level)
	{
		if (!ERDocClient.Bind(im))
			return;
		ERShader s = Use(im.m_format.equals("M8") ? 0 : im.m_format.equals("M16") ? 1 : 2, 0, 0, 0, 0);
		_GL.uniform2f(s.m_u_wlHandle, window, level);
		Quad(s, m, im.m_nWidth, im.m_nHeight, 0, 0, 1, 1);
	}

	void Sprite(int nTexture, float[] m, float fW, float fH, float r, float g, float b)
	{
		_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, textures[nTexture]);
		Quad(Use(4, r, g, b, 1), m, fW, fH, 0, 0, 1, 1);
	}

	// A yellow line two pixels wide
	void Line(float[] a, float[] b)
	{
		float dx = b[0] - a[0], dy = b[1] - a[1], len = (float)Math.hypot(dx, dy), c = dx / len, s = dy / len;
		Quad(Use(5, 1, 1, 0, 1), new float[] { c, -s, a[0] + s, s, c, a[1] - c }, len, 2, 0, 0, 0, 0);
	}

	ERShader Use(int n, float r, float g, float b, float a)
	{
		ERShader s = m_shaders[n];
		_GL.useProgram(s.m_shaderProgram);
		_GL.uniform1f(s.m_u_alphaHandle, m_fGlobalDim);
		if (n >= 3)
			_GL.uniform4f(s.m_u_penColorHandle, r, g, b, a);
		return s;
	}

	/**
	 * Draws the unit square scaled to fW x fH and mapped by m to canvas pixels. Image programs take
	 * the scaled square as image pixels.
	 */
	void Quad(ERShader s, float[] m, float fW, float fH, float u0, float v0, float u1, float v1)
	{
		m_quad.set(new float[] { 0, 0, u0, v0, 1, 0, u1, v0, 0, 1, u0, v1, 1, 1, u1, v1 });
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, m_buffer);
		_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, m_quad, WebGLRenderingContext.DYNAMIC_DRAW);
		_GL.vertexAttribPointer(s.m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 16, 0);
		_GL.enableVertexAttribArray(s.m_a_positionHandle);
		if (s.m_a_texcoordHandle >= 0)
		{
			_GL.vertexAttribPointer(s.m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 16, 8);
			_GL.enableVertexAttribArray(s.m_a_texcoordHandle);
		}
		float[] clip = Mul(new float[] { 2f / m_nWidth, 0, -1, 0, -2f / m_nHeight, 1 }, m), size = { fW, 0, 0, 0, fH, 0 };
		if (s.m_u_mTransformHandle != null)
			_GL.uniformMatrix3fv(s.m_u_mTransformHandle, false, Mat3(Mul(clip, size)));
		else
		{
			_GL.uniformMatrix3fv(s.m_u_mU2W, false, Mat3(size));
			_GL.uniformMatrix3fv(s.m_u_mU2T, false, Mat3(Translate(0, 0)));
			_GL.uniformMatrix3fv(s.m_u_mW2P, false, Mat3(clip));
		}
		_GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
	}

	// 2D affine maps as {a, b, c, d, e, f}: x' = a x + b y + c, y' = d x + e y + f

	static float[] Mul(float[] a, float[] b)
	{
		return new float[] { a[0] * b[0] + a[1] * b[3], a[0] * b[1] + a[1] * b[4], a[0] * b[2] + a[1] * b[5] + a[2],
			a[3] * b[0] + a[4] * b[3], a[3] * b[1] + a[4] * b[4], a[3] * b[2] + a[4] * b[5] + a[5] };
	}

	static float[] Translate(float x, float y)
	{
		return new float[] { 1, 0, x, 0, 1, y };
	}

	static float[] Rotation(float angle, float x, float y)
	{
		float c = (float)Math.cos(angle), s = (float)Math.sin(angle);
		return new float[] { c, -s, x, s, c, y };
	}

	static float[] Apply(float[] m, float x, float y)
	{
		return new float[] { m[0] * x + m[1] * y + m[2], m[3] * x + m[4] * y + m[5] };
	}

	// Column-major 3 x 3, as uniformMatrix3fv takes it
	static float[] Mat3(float[] m)
	{
		return new float[] { m[0], m[3], 0, m[1], m[4], 0, m[2], m[5], 1 };
	}

	/**
	 * Fits the image, centred, into the rectangle.
	 */
	static float[] Fit(ERImage im, float x, float y, float w, float h)
	{
		float f = Math.min(w / im.m_nWidth, h / im.m_nHeight);
		return new float[] { f, 0, x + (w - f * im.m_nWidth) / 2, 0, f, y + (h - f * im.m_nHeight) / 2 };
	}
}
