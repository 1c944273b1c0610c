/*
 * GWT.create generates this bundle at compile time. Each accessor returns the text or image
 * compiled from the file its @Source names. The shader accessors pair two vertex sources with six
 * fragment sources. The image accessors supply the font atlas and the other textures.
 */
package com.calretro.epvweb.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.ImageResource.ImageOptions;
import com.google.gwt.resources.client.ImageResource.RepeatStyle;
import com.google.gwt.resources.client.TextResource;

/**
 * Shader sources and textures. Images repeat both ways so that none is packed into a sprite
 * strip: each loads alone into its own texture.
 */
public interface Resources extends ClientBundle
{
	/**
	 * Created once when the interface is initialised and shared by every caller.
	 */
	Resources INSTANCE = GWT.create(Resources.class);

	/**
	 * A TextResource's getText returns the shader source, ready for compiling into a WebGL
	 * program.
	 */
	@Source("res/image.vert") TextResource imageVertexShader();
	@Source("res/flat.vert") TextResource flatVertexShader();
	@Source("res/M8.frag") TextResource fragmentShaderM8();
	@Source("res/M16.frag") TextResource fragmentShaderM16();
	@Source("res/C24.frag") TextResource fragmentShaderC24();
	@Source("res/A8.frag") TextResource fragmentShaderA8();
	@Source("res/RGBA.frag") TextResource fragmentShaderRGBA();
	@Source("res/Flat.frag") TextResource fragmentShaderFlat();

	@Source("res/fonttexture.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource fonttexture();
	@Source("res/eradlogo.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource eradlogo();
	@Source("res/grad.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource grad();
	@Source("res/erring1.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource erring1();
	@Source("res/erring2.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource erring2();
	@Source("res/erring3.png") @ImageOptions(repeatStyle = RepeatStyle.Both) ImageResource erring3();
}
