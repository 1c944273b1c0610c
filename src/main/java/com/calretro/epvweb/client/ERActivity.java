package com.calretro.epvweb.client;

import com.google.gwt.core.client.Duration;

/**
 * Keeps the image archive's session alive while the user is active.
 */
public class ERActivity
{
	// At most one keep-alive request a minute
	static final double fInterval = 60000;

	String m_url;
	double m_fLastPing;

	public ERActivity(String serverUrl)
	{
		m_url = serverUrl + "/cases/keepalive.html";
	}

	public void Tickle()
	{
		double now = Duration.currentTimeMillis();
		if (now - m_fLastPing < fInterval)
			return;
		m_fLastPing = now;
		Ping(m_url);
	}

	static native void Ping(String url) /*-{
		$wnd.fetch(url, { cache: 'no-store' });
	}-*/;
}
