package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/** Stand-in for the GwtGL binding: the browser's WebGLBuffer object. */
public class WebGLBuffer extends JavaScriptObject
{
	protected WebGLBuffer()
	{
	}
}
