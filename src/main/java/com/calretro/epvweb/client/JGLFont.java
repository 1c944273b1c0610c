package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * Draws text from the font texture, an ASCII atlas of 16 x 16 cells, with the A8 program.
 */
public class JGLFont
{
	// Null until the atlas has loaded; nothing is drawn before then
	public static WebGLTexture fontTexture;

	static void Draw(ERViewMobile view, String text, float x, float y, float size, float r, float g, float b)
	{
		if (fontTexture == null)
			return;
		view._GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, fontTexture);
		ERViewMobile.ERShader s = view.Use(3, r, g, b, 1);
		for (int i = 0; i < text.length(); i++)
		{
			int c = text.charAt(i) & 255;
			float u = (c % 16) / 16f, v = (c / 16) / 16f;
			// Glyphs fill about half a cell's width
			view.Quad(s, ERViewMobile.Translate(x + i * size / 2, y), size, size, u, v, u + 1 / 16f, v + 1 / 16f);
		}
	}
}
