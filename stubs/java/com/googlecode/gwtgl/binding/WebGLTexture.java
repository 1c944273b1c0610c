package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/** Stand-in for the GwtGL binding: the browser's WebGLTexture object. */
public class WebGLTexture extends JavaScriptObject
{
	protected WebGLTexture()
	{
	}
}
