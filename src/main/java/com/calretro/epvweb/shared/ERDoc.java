package com.calretro.epvweb.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * A study descriptor as the image archive gives it: studies, their series and images. Parsing and
 * image loading belong to the client.
 */
public abstract class ERDoc
{
	public static class ERImage
	{
		public String m_url;
		public String m_format;
		public int m_nWidth;
		public int m_nHeight;
		public float m_fWindow;
		public float m_fLevel;
		// Spacing is mm along a row, then along a column; orientation is the row direction, then the column direction.
		public float[] m_spacing;
		public float[] m_position;
		public float[] m_orientation;
	}

	public static class ERSeries
	{
		public String m_uid;
		public String m_description;
		public boolean m_bLocalizer;
		public List<ERImage> m_images = new ArrayList<ERImage>();
	}

	public static class ERStudy
	{
		public String m_patient;
		public String m_description;
		public String m_date;
		public List<ERSeries> m_series = new ArrayList<ERSeries>();

		public int GetSeriesIndexFromUID(String uid)
		{
			for (int i = 0; i < m_series.size(); i++)
				if (m_series.get(i).m_uid.equals(uid))
					return i;
			return -1;
		}
	}

	public List<ERStudy> m_studies = new ArrayList<ERStudy>();

	public ERStudy GetStudy(int i)
	{
		return m_studies.get(i);
	}

	/**
	 * False when the XML does not parse or holds no study.
	 */
	public abstract boolean InitFromXML(String xml, String url);

	public abstract void InitAllImages();
}
