package com.calretro.epvweb.shared;

import java.util.LinkedList;

/**
 * Queues jobs on the one browser thread and runs at most m_nMax at once. A job calls Done when it
 * finishes, which starts the next.
 */
public class ERSchedulerST
{
	int m_nMax;
	int m_nRunning = 0;
	LinkedList<Runnable> m_queue = new LinkedList<Runnable>();

	public ERSchedulerST(int nMax)
	{
		m_nMax = nMax;
	}

	public void Add(Runnable job)
	{
		m_queue.add(job);
		Next();
	}

	public void Done()
	{
		m_nRunning--;
		Next();
	}

	void Next()
	{
		while (m_nRunning < m_nMax && !m_queue.isEmpty())
		{
			m_nRunning++;
			m_queue.remove().run();
		}
	}
}
