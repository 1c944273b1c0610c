package com.calretro.epvweb.client;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.RequiresResize;

/**
 * Holds the WebGL canvas and resizes it with the panel: on window resize and while the report
 * slides in.
 */
public class ERWebGLPanel extends HTMLPanel implements RequiresResize
{
	EPVWeb m_epvweb;

	public ERWebGLPanel(String html, EPVWeb epvweb)
	{
		super(html);
		m_epvweb = epvweb;
	}

	public void onResize()
	{
		m_epvweb.resizeCanvas(getOffsetWidth(), getOffsetHeight());
	}
}
