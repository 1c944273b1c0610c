/*
 * Unit tests for ERSchedulerST and JTextureManager that run the jobs and textures directly on the
 * test thread.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedTest
{
	@Test
	public void schedulerRunsAtMostNAndDrains()
	{
		ERSchedulerST sch = new ERSchedulerST(2);
		List<Integer> started = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++)
		{
			int n = i;
			// Add runs a job at once while a slot is free; these jobs never call Done, so the test
			// does.
			sch.Add(() -> started.add(n));
		}
		// The third job waits, as two are running.
		assertEquals(List.of(0, 1), started);
		sch.Done();
		assertEquals(List.of(0, 1, 2), started);
		sch.Done();
		sch.Done();
		// Each Done frees a slot, starting jobs 2, 3 and 4 in turn.
		assertEquals(5, started.size());
	}

	@Test
	public void textureManagerReleasesLeastRecentlyUsed()
	{
		List<String> released = new ArrayList<String>();
		JTextureManager tm = new JTextureManager(300);
		JTextureManager.JManaged[] t = new JTextureManager.JManaged[4];
		for (int i = 0; i < 4; i++)
		{
			String name = "t" + i;
			t[i] = new JTextureManager.JManaged()
			{
				public int GetBytes()
				{
					return 100;
				}

				public void Release()
				{
					released.add(name);
				}
			};
		}
		tm.Touch(t[0]);
		tm.Touch(t[1]);
		tm.Touch(t[2]);
		tm.Touch(t[0]);
		// Three textures of 100 bytes fill the 300-byte budget exactly, which is not over it.
		assertEquals(List.of(), released);
		// Over budget: t1 is the least recently used
		tm.Touch(t[3]);
		assertEquals(List.of("t1"), released);
		tm.Touch(t[1]);
		// Order is now t2, t0, t3, t1, so t2 goes.
		assertEquals(List.of("t1", "t2"), released);
	}
}
