package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/** Stand-in for the GwtGL binding: the browser's WebGLUniformLocation object. */
public class WebGLUniformLocation extends JavaScriptObject
{
	protected WebGLUniformLocation()
	{
	}
}
