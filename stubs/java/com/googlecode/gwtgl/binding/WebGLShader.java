package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/** Stand-in for the GwtGL binding: the browser's WebGLShader object. */
public class WebGLShader extends JavaScriptObject
{
	protected WebGLShader()
	{
	}
}
