package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/** Stand-in for the GwtGL binding: the browser's WebGLProgram object. */
public class WebGLProgram extends JavaScriptObject
{
	protected WebGLProgram()
	{
	}
}
