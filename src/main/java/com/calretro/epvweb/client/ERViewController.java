package com.calretro.epvweb.client;

import com.calretro.epvweb.client.ERViewMobile.EDisplayMode;
import com.calretro.epvweb.client.ERViewMobile.EPIPPosition;
import com.google.gwt.user.client.Timer;

/**
 * Turns pointer input into view changes: clicks and double clicks on the hot spots, drags, pinch
 * zoom and the scroll wheel.
 */
public class ERViewController
{
	public static float fDoubleClickTime = 400;
	public boolean bRightClick;

	ERViewMobile m_view;
	EPVWeb m_epvweb;
	// Per pointer: pressed, current and previous position
	float[][] m_touch = new float[2][6];
	// Hot spot and ruler part under the press
	int m_nHotSpot;
	int m_nGrab;
	boolean m_bMoved;
	float m_fScrollRest;

	// A single click waits here for a second one that makes it a double click
	int m_nClickHotSpot;
	boolean m_bClickRight;
	float m_fClickX, m_fClickY;
	Timer m_clickTimer = new Timer()
	{
		public void run()
		{
			Click();
		}
	};

	public ERViewController(ERViewMobile view, EPVWeb epvweb)
	{
		m_view = view;
		m_epvweb = epvweb;
	}

	public void UpdateTouch(int i, int nKind, float x, float y, float p)
	{
		m_touch[i][nKind * 2] = x;
		m_touch[i][nKind * 2 + 1] = y;
	}

	/**
	 * Marks a press: the hot spot and ruler part under it decide what a drag does.
	 */
	public void TimestampTouch(int i)
	{
		m_nHotSpot = OnHotSpot(m_touch[i][0], m_touch[i][1]);
		m_nGrab = m_nHotSpot == 40 ? m_view.RulerHit(m_touch[i][0], m_touch[i][1]) : -1;
		m_bMoved = false;
		m_fScrollRest = 0;
	}

	public int OnHotSpot(float x, float y)
	{
		ERViewMobile v = m_view;
		float e = v.Edge();
		if (v.m_DisplayMode == EDisplayMode.DMSeriesSelect)
			return v.StudyAt(y) >= 0 ? 10 : 0;
		if (v.PIPShown() && v.InCorner(x, y, v.m_PIPPos == EPIPPosition.PIP_BOTTOMLEFT))
			return 55;
		if (v.RulerHit(x, y) >= 0)
			return 40;
		if (y < e && (x < e || x > v.m_nWidth - e))
			return 32;
		if (!v.Localizers().isEmpty() && (v.InCorner(x, y, true) || v.InCorner(x, y, false)))
			return 50;
		if (x < e)
			return 20;
		if (x > v.m_nWidth - e)
			return 25;
		if (y < e)
			return 30;
		return y > v.m_nHeight - e ? 35 : 0;
	}

	public void SingleClick()
	{
		// A release that moved ends a drag, not a click
		if (m_bMoved)
			return;
		boolean bStudyView = m_view.m_DisplayMode == EDisplayMode.DMSeriesSelect;
		if (!bStudyView && m_clickTimer.isRunning() && m_nClickHotSpot == m_nHotSpot && m_bClickRight == bRightClick)
		{
			m_clickTimer.cancel();
			DoubleClick();
			return;
		}
		m_nClickHotSpot = m_nHotSpot;
		m_bClickRight = bRightClick;
		m_fClickX = m_touch[0][0];
		m_fClickY = m_touch[0][1];
		// The study view has no double clicks to wait for
		if (bStudyView)
			Click();
		else
			m_clickTimer.schedule((int)fDoubleClickTime);
	}

	void Click()
	{
		ERViewMobile v = m_view;
		if (v.m_DisplayMode == EDisplayMode.DMSeriesSelect)
		{
			int n = v.SeriesAt(m_fClickX, m_fClickY);
			if (m_nClickHotSpot == 10)
				m_epvweb.ToggleReport();
			else if (n >= 0)
				EPVWeb.ToImageView(n);
			return;
		}
		switch (m_nClickHotSpot)
		{
		case 20:
		case 25:
			// Previous or next series in place, with no history entry
			int n = v.m_nSeries + (m_nClickHotSpot == 20 ? -1 : 1);
			if (n >= 0 && n < v.m_series.size())
				v.SelectSeries(n);
			break;
		case 32:
			EPVWeb.ToStudyView();
			break;
		case 40:
			v.m_bQuickMeasure = !v.m_bQuickMeasure;
			break;
		case 55:
			v.m_nLocalizer++;
			break;
		}
	}

	void DoubleClick()
	{
		ERViewMobile v = m_view;
		switch (m_nClickHotSpot)
		{
		case 20:
		case 25:
			v.m_bFlipX = !v.m_bFlipX;
			break;
		case 30:
		case 35:
			v.m_bFlipY = !v.m_bFlipY;
			break;
		case 40:
			v.ResetRuler();
			break;
		case 50:
			v.m_PIPPos = m_fClickX < v.m_nWidth / 2 ? EPIPPosition.PIP_BOTTOMLEFT : EPIPPosition.PIP_BOTTOMRIGHT;
			v.m_bPIPHidden = false;
			// Puts the help icon in the corner opposite the PIP
			m_epvweb.help.HideHelp(false);
			break;
		case 55:
			v.m_bPIPHidden = true;
			break;
		case 0:
			if (m_bClickRight)
				v.m_bInvert = !v.m_bInvert;
			else
				v.ResetImage();
			break;
		}
	}

	public void TouchEnd()
	{
		m_nGrab = -1;
	}

	/**
	 * nButtons holds left 1, right 2 and middle 4.
	 */
	public void SingleDrag(int nButtons)
	{
		ERViewMobile v = m_view;
		float[] t = m_touch[0];
		float dx = t[2] - t[4], dy = t[3] - t[5];
		// Small jitter still counts as a click
		m_bMoved |= Math.abs(t[2] - t[0]) + Math.abs(t[3] - t[1]) > 4;
		if (!m_bMoved)
			return;
		if (v.m_DisplayMode == EDisplayMode.DMSeriesSelect)
		{
			v.ScrollList(-dy);
			return;
		}
		if (m_nGrab >= 0 && nButtons == 1)
		{
			float[] cur = v.ScreenToImage(t[2], t[3]), prev = v.ScreenToImage(t[4], t[5]);
			for (int k = 0; k < 2; k++)
				if (m_nGrab == k || m_nGrab == 2)
				{
					v.m_ruler[k * 2] += cur[0] - prev[0];
					v.m_ruler[k * 2 + 1] += cur[1] - prev[1];
				}
			return;
		}
		if (m_nHotSpot == 20 || m_nHotSpot == 25)
			nButtons = 4;
		if (m_nHotSpot == 30 || m_nHotSpot == 35)
		{
			v.m_fAngle += dx * 0.01f;
			return;
		}
		switch (nButtons)
		{
		case 1:
			if (v.m_bQuickMeasure)
			{
				float[] a = v.ScreenToImage(t[0], t[1]), b = v.ScreenToImage(t[2], t[3]);
				v.m_ruler = new float[] { a[0], a[1], b[0], b[1] };
			}
			else
			{
				v.m_fPanX += dx;
				v.m_fPanY += dy;
			}
			break;
		case 2:
			// A full image's default window across about 250 pixels
			float step = v.Current().m_fWindow / 250;
			v.m_fWindow = Math.max(1, v.m_fWindow + dx * step);
			v.m_fLevel += dy * step;
			break;
		case 3:
			v.m_fZoom *= (float)Math.exp(-dy * 0.01);
			break;
		case 4:
			// One image per 10 pixels
			m_fScrollRest += dy;
			int n = (int)(m_fScrollRest / 10);
			m_fScrollRest -= n * 10;
			v.ToImage(v.m_nImage + n);
			break;
		}
	}

	/**
	 * Pinch zoom: the zoom follows the distance between the two pointers.
	 */
	public void DoubleDrag()
	{
		float[] a = m_touch[0], b = m_touch[1];
		double before = Math.hypot(a[4] - b[4], a[5] - b[5]);
		if (before > 0)
			m_view.m_fZoom *= (float)(Math.hypot(a[2] - b[2], a[3] - b[3]) / before);
	}

	public void ScrollWheelHandler(float x, float y, float deltaY)
	{
		if (m_view.m_DisplayMode == EDisplayMode.DMSeriesSelect)
			m_view.ScrollList(deltaY * 10);
		else
			m_view.ToImage(m_view.m_nImage + (int)Math.signum(deltaY));
	}
}
