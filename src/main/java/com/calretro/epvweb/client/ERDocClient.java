/*
 * Parses a descriptor into studies, series and ERImageClient images, then turns each image URL
 * into a WebGL texture. Load queues a task on EPVWeb.sch that fetches the URL into a hidden Image
 * widget. On success the load handler uploads the pixels. Either that handler or the error handler
 * calls Finish, which ends the task. The m_bLoading flag links Load and Bind: Bind queues a load
 * only when the flag is clear, so it never queues an image twice.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * Parses the archive's study descriptor and loads each image into a texture, through EPVWeb.sch
 * and under the budget of EPVWeb.tm.
 */
public class ERDocClient extends ERDoc
{
	static class ERImageClient extends ERImage implements JTextureManager.JManaged
	{
		WebGLTexture m_texture;
		boolean m_bLoading;

		public int GetBytes()
		{
			// Counts four bytes per pixel, matching the RGBA upload in Load; a 512 x 512 image
			// gives 1048576.
			return m_nWidth * m_nHeight * 4;
		}

		public void Release()
		{
			// A successful load has already cleared m_bLoading, so the next Bind queues a fresh
			// Load.
			EPVWeb.glContext.deleteTexture(m_texture);
			m_texture = null;
		}
	}

	public ERDocClient(String url)
	{
	}

	static float[] Floats(String s)
	{
		// Splits on runs of spaces, so " 1  2 " gives {1, 2}; a part that is not a number throws
		// NumberFormatException, which InitFromXML turns into false.
		String[] parts = s.trim().split(" +");
		float[] f = new float[parts.length];
		for (int i = 0; i < f.length; i++)
			f[i] = Float.parseFloat(parts[i]);
		return f;
	}

	public boolean InitFromXML(String xml, String url)
	{
		try
		{
			Document doc = XMLParser.parse(xml);
			// Chrome marks bad XML with a parsererror element where GWT expects an exception
			if (doc.getElementsByTagName("parsererror").getLength() > 0)
				return false;
			// getElementsByTagName searches all descendants, so studies, series and images are
			// taken in document order.
			NodeList studies = doc.getElementsByTagName("study");
			for (int i = 0; i < studies.getLength(); i++)
			{
				Element st = (Element)studies.item(i);
				ERStudy study = new ERStudy();
				study.m_patient = st.getAttribute("patient");
				study.m_description = st.getAttribute("description");
				study.m_date = st.getAttribute("date");
				NodeList series = st.getElementsByTagName("series");
				for (int j = 0; j < series.getLength(); j++)
				{
					Element se = (Element)series.item(j);
					ERSeries ser = new ERSeries();
					ser.m_uid = se.getAttribute("uid");
					ser.m_description = se.getAttribute("description");
					// Only the exact value true marks a localizer series.
					ser.m_bLocalizer = "true".equals(se.getAttribute("localizer"));
					NodeList images = se.getElementsByTagName("image");
					for (int k = 0; k < images.getLength(); k++)
					{
						Element im = (Element)images.item(k);
						ERImageClient img = new ERImageClient();
						img.m_url = im.getAttribute("url");
						img.m_format = im.getAttribute("format");
						// An attribute that fails to parse throws into the catch below; studies
						// completed before it stay in m_studies.
						img.m_nWidth = Integer.parseInt(im.getAttribute("width"));
						img.m_nHeight = Integer.parseInt(im.getAttribute("height"));
						img.m_fWindow = Float.parseFloat(im.getAttribute("window"));
						img.m_fLevel = Float.parseFloat(im.getAttribute("level"));
						img.m_spacing = Floats(im.getAttribute("spacing"));
						img.m_position = Floats(im.getAttribute("position"));
						img.m_orientation = Floats(im.getAttribute("orientation"));
						ser.m_images.add(img);
					}
					study.m_series.add(ser);
				}
				m_studies.add(study);
			}
		}
		catch (Exception e)
		{
			// Malformed XML or a missing attribute
			return false;
		}
		// False when the XML holds no study element.
		return !m_studies.isEmpty();
	}

	public void InitAllImages()
	{
		for (ERStudy study : m_studies)
			for (ERSeries series : study.m_series)
				for (ERImage img : series.m_images)
					Load((ERImageClient)img);
	}

	static void Load(final ERImageClient img)
	{
		// Set before queuing, so a Bind during the wait does not queue a second load.
		img.m_bLoading = true;
		EPVWeb.sch.Add(() ->
		{
			// A hidden widget in the page makes the browser fetch and decode the URL, and
			// texImage2D then reads the decoded element.
			final Image el = new Image();
			el.setVisible(false);
			RootPanel.get().add(el);
			el.addLoadHandler(event ->
			{
				WebGLRenderingContext gl = EPVWeb.glContext;
				img.m_texture = gl.createTexture();
				gl.bindTexture(WebGLRenderingContext.TEXTURE_2D, img.m_texture);
				gl.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA, WebGLRenderingContext.UNSIGNED_BYTE, el.getElement());
				// No mipmaps and clamped edges, so images of any size are complete in WebGL 1
				gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);
				gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S, WebGLRenderingContext.CLAMP_TO_EDGE);
				gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T, WebGLRenderingContext.CLAMP_TO_EDGE);
				gl.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
				img.m_bLoading = false;
				// Registered with EPVWeb.tm only once the texture exists, so GetBytes and Release
				// apply to a loaded image.
				EPVWeb.tm.Touch(img);
				Finish(el);
			});
			// A failed image stays marked as loading, so it is not asked for again
			el.addErrorHandler(event -> Finish(el));
			// The URL is set after both handlers are attached, so no load or error event is
			// missed.
			el.setUrl(img.m_url);
		});
	}

	static void Finish(Image el)
	{
		RootPanel.get().remove(el);
		// Reached from whichever handler fires, so each queued task ends exactly once.
		EPVWeb.sch.Done();
	}

	/**
	 * Binds the image's texture. False while it is not loaded; a released texture is loaded again.
	 */
	static boolean Bind(ERImage image)
	{
		ERImageClient img = (ERImageClient)image;
		// Null while queued, after a failed load, or after Release.
		if (img.m_texture == null)
		{
			if (!img.m_bLoading)
				Load(img);
			return false;
		}
		EPVWeb.tm.Touch(img);
		EPVWeb.glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, img.m_texture);
		return true;
	}
}
