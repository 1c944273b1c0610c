package com.calretro.epvweb.shared;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps texture memory under a budget by releasing the least recently used textures. A released
 * texture loads again when it is next shown.
 */
public class JTextureManager
{
	public interface JManaged
	{
		int GetBytes();

		void Release();
	}

	long m_nBudget;
	long m_nUsed = 0;
	// Access order keeps the least recently used first
	LinkedHashMap<JManaged, Boolean> m_textures = new LinkedHashMap<JManaged, Boolean>(16, 0.75f, true);

	public JTextureManager(long nBudget)
	{
		m_nBudget = nBudget;
	}

	/**
	 * Marks the texture as used now, counting it when new, and releases others past the budget.
	 */
	public void Touch(JManaged t)
	{
		if (m_textures.put(t, Boolean.TRUE) == null)
			m_nUsed += t.GetBytes();
		Iterator<JManaged> it = m_textures.keySet().iterator();
		while (m_nUsed > m_nBudget)
		{
			JManaged old = it.next();
			if (old == t)
				break;
			it.remove();
			m_nUsed -= old.GetBytes();
			old.Release();
		}
	}
}
